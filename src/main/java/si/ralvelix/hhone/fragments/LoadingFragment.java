/*
 * Shows a loading screen in a mobile or TV layout, with an animated wheel loaded through Glide and
 * a logo that stays visible only until setAlreadyLoaded is called. Creating the view also clears
 * the shared room filter in Status.
 */
package si.ralvelix.hhone.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import si.ralvelix.hhone.R;
import si.ralvelix.hhone.singleton.NetworkCommunication;
import si.ralvelix.hhone.singleton.NetworkCommunication.ApplicationType;
import si.ralvelix.hhone.singleton.Status;

public class LoadingFragment extends Fragment {

	/**
	 * True until setAlreadyLoaded runs; updateFragmentUi shows the logo only while it is true.
	 */
	private boolean mFirstLoading = true;

	private ImageView mHrtLogoView;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (NetworkCommunication.getInstance().applicationType == ApplicationType.MOBILE) {
			return inflater.inflate(R.layout.mv_fragment_loading,
					container, false);
		} else {
			return inflater.inflate(R.layout.tv_fragment_loading,
					container, false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceStates) {
		super.onViewCreated(view, savedInstanceStates);

		mHrtLogoView = view.findViewById(R.id.hrt_logo);
		ImageView imgLoadingWheel = view.findViewById(R.id.img_loading_wheel);
		// Glide is bound to the context held in Status rather than to this fragment.
		Glide.with(Status.getInstance().currentContext)
				.load(R.drawable.loading)
				.into(imgLoadingWheel);

		// reset the room filter
		Status.getInstance().selectRoomFilter = null;

		updateFragmentUi();
	}

	/**
	 * Needs onViewCreated to have run first, because updateFragmentUi uses the logo view bound
	 * there.
	 */
	public void setAlreadyLoaded() {
		mFirstLoading = false;
		updateFragmentUi();
	}

	private void updateFragmentUi() {

		if (mFirstLoading) {
			mHrtLogoView.setVisibility(View.VISIBLE);
		} else {
			mHrtLogoView.setVisibility(View.INVISIBLE);
		}
	}
}

/*
 * Shows a four-digit pass code entry screen, choosing a mobile or TV layout from the shared
 * NetworkCommunication application type. Key taps go through virtualKeyboardClick, which appends
 * digits and fills the four digit slots through setPassCodeText. On the fourth digit it locks
 * input and hands the code to startWAMPConnectionWithHub. A WRONG_PASSCODE event from the Otto bus
 * turns the digits red and shakes them, then after one second on a background thread clears them
 * on the UI thread and unlocks input. updateFragmentUI resets all entry state and needs the views
 * that onCreateView binds.
 */
package si.ralvelix.hhone.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.ralvelix.hhone.R;
import si.ralvelix.hhone.events.BusProvider;
import si.ralvelix.hhone.events.UserInterfaceEvent;
import si.ralvelix.hhone.events.UserInterfaceEvent.UserInterfaceEventType;
import si.ralvelix.hhone.singleton.NetworkCommunication;
import si.ralvelix.hhone.singleton.NetworkCommunication.ApplicationType;
import si.ralvelix.hhone.singleton.Status;

public class InsertPassCodeFragment extends Fragment {

	public static final Logger logger = LoggerFactory.getLogger("InsertPassCodeFragment");

	private volatile Status status;

	private volatile NetworkCommunication networkCommunication;

	/**
	 * Digits typed so far, in order; virtualKeyboardClick grows and shrinks it together with
	 * insertedPassCodeDigitNumber.
	 */
	private String insertedPassCode = "";

	/**
	 * Number of entered digits, from 0 to 4; setPassCodeText uses it to pick which slot to fill or
	 * clear.
	 */
	private int insertedPassCodeDigitNumber = 0;

	private TextView txtHubName;

	private TextView txtPassCodeDigit1;

	private TextView txtPassCodeDigit2;

	private TextView txtPassCodeDigit3;

	private TextView txtPassCodeDigit4;

	private Animation shakeAnimation;

	/**
	 * Set once four digits are in, so every further key tap is ignored while the connection
	 * attempt runs; updateFragmentUI and the delayed wrong-code reset clear it.
	 */
	private volatile boolean areNumberLocked = false;

	private View imgPassCodeToInsert1;

	private View imgPassCodeToInsert2;

	private View imgPassCodeToInsert3;

	private View imgPassCodeToInsert4;


	/**
	 * Also called again from onConfigurationChanged, so bus registration repeats; any exception
	 * from it is swallowed so the view is still built.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);

		status = Status.getInstance();

		networkCommunication = NetworkCommunication.getInstance();

		View rootView = null;

		try {
			BusProvider.getInstance().register(this);
		} catch (Exception e) {
			// ignore registration errors
		}

		if (networkCommunication.applicationType == ApplicationType.MOBILE) {
			rootView = inflater.inflate(R.layout.mv_fragment_insert_passcode,
					container, false);
		} else {
			rootView = inflater.inflate(R.layout.tv_fragment_insert_passcode,
					container, false);
		}

		txtHubName = rootView.findViewById(R.id.txtHubName);
		txtPassCodeDigit1 = rootView
				.findViewById(R.id.txtPassCodeDigit1);
		txtPassCodeDigit2 = rootView
				.findViewById(R.id.txtPassCodeDigit2);
		txtPassCodeDigit3 = rootView
				.findViewById(R.id.txtPassCodeDigit3);
		txtPassCodeDigit4 = rootView
				.findViewById(R.id.txtPassCodeDigit4);

		int passCodeColor;

		// Mobile takes its digit color from a resource and TV uses white; clearPasscodeText makes
		// the same choice, so a reset undoes the red error color.
		if (networkCommunication.applicationType == ApplicationType.MOBILE) {
			passCodeColor = getResources().getColor(R.color.textColor);
		} else {
			passCodeColor = Color.WHITE;
		}

		txtPassCodeDigit1.setText("");
		txtPassCodeDigit1.setTextColor(passCodeColor);
		txtPassCodeDigit2.setText("");
		txtPassCodeDigit2.setTextColor(passCodeColor);
		txtPassCodeDigit3.setText("");
		txtPassCodeDigit3.setTextColor(passCodeColor);
		txtPassCodeDigit4.setText("");
		txtPassCodeDigit4.setTextColor(passCodeColor);

		// Placeholder images for empty slots; each is hidden when its slot gets a digit and shown
		// again when the slot is cleared.
		imgPassCodeToInsert1 = rootView.findViewById(R.id.imgPassCodeToInsert1);
		imgPassCodeToInsert2 = rootView.findViewById(R.id.imgPassCodeToInsert2);
		imgPassCodeToInsert3 = rootView.findViewById(R.id.imgPassCodeToInsert3);
		imgPassCodeToInsert4 = rootView.findViewById(R.id.imgPassCodeToInsert4);

		return rootView;
	}

	// this is for TV: when view is created, give the focus to the first digit
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (networkCommunication.applicationType == ApplicationType.TV) {
			// Listeners go on before requestFocus, so the key that takes the focus also gets its
			// highlight background.
			setTvOnFocusChangeListener(view);
			View viewDig1Txt = view.findViewById(R.id.dig1txt);
			if (viewDig1Txt != null) {
				viewDig1Txt.requestFocus();
			} else {
				logger.error("InsertPassCodeFragment - onViewCreated - viewDig1Txt is null; cannot request focus");
			}
		}
		// Starts from an empty code with input unlocked.
		updateFragmentUI();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Pairs with the registration in onCreateView, so the fragment stops receiving events
			// once detached.
			BusProvider.getInstance().unregister(this);
		} catch (Exception e2) {
			// ignore unregistration errors
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// The current root view becomes the parent of the newly inflated layout after its children
		// are removed.
		ViewGroup container = (ViewGroup) this.getView();

		if (container != null) {
			// Remove all existing views
			container.removeAllViewsInLayout();

			// Inflate new views
			View newView = onCreateView(inflater, container, null);

			container.addView(newView);

			// On TV the new keys get their focus listeners and the first digit gets the focus.
			onViewCreated(newView, null);
		}

		// Runs even when there is no view; because it resets the digits, a configuration change
		// discards a partly typed code.
		updateFragmentUI();
	}

	private void updateFragmentUI() {
		// The hub name line shows the room name held in Status.
		txtHubName.setText(status.roomName);

		txtPassCodeDigit4.setText("");
		txtPassCodeDigit3.setText("");
		txtPassCodeDigit2.setText("");
		txtPassCodeDigit1.setText("");

		imgPassCodeToInsert1.setVisibility(View.VISIBLE);
		imgPassCodeToInsert2.setVisibility(View.VISIBLE);
		imgPassCodeToInsert3.setVisibility(View.VISIBLE);
		imgPassCodeToInsert4.setVisibility(View.VISIBLE);

		insertedPassCodeDigitNumber = 0;
		insertedPassCode = "";
		areNumberLocked = false;
	}

	// the listener for each digit
	View.OnClickListener digitsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			virtualKeyboardClick(v);

		}
	};

	/**
	 * Every key view needs a String tag; it is lower-cased so any casing of del matches, and tags
	 * other than 0 to 9 and del do nothing.
	 */
	public void virtualKeyboardClick(View v) {
		if (!areNumberLocked) {
			String text = (String) v.getTag();

			text = text.toLowerCase();

			switch (text) {
				case "0":
				case "1":
				case "2":
				case "3":
				case "4":
				case "5":
				case "6":
				case "7":
				case "8":
				case "9":
					// A fifth digit is ignored; for example taps 1, 2, 3, 4 give code "1234" with
					// count 4, which locks input and starts the connection with "1234".
					if (insertedPassCodeDigitNumber < 4) {
						insertedPassCode = insertedPassCode + text;
						insertedPassCodeDigitNumber++;
						setPassCodeText(false);

						if (insertedPassCodeDigitNumber == 4) {
							// start WAMP authentication process
							areNumberLocked = true;
							networkCommunication.startWAMPConnectionWithHub(insertedPassCode);
						}
					}
					break;

				case "del":
					if (networkCommunication.applicationType == ApplicationType.MOBILE) {
						// if MV mode, delete all digits
						clearPasscodeText();
					} else {
						// if TV mode, delete last digit
						if (insertedPassCodeDigitNumber > 0) {
							// For example code "123" with count 3 becomes "12" with count 2, and
							// setPassCodeText(true) then clears slot 3; with count 0 nothing
							// happens.
							insertedPassCode = insertedPassCode.substring(0, insertedPassCode.length() - 1);
							insertedPassCodeDigitNumber--;
							setPassCodeText(true);
						}
					}
					break;
			}
		}
	}

	// the listener for the back/exit button
	public void closeViewOnClick(View aView) {

		// change status to not connecting
		status.amIConnecting = false;

		// The connecting flag is cleared before the start page request is posted on the main
		// thread.
		BusProvider.postOnMainThread(new UserInterfaceEvent(
				UserInterfaceEvent.UserInterfaceEventType.LOAD_START_PAGE));
	}

	/**
	 * Must run after insertedPassCodeDigitNumber has changed: when clearing, count n empties slot
	 * n+1, so count 2 clears slot 3; when adding, count n redraws slots n down to 1.
	 */
	private void setPassCodeText(boolean clearLast) {
		if (clearLast) { // ERASE LAST DIGIT

			switch (insertedPassCodeDigitNumber) {
				case 0:
					txtPassCodeDigit1.setText("");
					imgPassCodeToInsert1.setVisibility(View.VISIBLE);
					break;
				case 1:
					txtPassCodeDigit2.setText("");
					imgPassCodeToInsert2.setVisibility(View.VISIBLE);
					break;
				case 2:
					txtPassCodeDigit3.setText("");
					imgPassCodeToInsert3.setVisibility(View.VISIBLE);
					break;
				case 3: // Probably unreachable
					txtPassCodeDigit4.setText("");
					imgPassCodeToInsert4.setVisibility(View.VISIBLE);
					break;
			}

		} else { // ADD ONE DIGIT

			switch (insertedPassCodeDigitNumber) {
				case 4:
					// The cases fall through, so count 3 sets slots 3, 2 and 1 from characters 2,
					// 1 and 0 and hides their placeholders.
					txtPassCodeDigit4.setText(String.format("%c", insertedPassCode.charAt(3)));
					imgPassCodeToInsert4.setVisibility(View.INVISIBLE);
					// no break here, I need to update digits 3,2 and 1 too !
				case 3:
					txtPassCodeDigit3.setText(String.format("%c", insertedPassCode.charAt(2)));
					imgPassCodeToInsert3.setVisibility(View.INVISIBLE);
				case 2:
					txtPassCodeDigit2.setText(String.format("%c", insertedPassCode.charAt(1)));
					imgPassCodeToInsert2.setVisibility(View.INVISIBLE);
				case 1:
					txtPassCodeDigit1.setText(String.format("%c", insertedPassCode.charAt(0)));
					imgPassCodeToInsert1.setVisibility(View.INVISIBLE);
					break;
			}
		}
	}

	/**
	 * Leaves areNumberLocked alone; the error reset unlocks it itself, and the mobile delete path
	 * is only reached while input is unlocked.
	 */
	private void clearPasscodeText() {

		int passCodeColor;

		if (networkCommunication.applicationType == ApplicationType.MOBILE) {
			passCodeColor = getResources().getColor(R.color.textColor);
		} else {
			passCodeColor = Color.WHITE;
		}

		txtPassCodeDigit1.setText("");
		txtPassCodeDigit1.setTextColor(passCodeColor);
		imgPassCodeToInsert1.setVisibility(View.VISIBLE);
		txtPassCodeDigit2.setText("");
		txtPassCodeDigit2.setTextColor(passCodeColor);
		imgPassCodeToInsert2.setVisibility(View.VISIBLE);
		txtPassCodeDigit3.setText("");
		txtPassCodeDigit3.setTextColor(passCodeColor);
		imgPassCodeToInsert3.setVisibility(View.VISIBLE);
		txtPassCodeDigit4.setText("");
		txtPassCodeDigit4.setTextColor(passCodeColor);
		imgPassCodeToInsert4.setVisibility(View.VISIBLE);
		insertedPassCode = "";
		insertedPassCodeDigitNumber = 0;
	}

	// event received when I have to show some errors
	@Subscribe
	public void onUserInterfaceEvent(UserInterfaceEvent uiEvent) {
		// Events are skipped once the fragment has no view, since the digit fields would belong to
		// a discarded layout.
		if (uiEvent.userInterfaceEventType == UserInterfaceEventType.WRONG_PASSCODE && getView() != null) {

			try {

				// Change passcode text to RED, start a shake animation and
				// reset the digits
				txtPassCodeDigit1.setTextColor(getResources().getColor(R.color.textColorError));
				txtPassCodeDigit2.setTextColor(getResources().getColor(R.color.textColorError));
				txtPassCodeDigit3.setTextColor(getResources().getColor(R.color.textColorError));
				txtPassCodeDigit4.setTextColor(getResources().getColor(R.color.textColorError));
				txtPassCodeDigit1.startAnimation(shakeAnimation);
				txtPassCodeDigit2.startAnimation(shakeAnimation);
				txtPassCodeDigit3.startAnimation(shakeAnimation);
				txtPassCodeDigit4.startAnimation(shakeAnimation);

				// The count drops at once, but input stays locked until the delayed reset below.
				insertedPassCodeDigitNumber = 0;

				// SLEEP 1 SECOND ON A NEW THREAD

				new Thread(new Runnable() {
					public void run() {

						try {
							// The one-second pause leaves the red shaking digits on screen before
							// they are cleared.
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							logger.error("InsertPassCodeFragment - onUserInterfaceEvent - error when sleeping", e1);
						}

						// After the pause the fragment may be detached, in which case getActivity
						// returns null and the reset is skipped.
						FragmentActivity activity = getActivity();
						if (activity == null) {
							logger.warn("InsertPassCodeFragment - onUserInterfaceEvent - activity is null; exiting.");
							return;
						}

						// The view reset and unlock must run on the UI thread, not on this
						// sleeping thread.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								clearPasscodeText();
								insertedPassCode = "";
								areNumberLocked = false;
							}
						});

					}
				}).start();

			} catch (Exception e) {
				logger.error("InsertPassCodeFragment - onUserInterfaceEvent - try error", e);
			}
		}
	}

	/**
	 * Gives the focused TV key a highlight background and removes it when the key loses focus.
	 */
	private class TvDigitOnFocusChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus) {
				view.setBackground(requireContext().getResources().getDrawable(R.drawable.tv_insert_passcode_digit_background));
			} else {
				view.setBackground(null);
			}
		}
	}

	/**
	 * One shared listener goes on the ten digit keys and the delete key; a missing key is logged
	 * by its list index, 0 to 9 for digits and 10 for delete.
	 */
	private void setTvOnFocusChangeListener(View aView) {
		List<View> viewDigits = new ArrayList<>();
		viewDigits.add(aView.findViewById(R.id.dig0txt));
		viewDigits.add(aView.findViewById(R.id.dig1txt));
		viewDigits.add(aView.findViewById(R.id.dig2txt));
		viewDigits.add(aView.findViewById(R.id.dig3txt));
		viewDigits.add(aView.findViewById(R.id.dig4txt));
		viewDigits.add(aView.findViewById(R.id.dig5txt));
		viewDigits.add(aView.findViewById(R.id.dig6txt));
		viewDigits.add(aView.findViewById(R.id.dig7txt));
		viewDigits.add(aView.findViewById(R.id.dig8txt));
		viewDigits.add(aView.findViewById(R.id.dig9txt));
		viewDigits.add(aView.findViewById(R.id.deltxt));

		TvDigitOnFocusChangeListener onFocusChangeListener = new TvDigitOnFocusChangeListener();

		for (int i = 0; i < viewDigits.size(); i++) {
			View digit = viewDigits.get(i);
			if (digit != null) {
				digit.setOnFocusChangeListener(onFocusChangeListener);
			} else {
				logger.error(String.format("InsertPassCodeFragment - setTvOnFocusChangeListener - %s element is null", i));
			}
		}
	}


}

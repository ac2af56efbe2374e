/*
 * A fragment that only inflates the select_room_row layout and adds no behaviour of its own.
 */
package si.ralvelix.hhone.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import si.ralvelix.hhone.R;

/**
 * One row of the phone room list: room name, webcam, TV and star icons.
 */
public class SelectRoomRowFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.select_room_row, container, false);
    }
}

/*
 * Lists the rooms held by NetworkCommunication as rows, one per room, or a single placeholder row
 * with the status.roomSearchError message when none are to be shown. updateFragmentUI copies the
 * room map under its mutex into key and RoomInfo pairs, sorts them with roomPairComparator and
 * builds each row through a SelectRoomRowFragment used only as a row factory. The fragment joins
 * the event bus when its view is created and leaves it on detach, and it rebuilds the list when a
 * SelectedRoomChangedEvent arrives or the configuration changes.
 */
package si.ralvelix.hhone.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.ralvelix.hhone.R;
import si.ralvelix.hhone.events.BusProvider;
import si.ralvelix.hhone.events.SelectedRoomChangedEvent;
import si.ralvelix.hhone.singleton.NetworkCommunication;
import si.ralvelix.hhone.singleton.Status;
import si.ralvelix.hhone.utils.RoomInfo;

/**
 * This class controls the roomPickerTableLayout
 * <Pair<String, RoomInfo> stands for <room key, RoomInfo>
 */
public class SelectRoomFragment extends Fragment {

    private static String TAG = "SelectRoomFragment";
    private static Logger logger = LoggerFactory.getLogger("SelectRoomFragment");

    private ViewGroup roomPickerTableLayout;

    /**
     * Used here only for its onCreateView to inflate rows; it is never added to a fragment
     * manager.
     */
    private SelectRoomRowFragment mSelectRoomRowFragment;

    private volatile Status status;
    private volatile NetworkCommunication networkCommunication;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        status = Status.getInstance();
        networkCommunication = NetworkCommunication.getInstance();

        mSelectRoomRowFragment = new SelectRoomRowFragment();

        try {
            // onCreateView is also called from onConfigurationChanged, so registration can be
            // tried more than once; any exception is ignored.
            BusProvider.getInstance().register(this);
        } catch (Exception e) {
        }

        return inflater.inflate(R.layout.fragment_select_room, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Exceptions on unregistering are ignored as well.
            BusProvider.getInstance().unregister(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        roomPickerTableLayout =  root.findViewById(R.id.roomPickerTableLayout);

        updateFragmentUI();
    }

    /**
     * Rebuilds the layout on configuration changes
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The old children are removed and a new layout from onCreateView is nested in the
        // existing root; that call also fetches the singletons again, makes a new row factory and
        // registers on the bus again.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup viewGroup = (ViewGroup) getView();

        if (viewGroup == null) {
            return;
        }

        viewGroup.removeAllViewsInLayout();
        View rootView = onCreateView(inflater, viewGroup, null);

        viewGroup.addView(rootView);
        roomPickerTableLayout = rootView.findViewById(R.id.roomPickerTableLayout);

        updateFragmentUI();
    }

    /**
     * Updates all the texts visible in roomPickerTableLayout.
     */
    public void updateFragmentUI() {
        try {
            List<Pair<String, RoomInfo>> toBeShownRooms = new ArrayList<Pair<String, RoomInfo>>();

            if (networkCommunication == null) {
                logger.error(String.format("%s - updateFragmentUI - network communication is null", TAG));
                return;
            }

            // Vse sobe, prilagojene za prikaz
            if (networkCommunication.currentToBeShownRooms.size() > 0) {
                networkCommunication.currentToBeShownRoomsMutex.lock();
                try {
                    for (Map.Entry<String, RoomInfo> e : networkCommunication.currentToBeShownRooms.entrySet()) {
                        toBeShownRooms.add(new Pair<String, RoomInfo>(e.getKey(), e.getValue()));
                    }
                } finally {
                    networkCommunication.currentToBeShownRoomsMutex.unlock();
                }

                Collections.sort(toBeShownRooms, roomPairComparator);

                // Old rows are removed before adding, so repeated calls do not stack rows.
                roomPickerTableLayout.removeAllViews();
                for (Pair<String, RoomInfo> toBeShown : toBeShownRooms) {
                    addRow(roomPickerTableLayout, toBeShown, null);
                }
            } else {
                roomPickerTableLayout.removeAllViews();
                // The placeholder text is the string resource id in status.roomSearchError, such
                // as the NOROOMS, NOHUB or INVALIDIP messages set by the search field.
                addRow(roomPickerTableLayout, null, getActivity().getResources().getString(status.roomSearchError));
            }
        } catch (Exception e) {
            // Any exception, such as a null activity or context while building rows, is logged
            // with its stack trace, and the rows added so far stay.
            logger.error(String.format("%s - updateFragmentUI - exception = %s", TAG, e.getMessage()), e);
        }
    }

    /**
     * Orders rooms as: an empty room whose private code equals status.reservedRoomCode while
     * enableReservedRoom is on, then starred, then occupied before empty, then by name. Example:
     * starred empty "Alpha" against unstarred "Beta" with 3 users gives -1, since stars decide
     * first; with neither starred, "Beta" comes first because it has users.
     */
    Comparator<Pair<String, RoomInfo>> roomPairComparator = new Comparator<Pair<String, RoomInfo>>() {
        @Override
        public int compare(Pair<String, RoomInfo> a, Pair<String, RoomInfo> b) {
            boolean aEmpty = a.second.roomUsers == 0;
            boolean bEmpty = b.second.roomUsers == 0;

            boolean aReserved = false;
            if (a.second.roomUsers == 0) {
                // Sobo zasedo le, če je prazna
                if (a.second.privateRoomCode.equals(status.reservedRoomCode) && status.enableReservedRoom) {
                    aReserved = true;
                }
            }
            boolean bReserved = false;
            if (b.second.roomUsers == 0) {
                // Sobo zasedo le, če je prazna
                if (b.second.privateRoomCode.equals(status.reservedRoomCode) && status.enableReservedRoom) {
                    bReserved = true;
                }
            }

            String room1 = a.second.roomName;
            String room2 = b.second.roomName;

            // The lock is held only while the starred map is read.
            status.starredRoomsMutex.lock();

            boolean a_starred = false;
            boolean b_starred = false;
            Map<String, Date> starredRooms = null;
            try {
                try {
                    starredRooms = status.starredRooms;
                    a_starred = starredRooms.containsKey(a.first);
                    b_starred = starredRooms.containsKey(b.first);
                } catch (Exception e) {
                    logger.error(String.format("%s - roomPairComparator - Cannot get starred rooms from status", TAG), e);
                }
            } finally {
                status.starredRoomsMutex.unlock();
            }

            // Without the starred map the pair compares equal; Collections.sort is stable, so such
            // pairs keep their copied order.
            if (starredRooms == null) {
                logger.warn(String.format("%s - roomPairComparator - " +
                        "Comparison between %s and %s aborted because starred rooms are not available", TAG, a.first, b.first));
                return 0;
            }

            // If exactly one of the rooms is reserved it has highest priority
            if (aReserved ^ bReserved) {
                // Being reserved outranks being starred.
                return aReserved ? -1 : 1;
            }
            // Otherwise: stars first, then user presence, then name

            // XOR; starred rooms come before unstarred ones
            if (a_starred ^ b_starred) {
                return a_starred ? -1 : 1;
            } else if (aEmpty ^ bEmpty) {
                // XOR; with equal star status a room with users goes towards the top
                return aEmpty ? 1 : -1;
            }

            // String.compareTo is case-sensitive by character code, so "Zeta" sorts before
            // "alpha".
            return room1.compareTo(room2);
        }
    };

    /**
     * @param inPick is a pair of {room key, RoomInfo}; null shows dummyRoomName instead
     */
    private void addRow(ViewGroup parent, Pair<String, RoomInfo> inPick, String dummyRoomName) {

        // The exception is caught by updateFragmentUI, which logs it.
        Context context = getContext();
        if (context == null) {
            throw new RuntimeException("SelectRoomFragment - addRow - context is null; this function should not be called");
        }

        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each row is a new view from the row fragment's onCreateView.
        View roomPickerRow = mSelectRoomRowFragment.onCreateView(li, parent, null);
        if (roomPickerRow == null) {
            logger.error(String.format("%s - addRow - roomPickerRow is null", TAG));
            return;
        }

        AppCompatTextView roomName = roomPickerRow.findViewById(R.id.roomName);

        ImageView starIcon = roomPickerRow.findViewById(R.id.starIcon);
        ImageView tvIcon = roomPickerRow.findViewById(R.id.tvIcon);
        ImageView webcamIcon = roomPickerRow.findViewById(R.id.webcamIcon);

        if (inPick != null) {
            // The room key is kept as the name view's tag, while the text shows only the display
            // name.
            roomName.setTag(inPick.first);
            roomName.setText(inPick.second.roomName);
            // A bold name marks a room that has users.
            if (inPick.second.roomUsers > 0) {
                roomName.setTypeface(status.fontBold);
            } else {
                roomName.setTypeface(status.font);
            }

            if (inPick.second.hdmi) {
                tvIcon.setVisibility(View.VISIBLE);
                tvIcon.setImageResource(R.drawable.ic_tv_slim_black_30x30dp);
            } else {
                tvIcon.setVisibility(View.INVISIBLE);
            }
            // NONE hides the camera icon, the three known kinds set their image and show it, and
            // any other value leaves the icon as inflated.
            switch (inPick.second.icon) {
                case NONE:
                    webcamIcon.setVisibility(View.INVISIBLE);
                    break;
                case WEBCAM:
                    webcamIcon.setImageResource(R.drawable.ic_webcam_slim_black_30x30dp);
                    webcamIcon.setVisibility(View.VISIBLE);
                    break;
                case MULTICAM:
                    webcamIcon.setImageResource(R.drawable.ic_multicam_black);
                    webcamIcon.setVisibility(View.VISIBLE);
                    break;
                case AUDITORIUM:
                    webcamIcon.setImageResource(R.drawable.ic_auditorium_black);
                    webcamIcon.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            // Empty reserved rooms get a lock, otherwise the star shows whether the room is starred
            if (inPick.second.roomUsers == 0 && inPick.second.privateRoomCode.equals(status.reservedRoomCode)) {
                starIcon.setImageResource(R.drawable.lock_outline);
            } else {
                if (status.starredRooms.containsKey(inPick.first)) {
                    starIcon.setImageResource(R.drawable.star);
                } else {
                    starIcon.setImageResource(R.drawable.star_outline);
                }
            }
        } else {
            // The placeholder row hides all icons and sets no tag.
            starIcon.setVisibility(View.INVISIBLE);
            roomName.setText(dummyRoomName);
            webcamIcon.setVisibility(View.INVISIBLE);
            tvIcon.setVisibility(View.INVISIBLE);
        }

        parent.addView(roomPickerRow);
    }

    // Catcher for selected room changes
    @Subscribe
    public void onSelectedHubChangedEvent(SelectedRoomChangedEvent differentRoomSelectedEvent) {
        // Each event rebuilds the whole list from the current room map.
        updateFragmentUI();
    }

}

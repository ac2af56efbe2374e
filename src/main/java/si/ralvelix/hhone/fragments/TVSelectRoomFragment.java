/*
 * Shows TV-style room selection: rooms from NetworkCommunication.currentToBeShownRooms are sorted
 * by roomPairComparator and shown as names in a RoomPicker wheel, where the user can star the
 * selected room or click to connect to it. onCreateView fetches the Status and
 * NetworkCommunication singletons and registers on the bus; onViewCreated binds the views, sets
 * the listeners and calls updateFragmentUI, which needs both of those steps done first.
 * updateFragmentUI stores the sorted list as the picker's tag, so picker indexes map to rooms, and
 * restores selectedRoom by key. Each selection change posts a SelectedRoomChangedEvent, which this
 * fragment also receives to refresh the star, webcam and TV icons.
 */
package si.ralvelix.hhone.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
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
import si.ralvelix.hhone.events.UserInterfaceEvent;
import si.ralvelix.hhone.singleton.NetworkCommunication;
import si.ralvelix.hhone.singleton.Status;
import si.ralvelix.hhone.utils.RoomInfo;
import si.ralvelix.hhone.utils.RoomPicker;

public class TVSelectRoomFragment extends Fragment {
    private static String TAG = "TVSelectRoomFragment";
    private static Logger logger = LoggerFactory.getLogger(TAG);

    /**
     * Assigned in onCreateView and read from the listeners, updateFragmentUI and the comparator.
     */
    private volatile Status status;
    private volatile NetworkCommunication networkCommunication;

    private RoomPicker roomPicker;
    private ImageView webcamIcon;
    private ImageView tvIcon;
    private ImageView searchIcon;
    private ImageView starIcon;
    /**
     * Width in dp added to the star icon while it has focus, read from an integer resource in
     * onCreate and turned into pixels by dpsToPixels.
     */
    private int starFocusIncreaseDimensionDp;

    /**
     * Pair of the key in currentToBeShownRooms and its RoomInfo; null until updateFragmentUI or a
     * picker change sets it.
     */
    private Pair<String, RoomInfo> selectedRoom = null;

    /**
     * Empty means no filter; here it only decides whether the search or the filter icon is shown.
     */
    public String filterQuery = "";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        starFocusIncreaseDimensionDp = getResources().getInteger(R.integer.tvSelectRoom_starFocusIncreaseDimensionDp);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        status = Status.getInstance();
        networkCommunication = NetworkCommunication.getInstance();
        try {
            // Any exception from registering is swallowed so the view is still inflated; onDetach
            // undoes this registration.
            BusProvider.getInstance().register(this);
        } catch (Exception ignored) {

        }

        View fragmentView = inflater.inflate(R.layout.tv_fragment_select_room, container, false);

        return fragmentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Exceptions are ignored so detaching goes on even when the fragment was never
            // registered.
            BusProvider.getInstance().unregister(this);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        logger.debug("TvSelectRoomFragment - onViewCreated - begin");

        starIcon = view.findViewById(R.id.starIcon);

        starIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A key already in starredRooms means the room is starred, so a click unstars it;
                // otherwise it is starred with the current time as its value.
                if (status.starredRooms.containsKey(selectedRoom.first)) {
                    starIcon.setImageResource(R.drawable.ic_star_border_white_208x191dp);
                    status.starredRooms.remove(selectedRoom.first);
                } else {
                    starIcon.setImageResource(R.drawable.ic_star_white_193x182dp);
                    Date currentTime = Calendar.getInstance().getTime();
                    status.starredRooms.put(selectedRoom.first, currentTime);
                }
                // Posted on the main thread after every toggle, starred or unstarred.
                BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.LOAD_START_PAGE));
            }
        });
        tvIcon = view.findViewById(R.id.tvIcon);
        webcamIcon = view.findViewById(R.id.webcamIcon);
        searchIcon = view.findViewById(R.id.searchIcon);

        roomPicker = view.findViewById(R.id.roomPicker);
        // Alpha 0 makes the divider lines invisible.
        roomPicker.setDividerColor(Color.argb(0, 0, 0, 0));
        roomPicker.setTextColor(Color.argb(0xFF, 0x97, 0x97, 0x97));
        roomPicker.setSelectedTextColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
        roomPicker.setDividerThickness(1);
        roomPicker.setDividerPadding(0);
        roomPicker.setWheelItemCount(3);
        roomPicker.setTypeface(status.font);
        roomPicker.setSelectedTypeface(status.font);
        roomPicker.setWrapSelectorWheel(true);
        roomPicker.setOnValueChangedListener(new RoomPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final RoomPicker picker, final int oldVal, final int newVal) {
                // The tag is the sorted list set by updateFragmentUI, so newVal indexes the same
                // order as the displayed names.
                selectedRoom = ((List<Pair<String, RoomInfo>>) picker.getTag()).get(newVal);
                // Rooms with at least one user show the selected name in bold light font, others
                // in the plain font; updateFragmentUI applies the same rule.
                if (selectedRoom != null
                        && networkCommunication.currentToBeShownRooms.get(selectedRoom.first) != null
                        && networkCommunication.currentToBeShownRooms.get(selectedRoom.first).roomUsers > 0) {
                    Typeface bold = Typeface.create(status.fontLight, Typeface.BOLD);
                    roomPicker.setSelectedTypeface(bold);
                } else {
                    roomPicker.setSelectedTypeface(status.font);
                }
                // The RoomInfo is looked up again by key in the live map, and the match is posted
                // so onSelectedHubChangedEvent refreshes the icons.
                for (Map.Entry<String, RoomInfo> networkBroadcastRoomsEntry : networkCommunication.currentToBeShownRooms.entrySet()) {
                    if (networkBroadcastRoomsEntry.getKey().equals(selectedRoom.first)) {
                        BusProvider.postOnMainThread(new SelectedRoomChangedEvent(networkBroadcastRoomsEntry.getValue()));
                    }
                }
            }
        });
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Clicking connects to the room under the current picker value; a null tag means only the
        // no-rooms placeholder is shown, so the click does nothing.
        roomPicker.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                final List<Pair<String, RoomInfo>> pickerRooms = (List<Pair<String, RoomInfo>>) roomPicker.getTag();
                if (pickerRooms != null) {
                    // The flag is set before clientConnectClick so the connection it starts counts
                    // as a first attempt.
                    status.isFirstConnectionAttempt = true;
                    selectedRoom = pickerRooms.get(roomPicker.getValue());
                    networkCommunication.clientConnectClick(selectedRoom.first);
                } else {
                    logger.debug("TvSelectRoomFragment - roomPicker - onClick - clicking on an error; nothing to do");
                }
            }
        });
        roomPicker.setTextSize(getResources().getDimension(R.dimen.tv_medium_text_size));
        roomPicker.setSelectedTextSize(getResources().getDimension(R.dimen.tv_big_text_size));



        // Gaining focus widens the star and losing it narrows it by the same pixels, so the width
        // stays right only while gains and losses alternate; for example 8 dp at density 2.0 adds
        // 16 px.
        starIcon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                final ViewGroup.LayoutParams layoutParams = starIcon.getLayoutParams();
                if (hasFocus) {
                    layoutParams.width += dpsToPixels(starFocusIncreaseDimensionDp);
                }
                else {
                    layoutParams.width -= dpsToPixels(starFocusIncreaseDimensionDp);
                }
                starIcon.setLayoutParams(layoutParams);
                starIcon.requestLayout();
            }
        });

        // Focused, the wheel uses grey 0x97 for other rows and white for the selected one;
        // unfocused, it dims to 0x33 and 0x96.
        roomPicker.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                {
                    roomPicker.setTextColor(Color.argb(0xFF, 0x97, 0x97, 0x97));
                    roomPicker.setSelectedTextColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
                }
                else {
                    roomPicker.setTextColor(Color.argb(0xFF, 0x33, 0x33, 0x33));
                    roomPicker.setSelectedTextColor(Color.argb(0xFF, 0x96, 0x96, 0x96));
                }
            }
        });

        // Runs after all listeners are set and after the views it touches have been bound above.
        updateFragmentUI();

        roomPicker.setClickable(true);
        roomPicker.setFocusable(true);
        // Focus starts on the wheel so remote-control keys move through the rooms at once.
        roomPicker.requestFocus();
    }

    /**
     * Rebuilds the wheel from currentToBeShownRooms; it needs the views bound in onViewCreated and
     * is public so it can be called again when the room map or filterQuery changes.
     */
    public void updateFragmentUI() {
        if (filterQuery.equals("")) {
            searchIcon.setImageResource(R.drawable.ic_search_white_24dp);
        } else {
            searchIcon.setImageResource(R.drawable.ic_filter_white_24dp);
        }

        // Any exception is logged and swallowed, so a failed refresh leaves the picker as it was.
        try {
            final List<Pair<String, RoomInfo>> internalRooms = new ArrayList<>();
            if (networkCommunication.currentToBeShownRooms.size() > 0) {
                for (final Map.Entry<String, RoomInfo> entry : networkCommunication.currentToBeShownRooms.entrySet()) {
                    final RoomInfo roomInfo = entry.getValue();
                    internalRooms.add(new Pair<String, RoomInfo>(entry.getKey(), roomInfo));
                }
                Collections.sort(internalRooms, roomPairComparator);
                final List<String> list = new ArrayList<>();

                int i = 0;
                // Defaults to 0, the first sorted room, unless the previous selection's key is
                // still present; if key "B" now sorts third, the picker value becomes 2.
                int selectedRoomIndex = 0;
                for (final Pair<String, RoomInfo> item : internalRooms) {
                    list.add(item.second.roomName);
                    if ((selectedRoom != null) && (item.first.equals(selectedRoom.first))) {
                        selectedRoomIndex = i;
                    }
                    i++;
                }
                final int size = list.size();
                final String[] values = new String[size];
                list.toArray(values);
                roomPicker.setMinValue(0);
                // Values run from 0 to n-1 over the n room names, one per sorted pair.
                roomPicker.setMaxValue(values.length - 1);
                roomPicker.setWrapSelectorWheel(true);
                roomPicker.setDisplayedValues(values);
                // The tag must be the same list the displayed values came from, because the
                // listeners index it by picker value.
                roomPicker.setTag(internalRooms);
                roomPicker.setValue(selectedRoomIndex);
                // selectedRoom is replaced by the fresh pair, so its RoomInfo reflects the current
                // map.
                selectedRoom = internalRooms.get(selectedRoomIndex);
                // Posts the selection and picks the typeface; without this post the icons would
                // keep showing the room selected before the refresh.
                for (Map.Entry<String, RoomInfo> networkBroadcastRoomsEntry : networkCommunication.currentToBeShownRooms.entrySet()) {
                    if (networkBroadcastRoomsEntry.getKey().equals(selectedRoom.first)) {
                        BusProvider.postOnMainThread(new SelectedRoomChangedEvent(networkBroadcastRoomsEntry.getValue()));
                        if (networkBroadcastRoomsEntry.getValue().roomUsers > 0) {
                            Typeface bold = Typeface.create(status.fontLight, Typeface.BOLD);
                            roomPicker.setSelectedTypeface(bold);
                        } else {
                            roomPicker.setSelectedTypeface(status.font);
                        }
                    }
                }

            } else { //currentToBeShownRooms.size() == 0
                // With no rooms, the star, webcam and TV icons are hidden and a single placeholder
                // name is shown; the null tag makes the click listener skip connecting.
                starIcon.setVisibility(View.INVISIBLE);
                final String[] values = {getResources().getString(R.string.MOBILE_TEXT_NOROOMS)};
                roomPicker.setSelectedTypeface(status.font);
                roomPicker.setMinValue(0);
                roomPicker.setMaxValue(0);
                roomPicker.setWrapSelectorWheel(true);
                roomPicker.setDisplayedValues(values);
                roomPicker.setTag(null);
                roomPicker.setValue(0);
                webcamIcon.setVisibility(View.INVISIBLE);
                tvIcon.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            logger.error(String.format("%s - updateFragmentUI - exception = %s", TAG, e.getMessage()), e);
        }
    }

    /**
     * Handles every SelectedRoomChangedEvent on the bus, including the ones this fragment posts.
     * An empty room whose privateRoomCode equals the reserved code shows a lock and the star can
     * be neither clicked nor focused; otherwise the star is filled when starredRooms holds
     * hubIP#roomRealm. NONE hides the webcam icon and the other types show their own image, while
     * hdmi alone decides whether the TV icon is visible.
     */
    @Subscribe
    public void onSelectedHubChangedEvent(final SelectedRoomChangedEvent event) {
        starIcon.setVisibility(View.VISIBLE);
        if ((event.roomInfo.roomUsers == 0) && (event.roomInfo.privateRoomCode.equals(status.reservedRoomCode))) {
            starIcon.setEnabled(false);
            starIcon.setFocusable(false);
            starIcon.setImageResource(R.drawable.lock_outline_white);
        }
        else {
            starIcon.setEnabled(true);
            starIcon.setFocusable(true);
            if (status.starredRooms.containsKey(event.roomInfo.hubIP + "#" + event.roomInfo.roomRealm)) {
                starIcon.setImageResource(R.drawable.star_white);
            }
            else {
                starIcon.setImageResource(R.drawable.star_outline_white);
            }
        }
        switch (event.roomInfo.icon) {
            case NONE:
                webcamIcon.setVisibility(View.INVISIBLE);
                break;
            case WEBCAM:
                webcamIcon.setImageResource(R.drawable.ic_webcam_slim_white_30x30dp);
                webcamIcon.setVisibility(View.VISIBLE);
                break;
            case MULTICAM:
                webcamIcon.setImageResource(R.drawable.ic_multicam_white);
                webcamIcon.setVisibility(View.VISIBLE);
                break;
            case AUDITORIUM:
                webcamIcon.setImageResource(R.drawable.ic_auditorium_white);
                webcamIcon.setVisibility(View.VISIBLE);
                break;
        }

        if (event.roomInfo.hdmi) {
            tvIcon.setVisibility(View.VISIBLE);
            tvIcon.setImageResource(R.drawable.ic_tv_slim_white_30x30dp);
        } else {
            tvIcon.setVisibility(View.INVISIBLE);
        }
    }

    // Orders rooms: reserved first, then starred, then occupied, then by name.
    Comparator<Pair<String, RoomInfo>> roomPairComparator  = new Comparator<Pair<String, RoomInfo>>(){
        @Override
        public int compare(final Pair<String, RoomInfo> o1, final Pair<String, RoomInfo> o2) {
            // A room counts as reserved only when it is empty, its code equals reservedRoomCode
            // and enableReservedRoom is on.
            final boolean o1Empty = o1.second.roomUsers == 0;
            final boolean o2Empty = o2.second.roomUsers == 0;
            final boolean o1Reserved = (o1.second.roomUsers == 0) && (o1.second.privateRoomCode.equals(status.reservedRoomCode)) && (status.enableReservedRoom);
            final boolean o2Reserved = (o2.second.roomUsers == 0) && (o2.second.privateRoomCode.equals(status.reservedRoomCode)) && (status.enableReservedRoom);

            final String o1Name = o1.second.roomName;
            final String o2Name = o2.second.roomName;
            boolean o1Starred = false;
            boolean o2Starred = false;
            Map<String, Date> tmpStarredRooms = null;
            // Starred lookups run under starredRoomsMutex, and the finally block always releases
            // it. If starredRooms is null, containsKey throws, the exception is logged and
            // tmpStarredRooms stays null, so the pair is treated as equal.
            status.starredRoomsMutex.lock();
            try {
                tmpStarredRooms = status.starredRooms;
                o1Starred = tmpStarredRooms.containsKey(o1.first);
                o2Starred = tmpStarredRooms.containsKey(o2.first);
            } catch (Exception e) {
                logger.error(String.format("%s - roomPairComparator - Cannot get starred rooms from status", TAG), e);
            } finally {
                status.starredRoomsMutex.unlock();
            }
            if (tmpStarredRooms == null) {
                logger.warn(String.format("%s - roomPairComparator - Comparison between %s and %s aborted because starred rooms are not available", TAG, o1.first, o2.first));
                return 0;
            }

            // Each rule decides only when exactly one side has the trait: reserved first, then
            // starred, then occupied before empty, then case-sensitive name order. For example, an
            // unstarred occupied "Zed" sorts before an unstarred empty "Abc" because the emptiness
            // rule decides before names.
            if (o1Reserved  ^ o2Reserved) {
                return o1Reserved ? -1 : 1;
            } else if (o1Starred ^ o2Starred) {
                return o1Starred ? -1 : 1;
            } else if (o1Empty ^ o2Empty) {
                return o1Empty ? 1 : -1;
            } else {
                return o1Name.compareTo(o2Name);
            }
        }
    };

    /**
     * Multiplies by the display density and adds 0.5 before truncating, which rounds positive
     * values; 5 dp at density 1.5 gives 7.5 + 0.5 = 8 px.
     */
    private int dpsToPixels(final int dps) {
        final float scale = requireContext().getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }
}

/*
 * Drives the TV room list against a local test hub. The picker view keeps the shown rooms as its
 * tag, a list of pairs of room key and RoomInfo, and the helpers read that list instead of the
 * screen. Icons are compared by the drawable resource they were created from. The tests cover
 * which rooms are listed, d-pad browsing and focus, starring across restarts, the search dialog
 * and the reserved private room.
 */
package si.ralvelix.hhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import si.ralvelix.hhone.fragments.TVSelectRoomFragment;
import si.ralvelix.hhone.hub.Hub;
import si.ralvelix.hhone.singleton.NetworkCommunication;
import si.ralvelix.hhone.singleton.Status;
import si.ralvelix.hhone.utils.RoomInfo;
import si.ralvelix.hhone.utils.Settings;

@RunWith(RobolectricTestRunner.class)
public class TvRoomListTest {

    /**
     * Room strings fed to the test hub. Delta's 12345678 is the private room code enabled in the
     * last test; Epsilon carries a different one.
     */
    static final String ALPHA = "HRT_A,Alpha,0,0,1,1,30,";
    static final String BETA = "HRT_B,Beta,1234,0,2,0,30,";
    static final String GAMMA = "HRT_G,Gamma,0,0,3,0,30,";
    static final String DELTA = "HRT_D,Delta,0,12345678,0,0,30,";
    static final String EPSILON = "HRT_E,Epsilon,0,87654321,0,0,30,";

    private Hub hub;

    @After
    public void stopHub() {
        if (hub != null) {
            hub.stop();
        }
    }

    @SuppressWarnings("unchecked")
    static List<Pair<String, RoomInfo>> picker(AppRun<TvActivity> run) {
        View picker = run.activity.findViewById(R.id.roomPicker);
        // Null when there is no picker, as when no room has been found. The cast is unchecked.
        return picker == null ? null : (List<Pair<String, RoomInfo>>) picker.getTag();
    }

    static List<String> names(AppRun<TvActivity> run) {
        List<String> names = new ArrayList<>();
        List<Pair<String, RoomInfo>> rooms = picker(run);
        // A missing picker gives an empty list.
        if (rooms != null) {
            for (Pair<String, RoomInfo> room : rooms) {
                names.add(room.second.roomName);
            }
        }
        return names;
    }

    static void awaitRoomList(AppRun<TvActivity> run) {
        run.until("the room list", 15000, () -> picker(run) != null);
    }

    private static int imageOf(AppRun<TvActivity> run, int id) {
        ImageView view = run.activity.findViewById(id);
        // Gives 0 when the icon is hidden; otherwise, the resource id its drawable was made from.
        return view.getVisibility() == View.VISIBLE ? shadowOf(view.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void roomListShowsPublicRoomsAndTurnsJoinedRoomOccupied() throws Exception {
        hub = AppRun.hub(ALPHA, GAMMA, DELTA);
        try (AppRun<TvActivity> run = AppRun.tv()) {
            awaitRoomList(run);
            // Delta is left out of the list.
            assertEquals(List.of("Alpha", "Gamma"), names(run));

            try (HubClient other = new HubClient("HRT_G")) {
                // The other client's connect reports connected as 1. The occupied Gamma then moves
                // to the top with one user.
                assertEquals(1, other.call(Map.class, "client_connect", 0, "Other", "AND", false).get("connected"));
                run.until("Gamma to turn occupied", 8000, () -> picker(run).get(0).second.roomUsers == 1);
                assertEquals("Gamma", picker(run).get(0).second.roomName);
            }
        }
    }

    @Test
    public void noHubGivesTheNoRoomsEntry() throws Exception {
        try (AppRun<TvActivity> run = AppRun.tv()) {
            run.until("the room list page", 8000, () -> run.activity.getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container_body) instanceof TVSelectRoomFragment);
            // With no hub, no picker is created and the star icon is invisible.
            assertNull(picker(run));
            assertEquals(View.INVISIBLE, run.activity.findViewById(R.id.starIcon).getVisibility());
        }
    }

    @Test
    public void dpadBrowsesRoomsAndControlsWithIconsOfTheSelectedRoom() throws Exception {
        hub = AppRun.hub(ALPHA, BETA, GAMMA);
        try (AppRun<TvActivity> run = AppRun.tv()) {
            awaitRoomList(run);
            // These are the capability icons of the first selected room.
            assertEquals(R.drawable.ic_webcam_slim_white_30x30dp, imageOf(run, R.id.webcamIcon));
            assertEquals(R.drawable.ic_tv_slim_white_30x30dp, imageOf(run, R.id.tvIcon));

            run.key(KeyEvent.KEYCODE_DPAD_DOWN);
            // Each down press selects the next room, and its icons change. A hidden tv icon reads
            // 0, and the third press shows the same webcam icon as the first room.
            assertEquals(R.drawable.ic_multicam_white, imageOf(run, R.id.webcamIcon));
            assertEquals(0, imageOf(run, R.id.tvIcon));
            run.key(KeyEvent.KEYCODE_DPAD_DOWN);
            assertEquals(R.drawable.ic_auditorium_white, imageOf(run, R.id.webcamIcon));
            run.key(KeyEvent.KEYCODE_DPAD_DOWN);
            assertEquals(R.drawable.ic_webcam_slim_white_30x30dp, imageOf(run, R.id.webcamIcon));

            // The two arrays are paired: after each key, the focused view must have the id at the
            // same index. The walk goes from the picker to the star, search and menu icons and
            // back.
            int[] keys = {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT};
            int[] focus = {R.id.starIcon, R.id.searchIcon, R.id.three_dots_imageView, R.id.searchIcon, R.id.roomPicker};
            for (int i = 0; i < keys.length; i++) {
                run.key(keys[i]);
                assertEquals(focus[i], run.activity.getCurrentFocus().getId());
            }
        }
    }

    @Test
    public void starredRoomComesFirstAndStaysStarredAfterRestart() throws Exception {
        hub = AppRun.hub(ALPHA, BETA);
        try (AppRun<TvActivity> run = AppRun.tv()) {
            awaitRoomList(run);
            // Down selects Beta, right moves to the star, and center toggles it, which puts Beta
            // first.
            run.key(KeyEvent.KEYCODE_DPAD_DOWN);
            run.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            run.key(KeyEvent.KEYCODE_DPAD_CENTER);
            run.until("Beta to come first", 8000, () -> names(run).get(0).equals("Beta"));
        }
        // A new run still has Beta starred and first. Unstarring moves Alpha back to the top.
        try (AppRun<TvActivity> run = AppRun.tv()) {
            awaitRoomList(run);
            assertEquals(List.of("Beta", "Alpha"), names(run));
            assertEquals(R.drawable.star_white, imageOf(run, R.id.starIcon));

            run.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            run.key(KeyEvent.KEYCODE_DPAD_CENTER);
            run.until("Alpha to come first again", 8000, () -> names(run).get(0).equals("Alpha"));
        }
    }

    private static void search(AppRun<TvActivity> run, String text) {
        run.activity.findViewById(R.id.searchIcon).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.until("the search to end", 8000, () -> Status.getInstance().discoverByIPPhase == Settings.DiscoverByIPPhase.POST_SEARCH);
        // The phase is reset to NONE so that the next search's wait cannot be met by this search's
        // phase.
        Status.getInstance().discoverByIPPhase = Settings.DiscoverByIPPhase.NONE;
    }

    @Test
    public void searchFiltersByNameProbesAndRemembersHostAndRejectsBadAddress() throws Exception {
        hub = AppRun.hub(ALPHA, BETA);
        try (AppRun<TvActivity> run = AppRun.tv()) {
            awaitRoomList(run);
            // Mixed-case bE still matches Beta.
            search(run, "bE");
            run.until("the filtered list", 8000, () -> names(run).equals(List.of("Beta")));

            search(run, "127.0.0.1");
            run.until("the probed hub's rooms", 8000, () -> names(run).equals(List.of("Alpha", "Beta")));
            // Probing a host saves it in HHs.txt in the app's files directory, as the room key
            // followed by a semicolon.
            String remembered = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "HHs.txt").toPath()));
            assertTrue(remembered, remembered.contains("127.0.0.1#HRT_A;"));

            // An unclosed bracket is rejected as an invalid address.
            search(run, "[1.2");
            assertEquals(R.string.MOBILE_TEXT_INVALIDIP, Status.getInstance().roomSearchError);
        }
    }

    @Test
    public void emptyPrivateRoomShowsOnlyAsTheEnabledReservedRoom() throws Exception {
        hub = AppRun.hub(ALPHA, DELTA, EPSILON);
        // commit writes the preferences at once, before the activity starts and reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PRIVATEROOMENABLE", true).putString("PRIVATEROOMCODE", "12345678").commit();
        try (AppRun<TvActivity> run = AppRun.tv()) {
            awaitRoomList(run);
            // The reserved room whose code matches, Delta, comes first with a lock icon. Epsilon,
            // with another code, is hidden.
            assertEquals(List.of("Delta", "Alpha"), names(run));
            assertEquals(R.drawable.lock_outline_white, imageOf(run, R.id.starIcon));
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PRIVATEROOMENABLE", false).commit();
        try (AppRun<TvActivity> run = AppRun.tv()) {
            awaitRoomList(run);
            // With the private room disabled, only the public room is left.
            assertEquals(List.of("Alpha"), names(run));
        }
    }
}

/*
 * Drives the phone activity against a local test hub: the room list, starring, joining and
 * leaving, the pass-code keypad, the search box, settings, and the switch to and from TV mode. The
 * list is read from the rows of its table view, so waits compare the exact names in display order.
 * Each test starts its own hub where it needs one and stops it afterwards. A run ends with its try
 * block, and a flag saved in one run is read by the next.
 */
package si.ralvelix.hhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.ralvelix.hhone.fragments.InsertPassCodeFragment;
import si.ralvelix.hhone.fragments.RoomWelcomeScreenFragment;
import si.ralvelix.hhone.fragments.SelectRoomFragment;
import si.ralvelix.hhone.fragments.SessionPlayerFragment;
import si.ralvelix.hhone.fragments.SettingsFragment;
import si.ralvelix.hhone.hub.Hub;
import si.ralvelix.hhone.singleton.NetworkCommunication;
import si.ralvelix.hhone.singleton.Status;
import si.ralvelix.hhone.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    private Hub hub;

    @After
    public void stopHub() {
        if (hub != null) {
            hub.stop();
        }
    }

    /** The rows of the phone's room list, by room name. */
    static List<View> rows(AppRun<MainActivity> run) {
        List<View> rows = new ArrayList<>();
        ViewGroup table = run.activity.findViewById(R.id.roomPickerTableLayout);
        // A missing table, as before the list page exists, gives an empty list rather than an
        // exception.
        for (int i = 0; table != null && i < table.getChildCount(); i++) {
            rows.add(table.getChildAt(i));
        }
        return rows;
    }

    static List<String> names(AppRun<MainActivity> run) {
        List<String> names = new ArrayList<>();
        for (View row : rows(run)) {
            // Names follow row order, which is the order the tests compare.
            names.add(((TextView) row.findViewById(R.id.roomName)).getText().toString());
        }
        return names;
    }

    static View row(AppRun<MainActivity> run, String name) {
        // A name that is not shown gives index -1, and get then throws.
        return rows(run).get(names(run).indexOf(name));
    }

    static void awaitRooms(AppRun<MainActivity> run, List<String> expected) {
        // Passes only when the names equal the expected list exactly, order included, within 15 s.
        run.until("the rooms " + expected, 15000, () -> names(run).equals(expected));
    }

    private static void tapDigits(AppRun<MainActivity> run, String digits) {
        for (char digit : digits.toCharArray()) {
            // Each key is found by the resource name dig<d>txt, so every digit needs an id of that
            // form. A 50 ms idle follows the last tap.
            run.activity.findViewById(run.activity.getResources().getIdentifier("dig" + digit + "txt", "id", run.activity.getPackageName())).performClick();
        }
        run.idle(50);
    }

    @Test
    public void phoneStartsOnItsRoomListAndHandsOverToTvModeWhenSaved() throws Exception {
        hub = AppRun.hub(TvSessionTest.ALPHA);
        try (AppRun<MainActivity> run = AppRun.phone()) {
            // A phone run sets the mobile application type and the phone form factor.
            assertEquals(NetworkCommunication.ApplicationType.MOBILE, NetworkCommunication.getInstance().applicationType);
            assertTrue(Status.getInstance().isFormFactorPhone);
            awaitRooms(run, List.of("Alpha"));
            assertTrue(run.page() instanceof SelectRoomFragment);
            assertEquals(View.VISIBLE, run.activity.findViewById(R.id.searchView).getVisibility());
            // Saving the flag makes the next phone launch finish at once and start TvActivity
            // instead.
            Utils.SaveForceTVModeFlag(1);
        }
        try (AppRun<MainActivity> run = AppRun.phone()) {
            assertTrue(run.activity.isFinishing());
            assertEquals(TvActivity.class.getName(), shadowOf(run.activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void tappingAStarAndARoomStarsAndJoinsItThenBackLeaves() throws Exception {
        hub = AppRun.hub(TvSessionTest.ALPHA, TvRoomListTest.GAMMA);
        try (AppRun<MainActivity> run = AppRun.phone()) {
            awaitRooms(run, List.of("Alpha", "Gamma"));
            // Starring Gamma moves it ahead of Alpha. The star is stored under the hub's address
            // and the room identifier.
            row(run, "Gamma").findViewById(R.id.starIcon).performClick();
            awaitRooms(run, List.of("Gamma", "Alpha"));
            assertTrue(Status.getInstance().starredRooms.containsKey("127.0.0.1#HRT_G"));
            SearchView search = run.activity.findViewById(R.id.searchView);
            // The filter ignores case: "al" matches Alpha.
            search.setQuery("al", false);
            awaitRooms(run, List.of("Alpha"));

            row(run, "Alpha").findViewById(R.id.roomName).performClick();
            run.until("the player", 10000, () -> run.page() instanceof SessionPlayerFragment && Status.getInstance().amIConnected);
            run.until("the room name", 5000, () -> ((TextView) run.activity.findViewById(R.id.fragmentPlayerDetails_roomName)).getText().toString().equals("Alpha"));
            // Exactly one user, this phone, is in the room's realm on the hub.
            assertEquals(1, hub.users("HRT_A").size());

            // Back leaves the room. The hub drops the user, and the list returns with the star
            // order kept and the search cleared.
            run.key(KeyEvent.KEYCODE_BACK);
            run.until("the hub to drop the user", 5000, () -> hub.users("HRT_A").isEmpty());
            awaitRooms(run, List.of("Gamma", "Alpha"));
            assertEquals("", search.getQuery().toString());
        }
    }

    @Test
    public void passCodePageTakesTheCodeFromItsKeypadAndCloses() throws Exception {
        hub = AppRun.hub(TvSessionTest.BETA);
        try (AppRun<MainActivity> run = AppRun.phone()) {
            awaitRooms(run, List.of("Beta"));
            row(run, "Beta").findViewById(R.id.roomName).performClick();
            run.until("the pass code page", 8000, () -> run.page() instanceof InsertPassCodeFragment);
            // A single digit followed by the delete key must leave the first box empty.
            tapDigits(run, "9");
            run.activity.findViewById(R.id.deltxt).performClick();
            assertEquals("", ((TextView) run.activity.findViewById(R.id.txtPassCodeDigit1)).getText().toString());

            // The wrong code 1111 turns the first box red, then the digits clear and the color
            // returns. The 300 ms idle lets that settle before 1234, the number in Beta's hub
            // string, is typed.
            tapDigits(run, "1111");
            run.until("the wrong code in red", 5000, () -> ((TextView) run.activity.findViewById(R.id.txtPassCodeDigit1)).getCurrentTextColor()
                    == run.activity.getColor(R.color.textColorError));
            run.until("the digits to clear", 5000, () -> ((TextView) run.activity.findViewById(R.id.txtPassCodeDigit1)).getText().length() == 0
                    && ((TextView) run.activity.findViewById(R.id.txtPassCodeDigit1)).getCurrentTextColor() == run.activity.getColor(R.color.textColor));
            run.idle(300);
            tapDigits(run, "1234");
            run.until("the player", 10000, () -> run.page() instanceof SessionPlayerFragment && Status.getInstance().amIConnected);
            run.key(KeyEvent.KEYCODE_BACK);
            awaitRooms(run, List.of("Beta"));

            row(run, "Beta").findViewById(R.id.roomName).performClick();
            run.until("the pass code page", 8000, () -> run.page() instanceof InsertPassCodeFragment);
            // Closing the pass code page without a code returns to the room list.
            run.activity.closeViewOnClick(null);
            run.until("the room list", 8000, () -> run.page() instanceof SelectRoomFragment);
        }
    }

    @Test
    public void searchBoxFiltersByNameProbesAHostAndBackClearsIt() throws Exception {
        hub = AppRun.hub(TvSessionTest.ALPHA, TvRoomListTest.GAMMA);
        try (AppRun<MainActivity> run = AppRun.phone()) {
            awaitRooms(run, List.of("Alpha", "Gamma"));
            SearchView search = run.activity.findViewById(R.id.searchView);
            // Without submit, the text only filters the list by name.
            search.setQuery("ga", false);
            awaitRooms(run, List.of("Gamma"));

            // Submitting an address probes that host. The hub's rooms come back, and the name
            // filter no longer hides Alpha.
            search.setQuery("127.0.0.1", true);
            awaitRooms(run, List.of("Alpha", "Gamma"));

            // 999 is outside an address byte's range of 0 to 255, so the app reports an invalid
            // address.
            search.setQuery("999.1.1.1", true);
            run.until("the invalid address", 5000, () -> Status.getInstance().roomSearchError == R.string.MOBILE_TEXT_INVALIDIP);

            // Back with a query only clears it, and the activity stays. A second back after
            // filtering brings back the full list.
            run.key(KeyEvent.KEYCODE_BACK);
            assertEquals("", search.getQuery().toString());
            assertFalse(run.activity.isFinishing());
            search.setQuery("ga", false);
            awaitRooms(run, List.of("Gamma"));
            run.key(KeyEvent.KEYCODE_BACK);
            awaitRooms(run, List.of("Alpha", "Gamma"));
        }
    }

    @Test
    public void welcomePageAndSettingsShowOnThePhone() throws Exception {
        // This room's string ends with a welcome address, and joining it opens the welcome page
        // rather than the player.
        hub = AppRun.hub("HRT_W,Welcome,0,0,0,0,30,http://[HUBIP]/welcome");
        try (AppRun<MainActivity> run = AppRun.phone()) {
            awaitRooms(run, List.of("Welcome"));
            run.activity.findViewById(R.id.three_dots_imageView).performClick();
            run.idle(50);
            SettingsFragment settings = (SettingsFragment) run.activity.getFragmentManager().findFragmentById(R.id.fragment_container_settings);
            // Opened from the room list, settings have no room-name entry. Back closes them.
            assertNull(settings.findPreference("session__room_name"));
            run.key(KeyEvent.KEYCODE_BACK);
            assertFalse(run.activity.isSettingsShown());

            row(run, "Welcome").findViewById(R.id.roomName).performClick();
            run.until("the welcome page", 10000, () -> run.page() instanceof RoomWelcomeScreenFragment);
            // The event is queued through a view's post, so it is sent from the UI thread after
            // the welcome page is up.
            run.activity.findViewById(R.id.fragment_container_body).post(() -> si.ralvelix.hhone.events.BusProvider.postOnMainThread(
                    new si.ralvelix.hhone.events.UserInteractionEvent(si.ralvelix.hhone.events.UserInteractionEvent.UserInteractionEventType.SHOW_SETTINGS)));
            run.until("the settings", 5000, () -> run.activity.isSettingsShown());
            settings = (SettingsFragment) run.activity.getFragmentManager().findFragmentById(R.id.fragment_container_settings);
            // Inside a room, settings gain an entry titled with the room name.
            assertEquals("Room: Welcome", settings.findPreference("session__room_name").getTitle().toString());
        }
    }

    @Test
    public void tvModeSwitchGoesFromPhoneToTvAndBack() throws Exception {
        try (AppRun<MainActivity> run = AppRun.phone()) {
            run.until("the room list", 15000, () -> run.page() instanceof SelectRoomFragment);
            run.activity.findViewById(R.id.three_dots_imageView).performClick();
            run.idle(50);
            SettingsFragment settings = (SettingsFragment) run.activity.getFragmentManager().findFragmentById(R.id.fragment_container_settings);
            // Toggling force TV mode in settings saves the flag as 1, starts TvActivity and
            // finishes the phone activity. The TV side's toggle below sets the flag back to 0 and
            // starts MainActivity.
            TvSettingsTest.tap(run, settings, "presentation__force_tv_mode");
            assertEquals(1, Utils.LoadForceTVModeFlag());
            assertEquals(TvActivity.class.getName(), shadowOf(run.activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(run.activity.isFinishing());
        }
        try (AppRun<TvActivity> run = AppRun.tv()) {
            SettingsFragment settings = TvSettingsTest.openSettings(run);
            TvSettingsTest.tap(run, settings, "presentation__force_tv_mode");
            assertEquals(0, Utils.LoadForceTVModeFlag());
            assertEquals(MainActivity.class.getName(), shadowOf(run.activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}

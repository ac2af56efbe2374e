package si.ralvelix.hhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import si.ralvelix.hhone.fragments.SettingsFragment;
import si.ralvelix.hhone.hub.Hub;
import si.ralvelix.hhone.singleton.Status;
import si.ralvelix.hhone.utils.AutoStartManagement.LockScreenWorker;
import si.ralvelix.hhone.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class TvSettingsTest {

    private Hub hub;

    @After
    public void stopHub() {
        if (hub != null) {
            hub.stop();
        }
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Opens the settings with the room list's three dots, as a user does. */
    static SettingsFragment openSettings(AppRun<? extends TvActivity> run) {
        run.until("the room list", 15000, () -> run.activity.findViewById(R.id.three_dots_imageView) != null);
        run.activity.findViewById(R.id.three_dots_imageView).performClick();
        run.idle(50);
        return (SettingsFragment) run.activity.getFragmentManager().findFragmentById(R.id.fragment_container_settings);
    }

    /** BACK closes the settings; the D-pad then goes back to the room wheel. */
    static void closeSettings(AppRun<TvActivity> run) {
        run.key(KeyEvent.KEYCODE_BACK);
        assertFalse(run.activity.isSettingsShown());
        run.key(KeyEvent.KEYCODE_DPAD_LEFT);
        run.key(KeyEvent.KEYCODE_DPAD_LEFT);
    }

    /** Taps a preference's row in the settings list. */
    static void tap(AppRun<?> run, SettingsFragment settings, String key) {
        Preference preference = settings.findPreference(key);
        ListView list = settings.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                run.idle(50);
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /** Types into an edit preference's dialog and confirms it. */
    static void edit(AppRun<?> run, SettingsFragment settings, String key, String text) {
        tap(run, settings, key);
        AlertDialog dialog = (AlertDialog) ((android.preference.DialogPreference) settings.findPreference(key)).getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.idle(50);
    }

    @Test
    public void deviceNameIsCutSavedSentAndLockedWhileJoined() throws Exception {
        hub = AppRun.hub(TvSessionTest.ALPHA);
        try (AppRun<TvActivity> run = AppRun.tv()) {
            SettingsFragment settings = openSettings(run);
            SpannableString title = (SpannableString) ((android.preference.DialogPreference) settings.findPreference("presentation__device_name")).getDialogTitle();
            AbsoluteSizeSpan size = title.getSpans(0, title.length(), AbsoluteSizeSpan.class)[0];
            assertEquals(21, size.getSize());

            edit(run, settings, "presentation__device_name", "Meeting room television by the window");
            assertEquals("Meeting room television by the", preferences().getString("DEVICE_NAME", ""));
            closeSettings(run);

            TvSessionTest.join(run);
            assertEquals("Meeting room television by the", hub.users("HRT_A").get(0));
            run.activity.showSettings();
            run.idle(50);
            settings = (SettingsFragment) run.activity.getFragmentManager().findFragmentById(R.id.fragment_container_settings);
            assertFalse(settings.findPreference("presentation__device_name").isEnabled());
        }
    }

    @Test
    public void reservedRoomCodeMustHaveEightCharacters() throws Exception {
        try (AppRun<TvActivity> run = AppRun.tv()) {
            SettingsFragment settings = openSettings(run);
            tap(run, settings, "reserved_room__enable");
            tap(run, settings, "reserved_room__enter_at_launch");
            edit(run, settings, "reserved_room__code", "1234");
            assertEquals("The code must have 8 characters.", ShadowToast.getTextOfLatestToast());
            assertEquals("", preferences().getString("PRIVATEROOMCODE", ""));
            edit(run, settings, "reserved_room__code", "12345678");
            assertEquals("12345678", preferences().getString("PRIVATEROOMCODE", ""));
            assertTrue(preferences().getBoolean("PRIVATEROOMENABLE", false));
            assertTrue(preferences().getBoolean("PRIVATEROOMENTER", false));
        }
    }

    @Test
    public void switchesAreSavedAndReadBackAtTheNextStart() throws Exception {
        String[] keys = {"presentation__show_name_on_osd", "presentation__show_pass_code_on_osd", "presentation__auto_lock_presentation",
                "presentation__force_hd_stx_resolution", "presentation__disable_hw_decoder"};
        try (AppRun<TvActivity> run = AppRun.tv()) {
            SettingsFragment settings = openSettings(run);
            for (String key : keys) {
                tap(run, settings, key);
            }
            assertFalse(Status.getInstance().showNameInOsd);
            assertTrue(Status.getInstance().showPassCodeInOSD);

            tap(run, settings, "presentation__zoom");
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(run.activity).getNextStartedActivity().getAction());
            assertFalse(((SwitchPreference) settings.findPreference("presentation__zoom")).isChecked());
            assertTrue(settings.findPreference("about__version").getTitle().toString().endsWith("4.0.10.0"));
            tap(run, settings, "about__support");
            assertEquals("https://support.example", shadowOf(run.activity).getNextStartedActivity().getDataString());
        }
        try (AppRun<TvActivity> run = AppRun.tv()) {
            Status status = Status.getInstance();
            assertFalse(status.showNameInOsd);
            assertTrue(status.showPassCodeInOSD && status.autoLockPresentation && status.forceHdStxResolution && status.isHardwareDecoderDisabledFromUser);
            SettingsFragment settings = openSettings(run);
            for (String key : keys) {
                assertEquals(key, !key.equals("presentation__show_name_on_osd"), ((SwitchPreference) settings.findPreference(key)).isChecked());
            }
        }
    }

    @Test
    public void multicamPreviewShowsInAMulticamRoomAndIsSaved() throws Exception {
        hub = AppRun.hub("HRT_M,Multi,0,0,2,0,30,");
        try (AppRun<TvActivity> run = AppRun.tv()) {
            assertNull(openSettings(run).findPreference("multi_cam__show_preview"));
            closeSettings(run);
            TvSessionTest.join(run);
            run.until("the multicam room's status", 5000, () -> Status.getInstance().multicamEnabled);
            run.activity.showSettings();
            run.idle(50);
            SettingsFragment settings = (SettingsFragment) run.activity.getFragmentManager().findFragmentById(R.id.fragment_container_settings);
            tap(run, settings, "multi_cam__show_preview");
            assertFalse(preferences().getBoolean("PREVIEW", true));
        }
    }

    @Test
    public void tvModeSwitchIsHiddenUntilSavedAndStartsThePhoneMode() throws Exception {
        try (AppRun<TvActivity> run = AppRun.tv()) {
            assertNull(openSettings(run).findPreference("presentation__force_tv_mode"));
            Utils.SaveForceTVModeFlag(1);
        }
        try (AppRun<TvActivity> run = AppRun.tv()) {
            SettingsFragment settings = openSettings(run);
            tap(run, settings, "presentation__force_tv_mode");
            assertEquals(0, Utils.LoadForceTVModeFlag());
            assertEquals(MainActivity.class.getName(), shadowOf(run.activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(run.activity.isFinishing());
        }
    }

    @Test
    public void launchAtWakeUpAndOnBootStartTheTvApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (AppRun<TvActivity> run = AppRun.tv()) {
            SettingsFragment settings = openSettings(run);
            tap(run, settings, "general__launch_at_wake_up");
            tap(run, settings, "general__launch_on_boot");
            run.until("the wake-up receiver", 10000, () -> LockScreenWorker.unlockReceiver != null);
        }
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(TvActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(TvActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

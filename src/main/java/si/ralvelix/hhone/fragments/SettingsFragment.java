/*
 * Shows the app's settings screen and keeps it in step with the shared Status singleton.
 * onViewCreated loads one of two preference XML resources, chosen by the application type that
 * NetworkCommunication reports. It then looks up each preference by key, attaches change listeners
 * and calls updateFragmentUI. Each listener copies the user's new value into a Status field,
 * writes it to the default SharedPreferences, and for some settings posts a bus event or starts
 * another activity. updateFragmentUI works the other way: it reads Status to set checked states,
 * titles and enabled flags, and adds or removes whole categories as connection and multicam state
 * change.
 */
package si.ralvelix.hhone.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Locale;

import si.ralvelix.hhone.MainActivity;
import si.ralvelix.hhone.R;
import si.ralvelix.hhone.TvActivity;
import si.ralvelix.hhone.events.BusProvider;
import si.ralvelix.hhone.events.UserInteractionEvent;
import si.ralvelix.hhone.events.UserInterfaceEvent;
import si.ralvelix.hhone.singleton.NetworkCommunication;
import si.ralvelix.hhone.singleton.Status;
import si.ralvelix.hhone.utils.HHOTypefaceSpan;
import si.ralvelix.hhone.utils.HRTEditTextPreference;
import si.ralvelix.hhone.utils.Utils;

/**
 * Built on the framework PreferenceFragment; the class-wide suppression covers that deprecated API
 * and the deprecated onAttach(Activity) override below.
 */
@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment {

    /**
     * Both singletons are fetched in onViewCreated and stay null until then, so no listener or
     * updateFragmentUI call may run earlier.
     */
    private volatile Status status;
    private volatile NetworkCommunication networkCommunication;

    /**
     * Kept so that updateFragmentUI can repaint the fragment's background on every call.
     */
    private View rootView;

    /**
     * Required length of a reserved room code, read from resources in onAttach; while it is still
     * -1, only an empty code passes the length check in the code listener.
     */
    private int codeLength = -1;

    private static final int BACKGROUND_COLOR = Color.WHITE;
    /**
     * Built once from status.font and reused as the typeface span on the dialog titles of both
     * edit-text preferences.
     */
    private HHOTypefaceSpan customTypefaceSpan;

    /**
     * Root screen; the session and multicam categories are added to it and removed from it as
     * state changes.
     */
    private PreferenceScreen settings;

    //General
    private SwitchPreference general__launch_on_boot;
    private SwitchPreference general__launch_at_wake_up;

    //Session
    private PreferenceCategory session__title;
    /**
     * These rows are looked up once and held in fields because, once their category is removed
     * from the screen, findPreference can no longer reach them, yet updateFragmentUI must add them
     * back and retitle them.
     */
    private Preference session__room_name;
    private Preference session__pass_code;
    private Preference session__connected_users;
    private Preference session__hub_name;
    private Preference session__hub_ip;

    //Presentation
    private PreferenceCategory presentation__title;
    private HRTEditTextPreference presentation__device_name;
    private SwitchPreference presentation__show_name_on_osd;
    private SwitchPreference presentation__show_pass_code_on_osd;
    private SwitchPreference presentation__zoom;
    private SwitchPreference presentation__force_hd_stx_resolution;
    private SwitchPreference presentation__disable_hw_decoder;
    private SwitchPreference presentation__force_tv_mode;
    private SwitchPreference presentation__auto_lock_presentation;

    //Private room
    private SwitchPreference reserved_room__enable;
    private HRTEditTextPreference reserved_room__code;
    private SwitchPreference reserved_room__enter_at_launch;

    //Multicam
    private PreferenceCategory multi_cam__title;
    private SwitchPreference multi_cam__show_preview;

    //About
    private Preference about__version;
    private Preference about__support;

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public SettingsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Read here because it needs the activity's resources; the reserved room code listener
        // compares each entered code against it.
        codeLength = activity.getResources().getInteger(R.integer.privateRoom_codeLength);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        status = Status.getInstance();
        networkCommunication = NetworkCommunication.getInstance();

        // Empty family name; the typeface itself comes from status.font.
        customTypefaceSpan = new HHOTypefaceSpan("", status.font);

        // MOBILE loads settings.xml and any other type loads tv_settings.xml; keys that are absent
        // from the loaded file make findPreference return null, which is why most later uses are
        // null-checked.
        if (networkCommunication.applicationType == NetworkCommunication.ApplicationType.MOBILE)
            addPreferencesFromResource(R.xml.settings);
        else
            addPreferencesFromResource(R.xml.tv_settings);

        rootView = view;

        // Removes the list dividers; if the view has no list under android.R.id.list, the
        // resulting exception is only printed and the default dividers stay.
        try {
            ((ListView) view.findViewById(android.R.id.list)).setDivider(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each cast below expects the key to map to that widget type in whichever XML was loaded;
        // any other type makes the cast throw.
        settings = (PreferenceScreen) findPreference("settings");

        //General
        general__launch_on_boot = (SwitchPreference) findPreference("general__launch_on_boot");
        general__launch_at_wake_up = (SwitchPreference) findPreference("general__launch_at_wake_up");

        //Session
        session__title = (PreferenceCategory) findPreference("session__title");
        session__room_name = findPreference("session__room_name");
        session__pass_code = findPreference("session__pass_code");
        session__connected_users = findPreference("session__connected_users");
        session__hub_name = findPreference("session__hub_name");
        session__hub_ip = findPreference("session__hub_ip");

        //Presentation
        presentation__title = (PreferenceCategory) findPreference("presentation__title");
        presentation__device_name = (HRTEditTextPreference) findPreference("presentation__device_name");
        presentation__show_name_on_osd = (SwitchPreference) findPreference("presentation__show_name_on_osd");
        presentation__show_pass_code_on_osd = (SwitchPreference) findPreference("presentation__show_pass_code_on_osd");
        presentation__zoom = (SwitchPreference) findPreference("presentation__zoom");
        presentation__auto_lock_presentation = (SwitchPreference) findPreference("presentation__auto_lock_presentation");
        presentation__force_hd_stx_resolution = (SwitchPreference) findPreference("presentation__force_hd_stx_resolution");
        presentation__disable_hw_decoder = (SwitchPreference) findPreference("presentation__disable_hw_decoder");
        presentation__force_tv_mode = (SwitchPreference) findPreference("presentation__force_tv_mode");

        //Private room
        reserved_room__enable = (SwitchPreference) findPreference("reserved_room__enable");
        reserved_room__code = (HRTEditTextPreference) findPreference("reserved_room__code");
        reserved_room__enter_at_launch = (SwitchPreference) findPreference("reserved_room__enter_at_launch");

        //Multi Cam
        multi_cam__title = (PreferenceCategory) findPreference("multi_cam__title");
        multi_cam__show_preview = (SwitchPreference) findPreference("multi_cam__show_preview");

        //About
        about__version = findPreference("about__version");
        about__support = findPreference("about__support");

        setCallbacks();

        // First sync of the widgets from Status; it needs all the fields filled above.
        updateFragmentUI();
    }

    /**
     * Attaches a listener to each preference found in the loaded XML. Most switch listeners follow
     * one pattern: parse newValue, store it in Status, persist it under a Settings key with
     * apply(), which writes asynchronously, and return true so that the switch takes the new
     * state. Returning false rejects the change and leaves the widget as it was.
     */
    private void setCallbacks() {

        //General
        if (general__launch_on_boot != null)
            general__launch_on_boot.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // For a switch, newValue is a Boolean, so toString gives "true" or "false";
                    // parseBoolean maps any other text to false.
                    status.launchOnBoot = Boolean.parseBoolean(newValue.toString());

                    // Every listener writes to the default SharedPreferences of
                    // status.currentContext, so that context must be set while this screen is
                    // open.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(status.currentContext).edit();
                    editor.putBoolean(si.ralvelix.hhone.utils.Settings.SHARED_PREFERENCES_GENERAL_LAUNCHONBOOT, status.launchOnBoot);
                    editor.apply();

                    return true;
                }
            });

        if (general__launch_at_wake_up != null)
            general__launch_at_wake_up.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    status.launchAtWakeUp = Boolean.parseBoolean(newValue.toString());

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(status.currentContext).edit();
                    editor.putBoolean(si.ralvelix.hhone.utils.Settings.SHARED_PREFERENCES_GENERAL_LAUNCHATWAKEUP, status.launchAtWakeUp);
                    editor.apply();

                    return true;
                }
            });

        //Presentation
        if (presentation__device_name != null)
            presentation__device_name.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The value that is saved and shown is read back from getDeviceName rather
                    // than taken from newValue, so whatever setDeviceName stores is what persists.
                    status.setDeviceName(newValue.toString());

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(status.currentContext).edit();
                    editor.putString(si.ralvelix.hhone.utils.Settings.SHARED_PREFERENCES_DEVICE_NAME, status.getDeviceName());
                    editor.apply();

                    presentation__device_name.setText(status.getDeviceName());
                    presentation__device_name.setTitle(getResources().getString(R.string.MOBILE_SETTINGS_PRESENTATION_DEVICENAME) + " " + status.getDeviceName());

                    return true;
                }
            });

        if (presentation__show_name_on_osd != null)
            presentation__show_name_on_osd.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    status.showNameInOsd = Boolean.valueOf(newValue.toString());

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(status.currentContext).edit();
                    editor.putBoolean(si.ralvelix.hhone.utils.Settings.SHARED_PREFERENCES_SHOW_NAME_OSD, status.showNameInOsd);
                    editor.apply();

                    // Tells the rest of the app through the bus, on the main thread, that the OSD
                    // setting changed, without waiting for a refresh.
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.SHOW_HIDE_OSD_NAME));

                    return true;
                }
            });

        if (presentation__show_pass_code_on_osd != null)
            presentation__show_pass_code_on_osd.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    status.showPassCodeInOSD = Boolean.valueOf(newValue.toString());

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(status.currentContext).edit();
                    editor.putBoolean(si.ralvelix.hhone.utils.Settings.SHARED_PREFERENCES_SHOW_PASSCODE_OSD, status.showPassCodeInOSD);
                    editor.apply();

                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.SHOW_HIDE_OSD_NAME));

                    return true;
                }
            });

        if (presentation__zoom != null)
            presentation__zoom.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The switch only mirrors the system magnification setting read in
                    // updateFragmentUI; tapping it opens the system accessibility settings and
                    // returns false, so the switch does not flip by itself.
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    startActivity(intent);
                    return false;
                }
            });

        if (presentation__auto_lock_presentation != null)
            presentation__auto_lock_presentation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    status.autoLockPresentation = Boolean.valueOf(newValue.toString());

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(status.currentContext).edit();
                    editor.putBoolean(si.ralvelix.hhone.utils.Settings.SHARED_PREFERENCES_AUTOLOCK_PRESENTATION, status.autoLockPresentation);
                    editor.apply();

                    return true;
                }
            });

        if (presentation__force_hd_stx_resolution != null)
            presentation__force_hd_stx_resolution.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    status.forceHdStxResolution = Boolean.valueOf(newValue.toString());

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(status.currentContext).edit();
                    editor.putBoolean(si.ralvelix.hhone.utils.Settings.SHARED_PREFERENCES_FORCE_HD_STX_RESOLUTION, status.forceHdStxResolution);
                    editor.apply();

                    return true;
                }
            });

        if (presentation__disable_hw_decoder != null)
            presentation__disable_hw_decoder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    status.isHardwareDecoderDisabledFromUser = Boolean.valueOf(newValue.toString());

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(status.currentContext).edit();
                    editor.putBoolean(si.ralvelix.hhone.utils.Settings.SHARED_PREFERENCES_DISABLE_HARDWARE_DECODING, status.isHardwareDecoderDisabledFromUser);
                    editor.apply();

                    return true;
                }
            });

        if (presentation__force_tv_mode != null)
            presentation__force_tv_mode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    boolean success = Boolean.valueOf(newValue.toString());

                    // Stores 1 for TV mode and 0 otherwise; updateFragmentUI hides this switch on
                    // non-mobile builds when the stored flag is -1, a value this listener never
                    // writes.
                    Utils.SaveForceTVModeFlag(success ? 1 : 0);

                    // Starts the activity for the chosen mode and finishes the current one, so the
                    // app comes back up in that mode; both branches rely on status.currentContext
                    // and status.currentActivity being set.
                    if (success) {
                        Intent intent = new Intent(status.currentContext, TvActivity.class);
                        status.currentContext.startActivity(intent);
                        status.currentActivity.finish();
                    } else {
                        Intent intent = new Intent(status.currentContext, MainActivity.class);
                        status.currentContext.startActivity(intent);
                        status.currentActivity.finish();
                    }

                    return true;
                }
            });

        //Private
        if (reserved_room__enable != null)
            reserved_room__enable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    status.enableReservedRoom = Boolean.parseBoolean(newValue.toString());

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(status.currentContext).edit();
                    editor.putBoolean(si.ralvelix.hhone.utils.Settings.SHARED_PREFERENCES_PRIVATEROOM_ENABLE, status.enableReservedRoom);
                    editor.apply();

                    return true;
                }
            });

        if (reserved_room__code != null)
            reserved_room__code.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String code = (newValue != null ? newValue.toString() : null);

                    if (code != null) {
                        // Accepts a code of exactly codeLength characters, or an empty one, which
                        // clears the stored code; for example, with codeLength 6, "123456" and ""
                        // are saved and "12345" is rejected.
                        if (code.length() == codeLength || code.length() == 0) {

                            status.reservedRoomCode = code;

                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(status.currentContext).edit();
                            editor.putString(si.ralvelix.hhone.utils.Settings.SHARED_PREFERENCES_PRIVATEROOM_CODE, code);
                            editor.apply();

                            reserved_room__code.setTitle(String.format("%s %s", getResources().getString(R.string.MOBILE_SETTINGS_PRIVATEROOM_CODE), code));

                            return true;

                        } else {
                            // The localized message holds a "%@" placeholder, which is replaced by
                            // the required length, so with codeLength 6 the toast shows "6" in its
                            // place.
                            String string = getResources().getString(R.string.MOBILE_TEXT_PRIVATEROOM_INVALIDCODELENGTH).replace("%@", Integer.toString(codeLength));

                            Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();

                            // Returning false keeps the previous text in the preference.
                            return false;
                        }
                    }

                    // A null newValue is refused as well, leaving the stored code unchanged.
                    return false;
                }
            });

        if (reserved_room__enter_at_launch != null)
            reserved_room__enter_at_launch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    status.privateRoomEnterAtLaunch = Boolean.parseBoolean(newValue.toString());

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(status.currentContext).edit();
                    editor.putBoolean(si.ralvelix.hhone.utils.Settings.SHARED_PREFERENCES_PRIVATEROOM_ENTER, status.privateRoomEnterAtLaunch);
                    editor.apply();

                    return true;
                }
            });

        if (multi_cam__show_preview != null)
            multi_cam__show_preview.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    status.showVideoPreview = Boolean.valueOf(newValue.toString());

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(status.currentContext).edit();
                    editor.putBoolean(si.ralvelix.hhone.utils.Settings.SHARED_PREFERENCES_PREVIEW, status.showVideoPreview);
                    editor.apply();

                    // Asks, on the main thread, for the session player page to be loaded again
                    // after the preview setting changes.
                    BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.LOAD_SESSION_PLAYER_PAGE));

                    return true;
                }
            });

        if (about__support != null) {
            // Opens the support page in a browser; returning false reports the click as not
            // handled, so any default handling still runs.
            about__support.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example"));
                    startActivity(browse);
                    return false;
                }

            });
        }
    }

    /**
     * Copies Status into every widget found in the loaded XML. It must run only after
     * onViewCreated, since it uses rootView, status, networkCommunication and settings without
     * null checks. It can be called again to refresh: categories are added or removed each time to
     * match the current state.
     */
    public void updateFragmentUI() {
        rootView.setBackgroundColor(BACKGROUND_COLOR);

        if (general__launch_on_boot != null)
            general__launch_on_boot.setChecked(status.launchOnBoot);

        if (general__launch_at_wake_up != null)
            general__launch_at_wake_up.setChecked(status.launchAtWakeUp);

        // The session rows exist only in the mobile XML, so they are used only on this branch, and
        // without null checks.
        if (networkCommunication.applicationType == NetworkCommunication.ApplicationType.MOBILE) {
            if (status.amIConnected) {
                settings.addPreference(session__title);

                session__room_name.setTitle(getResources().getString(R.string.MOBILE_SETTINGS_SESSION_ROOMNAME) + " " + status.roomName);
                session__hub_name.setTitle(getResources().getString(R.string.MOBILE_SETTINGS_SESSION_HUBNAME) + " " + status.hubName);
                session__hub_ip.setTitle(getResources().getString(R.string.MOBILE_SETTINGS_SESSION_ADMINPAGE) + " " + status.hubIP);

                // Replaced on each refresh; it reads status.hubIP at click time and opens that
                // address over plain http in a browser.
                session__hub_ip.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + status.hubIP));
                        startActivity(browse);

                        return false;
                    }

                });

                // The pass code row is shown only when the room requires a code; parseInt followed
                // by %04d pads it to four digits, so a stored "42" shows as "0042", which means
                // roomPassCode must be numeric text here.
                if (status.isPassCodeRequired) {
                    session__title.addPreference(session__pass_code);
                    session__pass_code.setTitle(getResources().getString(R.string.MOBILE_SETTINGS_SESSION_HUBPASSCODE) + " " + String.format(Locale.US, "%04d", Integer.parseInt(status.roomPassCode)));
                } else {
                    if (session__pass_code != null)
                        session__title.removePreference(session__pass_code);
                }

                session__connected_users.setTitle(getResources().getString(R.string.MOBILE_SETTINGS_SESSION_CONNECTEDUSERS) + " " + status.connectedUsers);

            } else {
                // When not connected, the whole session category leaves the screen.
                settings.removePreference(session__title);
            }
        } else {
            // On non-mobile builds, a stored force-TV flag of -1 hides that switch.
            if (Utils.LoadForceTVModeFlag() == -1)
                presentation__title.removePreference(presentation__force_tv_mode);
        }

        if (presentation__device_name != null) {
            // The name can be edited only while not connected.
            presentation__device_name.setEnabled(!status.amIConnected);
            presentation__device_name.setText(status.getDeviceName());
            presentation__device_name.setTitle(getResources().getString(R.string.MOBILE_SETTINGS_PRESENTATION_DEVICENAME) + " " + status.getDeviceName());

            // Restyles the dialog title with the shared typeface span and a pixel size taken from
            // status.pxTextSize, both spanning the whole string.
            SpannableString spannableString = new SpannableString(presentation__device_name.getDialogTitle());
            spannableString.setSpan(customTypefaceSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan(status.pxTextSize), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            presentation__device_name.setDialogTitle(spannableString);
        }

        if (presentation__show_name_on_osd != null)
            presentation__show_name_on_osd.setChecked(status.showNameInOsd);

        if (presentation__show_pass_code_on_osd != null)
            presentation__show_pass_code_on_osd.setChecked(!status.amIConnected || status.isPassCodeRequired ? status.showPassCodeInOSD : false);

        // Becomes true only if the system magnification setting parses to 1; any other number
        // leaves it false.
        boolean accessibilityEnabled = false;

        try {
            accessibilityEnabled = Integer.parseInt(Settings.Secure.getString(status.currentActivity.getContentResolver(),
                    "accessibility_display_magnification_enabled")) == 1;
        } catch (Exception e) {
            // Missing or unparsable setting: treat magnification as disabled
        }

        if (presentation__zoom != null)
            presentation__zoom.setChecked(accessibilityEnabled);

        if (presentation__force_hd_stx_resolution != null) {
            presentation__force_hd_stx_resolution.setChecked(status.forceHdStxResolution);
            // Locked while the screen is being sent.
            presentation__force_hd_stx_resolution.setEnabled(!status.isSendingScreen);
        }

        if (presentation__auto_lock_presentation != null)
            presentation__auto_lock_presentation.setChecked(status.autoLockPresentation);

        if (presentation__disable_hw_decoder != null) {
            presentation__disable_hw_decoder.setChecked(status.isHardwareDecoderDisabledFromUser);
            // Editable only while no presenter session is being received, that is, while the id is
            // null or empty.
            presentation__disable_hw_decoder.setEnabled(status.receivingPresenterSessionId == null || status.receivingPresenterSessionId.equals(""));
        }

        if (presentation__force_tv_mode != null)
            presentation__force_tv_mode.setChecked(networkCommunication.applicationType == NetworkCommunication.ApplicationType.TV);

        if (reserved_room__enable != null)
            reserved_room__enable.setChecked(status.enableReservedRoom);

        if (reserved_room__code != null) {
            reserved_room__code.setText(status.reservedRoomCode);
            reserved_room__code.setTitle(String.format("%s %s", getResources().getString(R.string.MOBILE_SETTINGS_PRIVATEROOM_CODE), status.reservedRoomCode));

            SpannableString spannableString = new SpannableString(reserved_room__code.getDialogTitle());
            spannableString.setSpan(customTypefaceSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan(status.pxTextSize), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            reserved_room__code.setDialogTitle(spannableString);
        }

        if (reserved_room__enter_at_launch != null)
            reserved_room__enter_at_launch.setChecked(status.privateRoomEnterAtLaunch);

        if (multi_cam__title != null) {
            // The multicam category is shown only when connected, with multicam enabled and at
            // least one stream allowed; for example, a connected session with multicam enabled but
            // maxMulticamStreams at 0 removes it.
            if (status.amIConnected && status.multicamEnabled && status.maxMulticamStreams > 0)
                settings.addPreference(multi_cam__title);
            else
                settings.removePreference(multi_cam__title);
        }

        if (multi_cam__show_preview != null)
            multi_cam__show_preview.setChecked(status.showVideoPreview);

        if (about__version != null)
            about__version.setTitle(getResources().getString(R.string.MOBILE_SETTINGS_ABOUT_VERSION) + " " + si.ralvelix.hhone.utils.Settings.VersionString);
    }

}

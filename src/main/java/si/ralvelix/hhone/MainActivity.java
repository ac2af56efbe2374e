/*
 * Runs the phone side of the app: onCreate fills the shared Status singleton with fonts, saved
 * preferences and codec choices, registers on the Otto bus and shows a loading page that starts
 * hub discovery. After that, bus events decide which fragment fills the body container: loading
 * page, room list, pass code page, session player or room welcome page. Status changes also start
 * and stop the presenter's video and audio receive pipelines in GStreamerManagement on worker
 * threads, and each thread brackets its work with refInstance and unrefInstance. Sharing this
 * device's screen first asks the user for capture consent, and onActivityResult passes the answer
 * to ScreenShareService. When the activity is paused while connected, a background thread
 * disconnects after about two minutes unless the activity resumes, a call is going on, or the
 * screen is being sent.
 */
package si.ralvelix.hhone;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.otto.Subscribe;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Action1;

import si.ralvelix.hhone.events.BusProvider;
import si.ralvelix.hhone.events.DiscoveryEvent;
import si.ralvelix.hhone.events.MenuEvent;
import si.ralvelix.hhone.events.PhoneStatusEvent;
import si.ralvelix.hhone.events.PipelineReadyEvent;
import si.ralvelix.hhone.events.StatusChangedEvent;
import si.ralvelix.hhone.events.UserInteractionEvent;
import si.ralvelix.hhone.events.UserInterfaceEvent;
import si.ralvelix.hhone.fragments.InsertPassCodeFragment;
import si.ralvelix.hhone.fragments.LoadingFragment;
import si.ralvelix.hhone.fragments.RoomWelcomeScreenFragment;
import si.ralvelix.hhone.fragments.SearchViewFragment;
import si.ralvelix.hhone.fragments.SelectRoomFragment;
import si.ralvelix.hhone.fragments.SessionPlayerFragment;
import si.ralvelix.hhone.fragments.SettingsFragment;
import si.ralvelix.hhone.singleton.GStreamerManagement;
import si.ralvelix.hhone.singleton.NetworkCommunication;
import si.ralvelix.hhone.singleton.Status;
import si.ralvelix.hhone.utils.GstreamerHwVideoCodecs;
import si.ralvelix.hhone.utils.PresenterInfo;
import si.ralvelix.hhone.utils.ScreenShareService;
import si.ralvelix.hhone.utils.Settings;
import si.ralvelix.hhone.utils.Utils;

import ws.wamp.jawampa.Reply;

/**
 * Phone entry screen. Like TvActivity it swaps the body fragment (loading, room list with its
 * search box, pass code, player, welcome) in response to bus events, in the mobile layouts, and
 * hands over to TvActivity when TV mode was chosen.
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * Process-wide singletons fetched in onCreate. They are volatile because worker threads
     * started in onPause and in the event handlers read them.
     */
    private volatile Status status;
    private volatile GStreamerManagement gStreamerManagement;
    private volatile NetworkCommunication networkCommunication;

    /**
     * The page fragments are created once in onCreate and swapped in and out of the body
     * container. The welcome page gets a new instance each time, and the settings fragment is
     * created only on demand.
     */
    private LoadingFragment loadingFragment;
    private InsertPassCodeFragment insertPassCodeFragment;
    private SelectRoomFragment selectRoomFragment;
    private SearchViewFragment searchViewFragment;
    private SessionPlayerFragment sessionPlayerFragment;
    private SettingsFragment settingsFragment;

    /**
     * True between onResume and onPause. The background disconnect thread polls it, and
     * showHubSelectionPage and onStatusChangedEvent change pages only while it is true.
     */
    private volatile boolean isResumed;
    /**
     * Matched in onActivityResult to pick out the answer to the screen capture consent request.
     */
    private static final int SCREEN_CAPTURE_REQUEST = 1;
    public static final String TAG = "MainActivity";
    public static Logger logger = LoggerFactory.getLogger(TAG);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        status = Status.getInstance();
        // The limit comes from an integer resource, so layouts for other screens can set a
        // different value.
        status.setMaxDeviceNameLength(getResources().getInteger(R.integer.maxDeviceNameLength));
        status.currentContext = this;
        status.currentActivity = this;

        // When the forced TV flag is 1, this activity finishes before it sets the back handler,
        // registers on the bus or loads a layout. onResume and onPause then never run, but
        // onDestroy does and finds networkCommunication and gStreamerManagement still null, which
        // its null checks cover.
        if (Utils.LoadForceTVModeFlag() == 1)
        {
            logger.info(TAG + " - " + "onCreate" + " - " + "TV mode chosen, starting TvActivity");
            startActivity(new Intent(this, TvActivity.class));
            finish();
            return;
        }

        // Enabled from the start and tied to this activity's lifecycle, so it replaces the default
        // back behaviour for as long as the activity lives.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed()
            {
                Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);

                // Back closes settings first, then leaves the session or the pass code page, then
                // clears the search; only then it closes the activity.
                if (isSettingsShown()) {
                    hideSettings();
                } else if (status.amIConnected || currentMainFragment instanceof InsertPassCodeFragment) {
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.DISCONNECT));
                } else if (searchViewFragment.searchViewTextLength() > 0) {
                    searchViewFragment.closeSearchView();
                } else {
                    finish();
                }
            }
        });

        logger.info(TAG + " - " + "onCreate" + " - " + "Version = " + Settings.VersionString);
        // Keeps the display on for the whole life of the activity, including the player page.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Cleared at start. PhoneStatusEvent updates it later, and the background wait in onPause
        // restarts its count while it is true.
        status.isUserInCall = false;
        status.font = Typeface.createFromAsset(getAssets(), Settings.fontAssetsPath + Settings.fontNameThin);
        status.fontLight = Typeface.createFromAsset(getAssets(), Settings.fontAssetsPath + Settings.fontNameLight);
        status.fontRegular = Typeface.createFromAsset(getAssets(), Settings.fontAssetsPath + Settings.fontNameRegular);
        status.fontBold = Typeface.createFromAsset(getAssets(), Settings.fontAssetsPath + Settings.fontNameBold);
        // Text size in pixels is the screen height times Settings.FontHeight, truncated. For
        // example, a 1920 px high screen with a factor of 0.03 gives 57.6, stored as 57.
        status.pxTextSize = (int) (getResources().getDisplayMetrics().heightPixels * Settings.FontHeight);
        status.isFormFactorPhone = true;
        // Holds a string resource id for the phone's no-rooms message, not the text itself.
        status.roomSearchError = R.string.MOBILE_TEXT_NOROOMS;

        networkCommunication = NetworkCommunication.getInstance();
        // Marks the client as mobile and clears both running flags, so the showLoadingPage call at
        // the end of onCreate finds discovery not running and starts it.
        networkCommunication.applicationType = NetworkCommunication.ApplicationType.MOBILE;
        networkCommunication.isDiscoveryRunning = false;
        networkCommunication.isWAMPConnectionRunning = false;
        gStreamerManagement = GStreamerManagement.getInstance(this);

        loadingFragment = new LoadingFragment();
        selectRoomFragment = new SelectRoomFragment();
        searchViewFragment = new SearchViewFragment();
        insertPassCodeFragment = new InsertPassCodeFragment();
        sessionPlayerFragment = new SessionPlayerFragment();

        // Defaults apply when a preference was never saved: hardware decoding stays on, the name
        // is shown in the OSD, preview is on, and the device name falls back to the phone's model
        // string.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        status.isHardwareDecoderDisabledFromUser = sharedPreferences.getBoolean(Settings.SHARED_PREFERENCES_DISABLE_HARDWARE_DECODING, false);
        status.forceHdStxResolution = sharedPreferences.getBoolean(Settings.SHARED_PREFERENCES_FORCE_HD_STX_RESOLUTION, false);
        status.showNameInOsd = sharedPreferences.getBoolean(Settings.SHARED_PREFERENCES_SHOW_NAME_OSD, true);
        status.showPassCodeInOSD = sharedPreferences.getBoolean(Settings.SHARED_PREFERENCES_SHOW_PASSCODE_OSD, false);
        status.autoLockPresentation = sharedPreferences.getBoolean(Settings.SHARED_PREFERENCES_AUTOLOCK_PRESENTATION, false);
        status.showVideoPreview = sharedPreferences.getBoolean(Settings.SHARED_PREFERENCES_PREVIEW, true);
        status.setDeviceName(sharedPreferences.getString(Settings.SHARED_PREFERENCES_DEVICE_NAME, android.os.Build.MODEL));

        // Any failure to register is ignored. The activity then receives none of the @Subscribe
        // events below.
        try
        {
            BusProvider.getInstance().register(this);
        }
        catch (Exception ex)
        {
            //ignore
        }
        // The H.264 and VP8 encoder and decoder are looked up by MIME type, each given the value
        // already in Status, and the result is stored back into the same field.
        status.H264Encoder=GstreamerHwVideoCodecs.getEncoder("video/avc",status.H264Encoder);
        status.H264Decoder=GstreamerHwVideoCodecs.getDecoder("video/avc",status.H264Decoder);
        status.VP8Encoder=GstreamerHwVideoCodecs.getEncoder("video/x-vnd.on2.vp8",status.VP8Encoder);
        status.VP8Decoder=GstreamerHwVideoCodecs.getDecoder("video/x-vnd.on2.vp8",status.VP8Decoder);

        // Must come before the search fragment transaction and showLoadingPage, because both use
        // views that exist only in this layout (the search container and roomListBar).
        setContentView(R.layout.mv_activity_main);
        // The search box has its own container, so replacing the body fragment never removes it.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_search, searchViewFragment).commit();
        showLoadingPage();
    }

    /**
     * Hides the room list bar, clears amIConnecting and puts the loading fragment in the body,
     * dropping the player if it is shown. Then it starts discovery unless discovery is already
     * running or the device is connected.
     */
    private void showLoadingPage()
    {
        findViewById(R.id.roomListBar).setVisibility(View.GONE);
        logger.debug(TAG + " - " + "showLoadingPage" + " - " + "begin");
        status.amIConnecting = false;

        Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if(currentMainFragment instanceof SessionPlayerFragment)
        {
            ft.remove(sessionPlayerFragment);
        }

        if (!(currentMainFragment instanceof LoadingFragment)) {
            ft.replace(R.id.fragment_container_body, loadingFragment);
        }
        // commitAllowingStateLoss is used because this runs from bus events and disconnect, which
        // can arrive after the state has been saved, when a plain commit would throw
        // IllegalStateException.
        ft.commitAllowingStateLoss();

        // The lock is held across both the check and the start, so two callers cannot both see
        // discovery as stopped and start it twice.
        NetworkCommunication.discoveryMutex.lock();
        if (!networkCommunication.isDiscoveryRunning && !status.amIConnected) {
            logger.info(TAG + " - " + "showLoadingPage" + " - " + "Discovery is not running, starting it...");

            networkCommunication.multiHubDiscovery();
        } else if (!status.amIConnected) {
            logger.info(TAG + " - " + "showLoadingPage" + " - " + "Discovery is already running!");
        } else {
            logger.info(TAG + " - " + "showLoadingPage" + " - " + "Already connected, no run discovery!");
        }
        NetworkCommunication.discoveryMutex.unlock();
    }

    /**
     * Shows the room list only while the activity is on screen and neither the pass code page nor
     * the player is shown, and only while not connected or connecting. Otherwise the call does
     * nothing.
     */
    private void showHubSelectionPage()
    {
        logger.debug("TVActivity - " + "showHubSelectionPage" + " - " + "begin");

        Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);

        boolean isForegroundApplication = isResumed;
        boolean statusAllowsShowHubSelectionPage =
                currentMainFragment instanceof InsertPassCodeFragment == false &&
                currentMainFragment instanceof SessionPlayerFragment == false &&
                status.amIConnected == false && status.amIConnecting == false;

        if (isForegroundApplication && statusAllowsShowHubSelectionPage)
        {
            // currentToBeShownRoomsMutex is held while the list fragment is swapped in or
            // refreshed. The finally block releases it even if the refresh throws.
            networkCommunication.currentToBeShownRoomsMutex.lock();
            try
            {
                if ((currentMainFragment instanceof SelectRoomFragment) == false)
                {
                    // Entering the list afresh clears any earlier search text and makes the room
                    // list bar visible. The bar is hidden again by every other show method.
                    searchViewFragment.clearText();
                    findViewById(R.id.roomListBar).setVisibility(View.VISIBLE);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_container_body, selectRoomFragment);
                    ft.commitAllowingStateLoss();

                    // Tells the loading fragment that the first load has finished once the list
                    // has been shown.
                    loadingFragment.setAlreadyLoaded();
                } else {
                    // When the list is already shown, it is refreshed in place instead of being
                    // replaced.
                    selectRoomFragment.updateFragmentUI();
                }
            }
            finally
            {
                networkCommunication.currentToBeShownRoomsMutex.unlock();
            }
        }
    }

    /**
     * Hides the room list bar and puts the pass code fragment in the body unless it is already
     * there.
     */
    private void showInsertPassCodePage()
    {
        findViewById(R.id.roomListBar).setVisibility(View.GONE);
        Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (!(currentMainFragment instanceof InsertPassCodeFragment)) {
            ft.replace(R.id.fragment_container_body, insertPassCodeFragment);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Starts ScreenShareService on every call, then clears the pass code or room list fragment and
     * loads the player. If the player is already shown, it only refreshes its UI.
     */
    public void showSessionPlayerPage()
    {
        findViewById(R.id.roomListBar).setVisibility(View.GONE);
        // The presentation menu, its notification and the screen capture live in this service
        // while the session lasts.
        startService(new Intent(this, ScreenShareService.class));
        Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (currentMainFragment instanceof InsertPassCodeFragment) {
            ft.remove(insertPassCodeFragment);
        }
        if (currentMainFragment instanceof SelectRoomFragment) {
            ft.remove(selectRoomFragment);
        }
        if (!(currentMainFragment instanceof SessionPlayerFragment)) {
            logger.debug("showSessionPlayerPage - loading sessionPlayerFragment");
            ft.replace(R.id.fragment_container_body, sessionPlayerFragment);
        } else {
            sessionPlayerFragment.updateFragmentUI();
        }
        ft.commit();
    }

    /**
     * Returns false only when welcomeScreenUrl is empty, so the caller falls back to the player.
     * It returns true both when it adds the welcome fragment and when the fragment is already
     * shown.
     */
    private boolean showWelcomePage()
    {
        logger.debug(TAG + " - " + "showWelcomePage" + " - " + "begin");

        String welcomeScreenURL = status.welcomeScreenUrl;
        if (welcomeScreenURL.equals(""))
        {
            logger.error(TAG + " - " + "showWelcomePage" + " - " + "welcomeScreenUrl is empty");
            return false;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentMainFragment = fragmentManager.findFragmentById(R.id.fragment_container_body);

        if (currentMainFragment instanceof RoomWelcomeScreenFragment)
        {
            logger.debug(TAG + " - " + "showWelcomePage" + " - " + "fragment already shown!");
        }
        else
        {
            // Null room name, full pass code and realm are replaced by empty strings before they
            // are passed to newInstance.
            String roomNameT=status.roomName;
            if(roomNameT==null)
            {
                roomNameT="";
            }
            String passCodeT=status.getPassCodeAtFullLength();
            if(passCodeT==null)
            {
                passCodeT="";
            }
            String roomRealmT=status.roomRealm;
            if(roomRealmT==null)
            {
                roomRealmT="";
            }
            logger.debug(TAG + " - " + "showWelcomePage" + " - " + "replacing fragment...");
            findViewById(R.id.roomListBar).setVisibility(View.GONE);
            fragmentManager.beginTransaction().replace(R.id.fragment_container_body, RoomWelcomeScreenFragment.newInstance(welcomeScreenURL, status.hubIP, roomNameT, passCodeT, roomRealmT)).commit();
        }

        return true;
    }

    @Override
    protected void onResume()
    {
        // Hides the floating menu icon that onPause showed, marks the activity as resumed and
        // clears the exit flag before choosing which page to restore.
        super.onResume();

        logger.info(TAG + " - " + "onResume" + " - " + "Splash screen loading displaying...");
        BusProvider.postOnMainThread(new MenuEvent(MenuEvent.MenuEventType.HIDE_ICON));
        isResumed = true;
        networkCommunication.isExitRequired = false;

        Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);

        // The pass code page is kept and no discovery is started, so a user halfway through typing
        // a code returns to it.
        if (currentMainFragment instanceof InsertPassCodeFragment)
        {
            logger.info(TAG + " - " + "onResume" + " - " + "pass code view loaded");
            showInsertPassCodePage();
            return;
        }
        else if (currentMainFragment instanceof SessionPlayerFragment)
        {
            logger.info(TAG + " - " + "onResume" + " - " + "session player view loaded");
            // onPause stopped both receive pipelines, so this sends the activity through
            // onStatusChangedEvent again, which restarts receiving as the current presenters
            // allow.
            BusProvider.postOnMainThread(new StatusChangedEvent());
            return;
        }

        logger.info(TAG + " - " + "onResume" + " - " + "showLoadingPage");
        // Any other page falls back to the loading page, which restarts discovery unless the
        // device is connected.
        showLoadingPage();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        logger.info(TAG + " - " + "onPause" + " - " + "procedure");
        // Over other apps, the service's floating icon opens the presentation menu.
        if (status.amIConnected)
        {
            BusProvider.postOnMainThread(new MenuEvent(MenuEvent.MenuEventType.SHOW_ICON));
        }
        // The starred rooms are saved on every pause, so stars toggled in onStarClick survive the
        // process being ended.
        Utils.SaveStarredRoomsList();

        networkCommunication.isExitRequired = true;
        isResumed = false;
        networkCommunication.isExitRequired = true;

        // Both receive pipelines stop whenever the activity leaves the screen. onResume brings
        // them back through StatusChangedEvent.
        gStreamerManagement.showPresenterMirror_Stop();
        gStreamerManagement.listenPresenterMirror_Stop();

        if (status.amIConnected)
        {
            // Keeps gStreamerManagement referenced for the thread's lifetime. It pairs with the
            // unrefInstance call at the end of run, and every worker thread here follows the same
            // pattern.
            GStreamerManagement.refInstance(gStreamerManagement);

            (new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    int tt = 0;
                    logger.info(TAG + " - " + "onPause" + " - " + "starting thread to wait 120 seconds in background before close");

                    // 240 steps of 500 ms make 120 seconds. The loop ends early as soon as
                    // isResumed turns true; for example, resuming after 30 seconds stops at tt =
                    // 60.
                    for (tt = 0; tt < 120 * 2 && !isResumed; tt++)
                    {
                        try
                        {
                            Thread.sleep(500);
                            logger.info(TAG + " - " + "onPause" + " - " + "Step = " + tt);
                        }
                        catch (InterruptedException iex)
                        {
                        }

                        // During a call tt goes back to 0 on every step, so the full 120 seconds
                        // start counting only once the call ends.
                        if (status.isUserInCall)
                        {
                            tt = 0;
                        }
                    }

                    // Disconnects only if the activity is still paused and the sending pipeline is
                    // UNINITIALIZED. While this device is sending its screen, the session stays
                    // open in the background.
                    if (isResumed == false && gStreamerManagement.mirrorSendingPipelineState.equals(GStreamerManagement.PipelineState.UNINITIALIZED))
                    {
                        logger.info(TAG + " - " + "onPause" + " - " + " waited 120 seconds in background, now disconnect from session...");
                        // Posted to the main thread because disconnect() changes fragments and
                        // views.
                        BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.DISCONNECT));
                    }
                    else
                    {
                        // tt counts half-second steps, so 0.5 * tt gives seconds. For example, tt
                        // = 60 logs 30.0.
                        logger.info(TAG + " - " + "onPause" + " - " + " app restored after " + (0.5 * tt) + " seconds, continue activities...");
                    }

                    GStreamerManagement.unrefInstance(gStreamerManagement);
                }
            })).start();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters from the bus, marks the exit, releases any presentation, stops the receive
        // pipelines and drops the activity's GStreamerManagement reference, then tells the hub the
        // client is leaving.
        super.onDestroy();

        logger.info(TAG + " - " + "onDestroy" + " - " + "closing subscription and channel...");

        try
        {
            BusProvider.getInstance().unregister(this);
        }
        catch (Exception ex)
        {
        }


        if (networkCommunication != null)
        {
            networkCommunication.isExitRequired = true;
        }
        if (gStreamerManagement != null)
        {
            gStreamerManagement.presenterRelease();

            gStreamerManagement.showPresenterMirror_Stop();
            gStreamerManagement.listenPresenterMirror_Stop();
            logger.info(TAG + " - " + "onDestroy" + " - " + "Calling nativeFinalize...");
            // This is the activity's own unrefInstance. Worker threads that called refInstance
            // make their own matching call when they finish.
            GStreamerManagement.unrefInstance(gStreamerManagement);
        }

        if (status.wampClient != null)
        {
            try
            {
                logger.info(TAG + " - " + "onDestroy" + " - clientDisconnect and close channel");
                // Subscriptions are closed before the remote disconnect call is made.
                networkCommunication.closeSubscriptions();
                // The WAMP client is closed only after the disconnect call replies, on
                // applicationScheduler. If the call fails, the error is only logged and close is
                // not called.
                status.wampClient.call("si.ralvelix.message.client_disconnect").observeOn(status.applicationScheduler)
                        .subscribe(new Action1<Reply>()
                                   {
                                       @Override
                                       public void call(Reply aVoid)
                                       {
                                           logger.info(TAG + " - " + "onDestroy" + " - " + "clientDisconnect CALLED!");
                                           try
                                           {
                                               status.wampClient.close();
                                           }
                                           catch (Exception exc)
                                           {
                                           }
                                       }
                                   },
                                   new Action1<Throwable>()
                                   {
                                       @Override
                                       public void call(Throwable throwable)
                                       {
                                           logger.warn(TAG + " - " + "onDestroy" + " - " + "call of clientDisconnect failed: " + throwable);
                                       }
                                   }
                        );
            }
            catch (Exception ex)
            {
                logger.warn(TAG + " - " + "onDestroy" + " - " + "Exception = " + ex.getMessage());
            }
        }

    }

    /**
     * Keeps Status.isUserInCall current for the background wait started in onPause.
     */
    @Subscribe
    public void onPhoneStatusEvent(PhoneStatusEvent event)
    {
        status.isUserInCall = event.isUserInCall;
    }

    /**
     * The main state machine. It first adjusts the receive watchdog, then, only while resumed,
     * starts or stops the receive pipelines and picks the player, welcome page or room list based
     * on the connection and presenter state.
     */
    @Subscribe
    public void onStatusChangedEvent(StatusChangedEvent scEvent)
    {
        try
        {
            // Set only when the welcome page is shown or already showing, and in that case it
            // stops the player page from being loaded.
            boolean isRemotePlayerStarted = false;

            // When the watched presenter's paused flag differs from wasPresenterPaused and the
            // receive pipeline is running, the watchdog is set to 0 for a paused presenter and to
            // 8 otherwise. This step runs even while the activity is not resumed.
            if(status.receivingPresenterSessionId.equals("") == false && status.presenters.containsKey(status.receivingPresenterSessionId))
            {
                if(status.wasPresenterPaused != status.presenters.get(status.receivingPresenterSessionId).paused &&
                        gStreamerManagement.mirrorReceivingPipelineState.equals(GStreamerManagement.PipelineState.UNINITIALIZED) == false)
                {
                    if(status.presenters.get(status.receivingPresenterSessionId).paused)
                    {
                        logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "Unset watchdog");
                        gStreamerManagement.nativeSetWatchdogTimeout(GStreamerManagement.SCREEN_RX_PIPELINE, 0);
                    }
                    else
                    {
                        logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "Set watchdog");
                        gStreamerManagement.nativeSetWatchdogTimeout(GStreamerManagement.SCREEN_RX_PIPELINE, 8);
                    }
                }
            }

            if (isResumed == true)
            {
                logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "Activity on screen");

                Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);

                if (currentMainFragment instanceof SessionPlayerFragment == true)//Player is opened
                {
                    logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "Player opened");

                    // The chosen presenter has left the presenters map. Both receive pipelines
                    // stop on a worker thread, and the StatusChangedEvent posted afterwards makes
                    // a later pass pick a new presenter: receivingPresenterSessionId is no longer
                    // a key, so the lowest-position search below runs.
                    if (status.receivingPresenterSessionId.equals("") == false && status.presenters.containsKey(status.receivingPresenterSessionId) == false)
                    {
                        GStreamerManagement.refInstance(gStreamerManagement);
                        (new Thread(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "Presenter and presenter stream no more available, stop receiving mirror pipeline...");
                                    gStreamerManagement.showPresenterMirror_Stop();
                                    gStreamerManagement.listenPresenterMirror_Stop();
                                }
                                catch (Exception ex)
                                {
                                    logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "Presenter and presenter stream no more available, stop receiving mirror pipeline - Exception = " + ex.getMessage());
                                }

                                BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.LOAD_SESSION_PLAYER_PAGE));
                                BusProvider.postOnMainThread(new StatusChangedEvent());

                                GStreamerManagement.unrefInstance(gStreamerManagement);
                            }
                        })
                        ).start();
                    }

                    // Video receiving starts only when its pipeline is idle, this device is not
                    // itself a presenter (its sessionID is not a key), and at least one presenter
                    // exists.
                    if (gStreamerManagement.mirrorReceivingPipelineState.equals(GStreamerManagement.PipelineState.UNINITIALIZED)
                            && status.presenters.containsKey(status.sessionID) == false && status.presenters.size() > 0)
                    {
                        PresenterInfo pi = null;
                        // The presenter already chosen is kept if it is still present. Otherwise
                        // the presenter with the lowest position that is not this device wins. For
                        // example, positions 2 and 0 pick the one at 0; positions of 1000 or more
                        // are never picked.
                        if (status.receivingPresenterSessionId.equals("") == false && status.presenters.containsKey(status.receivingPresenterSessionId))
                        {
                            pi = status.presenters.get(status.receivingPresenterSessionId);
                        }
                        else
                        {
                            int receivingPresenterSessionStreamLowerPosition = 1000;
                            for (PresenterInfo cpi : status.presenters.values())
                            {
                                if (status.isMe(cpi.id) == false && cpi.position < receivingPresenterSessionStreamLowerPosition)
                                {
                                    receivingPresenterSessionStreamLowerPosition = cpi.position;
                                    pi = cpi;
                                }
                            }
                        }

                        // The id is stored whenever the stream is available, even if the presenter
                        // is paused, but the pipeline starts only for a presenter that is not
                        // paused. A later StatusChangedEvent starts it after the presenter
                        // resumes.
                        if (pi != null && pi.streamAvailable == true)
                        {
                            status.receivingPresenterSessionId = pi.id;
                            if (pi.paused == false)
                            {
                                GStreamerManagement.refInstance(gStreamerManagement);
                                (new Thread(new Runnable()
                                {
                                    public void run()
                                    {
                                        // showPresenterMirrorMutex keeps this start from
                                        // overlapping other holders of the lock. The failure
                                        // counter is reset first, and a false return is handed to
                                        // showPresenterMirror_Fail. The player page is reloaded in
                                        // both cases.
                                        gStreamerManagement.showPresenterMirrorMutex.lock();
                                        try
                                        {
                                            logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "Presenter and presenter stream become available - starting receiving presenter stream...");
                                            gStreamerManagement.showPresenterMirrorConsecutiveFailsCounter = 0;
                                            if (gStreamerManagement.showPresenterMirror_Start() == false)
                                            {
                                                logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "Presenter and presenter stream become available - showPresenterMirror_Start returned false! showPresenterMirror_Fail...");
                                                gStreamerManagement.showPresenterMirror_Fail();
                                                logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "Presenter and presenter stream become available - showPresenterMirror_Start returned false! showPresenterMirror_Fail done!");
                                            }
                                            logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "Presenter and presenter stream become available - receiving presenter stream OK!");
                                            BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.LOAD_SESSION_PLAYER_PAGE));
                                        }
                                        catch (Exception ex)
                                        {
                                            logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "Presenter and presenter stream become available - Exception = " + ex.getMessage());
                                        }
                                        finally
                                        {
                                            gStreamerManagement.showPresenterMirrorMutex.unlock();
                                        }

                                        GStreamerManagement.unrefInstance(gStreamerManagement);
                                    }
                                })
                                ).start();
                            }
                        }
                    }

                    // Audio follows the same idle and no-self checks, but only for the presenter
                    // already chosen. Because the video block above set
                    // receivingPresenterSessionId earlier in this same main-thread pass, audio can
                    // start for a newly chosen presenter in the same event.
                    if ( gStreamerManagement.audioMirrorReceivingPipelineState.equals(GStreamerManagement.PipelineState.UNINITIALIZED)
                            && status.presenters.containsKey(status.sessionID) == false && status.presenters.size() > 0 )
                    {
                        if (status.receivingPresenterSessionId.equals("") == false && status.presenters.containsKey(status.receivingPresenterSessionId) == true
                            && status.presenters.get(status.receivingPresenterSessionId).audioStreamAvailable == true
                            )
                        {
                            GStreamerManagement.refInstance(gStreamerManagement);
                            (new Thread(new Runnable()
                            {
                                public void run()
                                {
                                    gStreamerManagement.listenPresenterMirrorMutex.lock();
                                    try
                                    {
                                        logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "Presenter audio stream become available - starting receiving presenter audio stream...");
                                        gStreamerManagement.listenPresenterMirrorConsecutiveFailsCounter = 0;
                                        if (gStreamerManagement.listenPresenterMirror_Start() == false)
                                        {
                                            logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "Presenter audio stream become available - listenPresenterMirror_Start returned false! listenPresenterMirror_Fail...");
                                            gStreamerManagement.listenPresenterMirror_Fail();
                                            logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "Presenter audio stream become available - listenPresenterMirror_Start returned false! listenPresenterMirror_Fail done!");
                                        }
                                        logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "Presenter audio stream become available - receiving audio presenter stream OK!");
                                        BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.LOAD_SESSION_PLAYER_PAGE));
                                    }
                                    catch (Exception ex)
                                    {
                                        logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "Presenter audio stream become available - Exception = " + ex.getMessage());
                                    }
                                    finally
                                    {
                                        gStreamerManagement.listenPresenterMirrorMutex.unlock();
                                    }

                                    GStreamerManagement.unrefInstance(gStreamerManagement);
                                }
                            })
                            ).start();
                        }
                    }

                    // A running audio pipeline stops when no presenter is chosen, when the chosen
                    // one has left, or when it no longer offers audio.
                    if(gStreamerManagement.audioMirrorReceivingPipelineState.equals(GStreamerManagement.PipelineState.UNINITIALIZED) == false)
                    {
                        if (status.receivingPresenterSessionId.isEmpty() == true)
                        {
                            gStreamerManagement.listenPresenterMirror_Stop();
                        }
                        else
                        {
                            if (status.presenters.containsKey(status.receivingPresenterSessionId) == false)
                            {
                                gStreamerManagement.listenPresenterMirror_Stop();
                            }
                            else if (status.presenters.get(status.receivingPresenterSessionId).audioStreamAvailable == false) {
                                gStreamerManagement.listenPresenterMirror_Stop();
                            }

                        }
                    }

                    // The welcome page replaces the player only when a welcome URL is set and
                    // nobody is presenting. When the URL is empty, the player branch below runs.
                    if (status.welcomeScreenUrl.equals("") == false && status.presenters.size() == 0)
                    {
                        logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "amIConnected, show welcome screen");
                        isRemotePlayerStarted = showWelcomePage();
                    }

                    if (isRemotePlayerStarted == false)
                    {
                        showSessionPlayerPage();
                    }
                }
                else//Player is NOT opened
                {
                    if(status.amIConnected == true)
                    {
                        logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "Player NOT opened, connected!");

                        // disconnect() sets disconnectedPhase, so status events that arrive during
                        // a disconnect do not reopen the player.
                        if(networkCommunication.disconnectedPhase == false)
                        {
                            if (status.welcomeScreenUrl.equals("") == false && status.presenters.size() == 0)
                            {
                                logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "amIConnected, show welcome screen");
                                isRemotePlayerStarted = showWelcomePage();
                            }

                            if (isRemotePlayerStarted == false)
                            {
                                logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "amIConnected, open player...");
                                showSessionPlayerPage();

                                // After the player is loaded, another StatusChangedEvent is posted
                                // so that a later pass takes the player branch above and starts
                                // the receive pipelines.
                                BusProvider.postOnMainThread(new StatusChangedEvent());
                            }
                        }
                        else
                        {
                            logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "amIConnected, don't open player because disconnecting...");
                        }
                    }
                    else
                    {
                        logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "Player NOT opened, not connected");

                        // While the loading page is shown, the room list appears only through
                        // LOAD_START_PAGE. From other pages it appears only after the first
                        // discovery has finished.
                        if (currentMainFragment instanceof LoadingFragment == false && networkCommunication.isFirstDiscoveryDone == true)
                        {
                            showHubSelectionPage();
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "Exception = " + ex.getMessage());
        }
    }

    @Subscribe
    public void onUserInterfaceEvent(UserInterfaceEvent uiEvent)
    {
        switch (uiEvent.userInterfaceEventType)
        {
            case LOAD_START_PAGE:
                logger.info(TAG + " - " + "onUserInterfaceEvent" + " - " + "LOAD_START_PAGE - " + "Discovery cycle finished - load/reload hub selection page");
                showHubSelectionPage();
                break;
            case LOAD_PASSCODE_PAGE:
                logger.info(TAG + " - " + "onUserInterfaceEvent" + " - " + "LOAD_PASSCODE_PAGE - " + "load/reload pass code page");
                showInsertPassCodePage();
                break;
            case SHOW_TOAST_MESSAGE:
                Toast.makeText(MainActivity.this, uiEvent.message, Toast.LENGTH_SHORT).show();
                break;
            // The pass code page counts as shown when it is the current body fragment. If it is
            // shown, or this is the first attempt after a room tap, the channel is marked as
            // closed for a wrong pass code and the first-attempt flag is cleared. The WAMP client
            // is closed in every case, and the pass code page is opened if it is not already
            // showing.
            case WRONG_PASSCODE:
                boolean isPassCodePageLoaded = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body) instanceof InsertPassCodeFragment;
                if(isPassCodePageLoaded || status.isFirstConnectionAttempt == true)
                {
                    networkCommunication.isChannelClosedForWrongPassCode = true;

                    status.isFirstConnectionAttempt = false;
                }
                status.wampClient.close();
                if(isPassCodePageLoaded == false)
                {
                    showInsertPassCodePage();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passes the clicked view to insertPassCodeFragment, which works out which key was pressed.
     */
    public void virtualKeyboardClick(View v)
    {
        insertPassCodeFragment.virtualKeyboardClick(v);
    }

    /**
     * The body is made INVISIBLE, so it keeps its layout space behind the settings container. The
     * settings fragment is added only if that container does not already hold one.
     */
    public void showSettings()
    {
        findViewById(R.id.fragment_container_body).setVisibility(View.INVISIBLE);

        if(!(getFragmentManager().findFragmentById(R.id.fragment_container_settings) instanceof SettingsFragment))
        {
            settingsFragment = new SettingsFragment();
            getFragmentManager().beginTransaction().replace(R.id.fragment_container_settings, settingsFragment).commit();
        }
    }

    public void onThreeDotsClick(View v)
    {
        showSettings();
    }

    /**
     * Restores the body and removes the settings fragment. Clearing the field is what makes
     * isSettingsShown, and therefore the back handler, treat settings as closed.
     */
    public void hideSettings()
    {
        findViewById(R.id.fragment_container_body).setVisibility(View.VISIBLE);

        if (settingsFragment != null) {
            getFragmentManager().beginTransaction().remove(settingsFragment).commit();
            settingsFragment = null;
        }
    }

    public boolean isSettingsShown() {
        return settingsFragment != null;
    }

    /**
     * Stops ScreenShareService, blocks the player from reopening, shows the loading page, stops
     * receiving, closes subscriptions and asks the hub to end the session. If amIConnected is
     * still true at this point, showLoadingPage only logs and does not start discovery.
     */
    private void disconnect()
    {
        logger.info(TAG + " - " + "disconnect" + " - " + "procedure");
        stopService(new Intent(this, ScreenShareService.class));

        networkCommunication.disconnectedPhase = true;

        showLoadingPage();

        try
        {
            gStreamerManagement.showPresenterMirror_Stop();
            gStreamerManagement.listenPresenterMirror_Stop();

            networkCommunication.closeSubscriptions();
            // Mirrors onDestroy: the WAMP client is closed only after a successful reply, and a
            // failure is only logged.
            status.wampClient.call("si.ralvelix.message.client_disconnect").observeOn(status.applicationScheduler)
                    .subscribe(new Action1<Reply>()
                                {
                                    @Override
                                    public void call(Reply aVoid)
                                    {
                                        logger.info(TAG + " - " + "disconnect" + " - " + "DISCONNECT - clientDisconnect CALLED!");

                                        try
                                        {
                                            status.wampClient.close();
                                        }
                                        catch (Exception exc)
                                        {
                                        }
                                    }
                                },
                            new Action1<Throwable>()
                                {
                                    @Override
                                    public void call(Throwable throwable)
                                    {
                                        logger.warn(TAG + " - " + "disconnect" + " - " + "DISCONNECT - call of clientDisconnect failed: " + throwable.getMessage());
                                    }
                                }
                            );
        }
        catch (Exception ex)
        {
            logger.info(TAG + " - " + "disconnect" + " - " + "DISCONNECT - Exception = " + ex.getMessage());
        }
    }

    /**
     * The pass code page's close control: back to the loading page, which the next discovery cycle
     * replaces with the room list.
     */
    public void closeViewOnClick(View v)
    {
        // The fragment handles its own close first, then the body returns to the loading page.
        insertPassCodeFragment.closeViewOnClick(v);
        showLoadingPage();
    }

    /**
     * A tap on a room's name joins the room whose key the name carries as its tag; the empty
     * list's entry carries none.
     */
    public void onRoomClick(View v)
    {
        if (v.getTag() != null)
        {
            // Marks the first attempt, so a WRONG_PASSCODE that follows the tap is treated as
            // needing the pass code page.
            status.isFirstConnectionAttempt = true;
            networkCommunication.clientConnectClick((String) v.getTag());
        }
    }

    /**
     * A tap on a room's star stars or unstars the room of its row.
     */
    public void onStarClick(View v)
    {
        // The star's parent is the row, and the room key is the tag on that row's roomName view.
        Object roomKey = ((View) v.getParent()).findViewById(R.id.roomName).getTag();
        if (roomKey == null)
        {
            return;
        }
        status.starredRoomsMutex.lock();
        try
        {
            // Toggles the star. remove returns the old value, and null means the room was not
            // starred, so it is added with the current time. A starred room is removed instead.
            if (status.starredRooms.remove(roomKey) == null)
            {
                status.starredRooms.put((String) roomKey, Calendar.getInstance().getTime());
            }
        }
        finally
        {
            status.starredRoomsMutex.unlock();
        }
        // Redraws the list so the changed star shows at once.
        selectRoomFragment.updateFragmentUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a granted consent starts sharing: ScreenShareService receives the START action, the
        // consent data, the screen density and the presentation parameters. A refusal does
        // nothing.
        if (requestCode == SCREEN_CAPTURE_REQUEST && resultCode == RESULT_OK)
        {
            Intent intent = new Intent(this, ScreenShareService.class);
            intent.setAction(ScreenShareService.SCREENSHARE_ACTION_START);
            intent.putExtra(ScreenShareService.SCREENSHARE_EXTRA_DATA, data);
            intent.putExtra(ScreenShareService.SCREENSHARE_EXTRA_DENSITY, getResources().getDisplayMetrics().densityDpi);
            intent.putExtra(ScreenShareService.SCREENSHARE_EXTRA_PARAMETERS, status.getScreenTxPresentationParameters());
            startService(intent);
        }
    }

    /**
     * The player's three dots open the presentation menu of ScreenShareService.
     */
    public void onMenuClick(View v)
    {
        // Posted to the bus, where ScreenShareService handles OPEN.
        BusProvider.postOnMainThread(new MenuEvent(MenuEvent.MenuEventType.OPEN));
    }

    /**
     * The hub has made ready the pipeline of a stream that this device sends: the screen
     * (SCREENIN) or the camera (VIDEOIN). The native pipeline is started off the main thread.
     */
    @Subscribe
    public void onPipelineReadyEvent(final PipelineReadyEvent event)
    {
        // Each event gets its own thread, so starting the native pipeline does not block the main
        // thread. Service types other than SCREENIN and VIDEOIN are ignored.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (Settings.ServiceType.SCREENIN.equals(event.serviceType))
                {
                    gStreamerManagement.sendPresenterMirror_Start(status.getScreenTxPresentationParameters());
                }
                else if (Settings.ServiceType.VIDEOIN.equals(event.serviceType))
                {
                    gStreamerManagement.sendVideo_Start();
                }
            }
        }).start();
    }

    @Subscribe
    public void onDiscoveryEvent(DiscoveryEvent event)
    {
        // Every discovery event redraws the room list, whichever page is currently shown.
        selectRoomFragment.updateFragmentUI();
    }

    @Subscribe
    public void onUserInteractionEvent(UserInteractionEvent uiEvent)
    {
        logger.info(TAG + " - " + "onUserInteractionEvent" + " - " + uiEvent.userInteractionEventType);

        switch (uiEvent.userInteractionEventType)
        {
            case DISCONNECT:
                disconnect();
                break;
            case SHOW_SETTINGS:
                showSettings();
                break;
            case PRESENTATION_ACQUIRE:
            // Both presentation kinds share this path. Only status.presentationType records which
            // one was requested, for use once consent arrives.
            case PRESENTATION_ADD:
                // The screen is captured only with the user's consent, asked here; the answer
                // reaches onActivityResult.
                status.presentationType = uiEvent.userInteractionEventType == UserInteractionEvent.UserInteractionEventType.PRESENTATION_ACQUIRE
                        ? GStreamerManagement.PresentationType.ACQUIRE : GStreamerManagement.PresentationType.ADD;
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST);
                break;
            case PRESENTATION_PAUSE:
                // true pauses and false resumes the presentation through the same call.
                gStreamerManagement.presenterPauseResume(true);
                break;
            case PRESENTATION_RESUME:
                gStreamerManagement.presenterPauseResume(false);
                break;
            case PRESENTATION_RELEASE:
                gStreamerManagement.presenterRelease();
                break;
            case PRESENTATION_LOCK:
            // Lock and unlock both call presenterLock; the event type is not passed to it.
            case PRESENTATION_UNLOCK:
                networkCommunication.presenterLock();
                break;
            case FOCUS_REQUEST:
                networkCommunication.focusRequest();
                break;
            case OPEN_ACTIVITY:
                // REORDER_TO_FRONT brings the existing MainActivity to the front instead of
                // stacking a new instance.
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                break;
            default:
                break;
        }
    }
}

/*
 * Runs the TV front end: it sets up the shared Status, NetworkCommunication and
 * GStreamerManagement singletons, loads saved preferences into Status, and swaps fragments in one
 * body container between the loading, room selection, pass code, welcome screen and session player
 * pages. Most control arrives as Otto bus events. StatusChangedEvent decides which page to show
 * and starts or stops the presenter receive pipelines on worker threads, while UserInterfaceEvent
 * and UserInteractionEvent drive page loads and disconnects. The lifecycle methods keep isResumed
 * and networkCommunication.isExitRequired in step, and onPause starts a thread that disconnects
 * after about 120 seconds in the background. The room map is guarded by mutexes held on
 * NetworkCommunication, and GStreamerManagement is ref-counted around every worker thread that
 * uses it.
 */
package si.ralvelix.hhone;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.WorkManager;

import com.squareup.otto.Subscribe;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Action1;

import si.ralvelix.hhone.events.BusProvider;
import si.ralvelix.hhone.events.PhoneStatusEvent;
import si.ralvelix.hhone.events.StatusChangedEvent;
import si.ralvelix.hhone.events.UserInteractionEvent;
import si.ralvelix.hhone.events.UserInterfaceEvent;
import si.ralvelix.hhone.fragments.InsertPassCodeFragment;
import si.ralvelix.hhone.fragments.LoadingFragment;
import si.ralvelix.hhone.fragments.RoomWelcomeScreenFragment;
import si.ralvelix.hhone.fragments.SessionPlayerFragment;
import si.ralvelix.hhone.fragments.SettingsFragment;
import si.ralvelix.hhone.fragments.TVSelectRoomFragment;
import si.ralvelix.hhone.singleton.GStreamerManagement;
import si.ralvelix.hhone.singleton.NetworkCommunication;
import si.ralvelix.hhone.singleton.Status;
import si.ralvelix.hhone.utils.AutoStartManagement.LockScreenWorker;
import si.ralvelix.hhone.utils.GstreamerHwVideoCodecs;
import si.ralvelix.hhone.utils.LogUtilsKt;
import si.ralvelix.hhone.utils.PresenterInfo;
import si.ralvelix.hhone.utils.RoomInfo;
import si.ralvelix.hhone.utils.Settings;
import si.ralvelix.hhone.utils.Utils;

import ws.wamp.jawampa.Reply;

/**
 * Activity whose four main page fragments are created once in onCreate and reused by every
 * transaction, so their fields (such as filterQuery) persist between visits; only the settings and
 * welcome screen fragments are created on demand.
 */
public class TvActivity extends AppCompatActivity
{
    /**
     * Volatile because worker threads started from onPause, onStatusChangedEvent and filterRoom
     * read these references alongside the main thread.
     */
    private volatile Status status;
    private volatile GStreamerManagement gStreamerManagement;
    private volatile NetworkCommunication networkCommunication;

    /**
     * Each instance is built once in onCreate; the show methods compare the container's current
     * fragment by type and then add or remove these same objects.
     */
    private LoadingFragment loadingFragment;
    private InsertPassCodeFragment insertPassCodeFragment;
    private TVSelectRoomFragment selectRoomFragment;
    private SessionPlayerFragment sessionPlayerFragment;
    /**
     * Non-null exactly while settings are on screen: showSettings assigns it and hideSettings
     * clears it, and isSettingsShown and the back handler rely on that.
     */
    private SettingsFragment settingsFragment;

    /**
     * Set true in onResume and false in onPause; the background disconnect thread polls it every
     * 500 ms, and volatile makes the main thread's writes visible to that poll.
     */
    private volatile boolean isResumed;
    /**
     * Set true in onCreate and cleared on the first call to enterThePrivateRoomAutomatically, so
     * automatic entry is tried at most once per activity instance.
     */
    private boolean firstTryEnteringThePrivateRoom;
    public static final String TAG = "TvActivity";
    /**
     * Static and assigned in onCreate, so it is usable only after that assignment has run.
     */
    public static Logger logger;

    /**
     * Moves to the loading page and, unless already connected, makes sure hub discovery is
     * running. Clearing amIConnecting here is what lets showHubSelectionPage proceed later, since
     * that method refuses to run while a connection is in progress.
     */
    private void showLoadingPage()
    {
        logger.debug(TAG + " - " + "showLoadingPage" + " - " + "begin");
        status.amIConnecting = false;

        Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // When the player is current it is removed in the same transaction that installs the
        // loading page, so both changes take effect together.
        if(currentMainFragment instanceof SessionPlayerFragment)
        {
            ft.remove(sessionPlayerFragment);
        }

        // The replace is skipped when loading is already shown, so calling this method repeatedly
        // never re-adds the same instance; the commit may then carry no operations.
        if (!(currentMainFragment instanceof LoadingFragment)) {
            ft.replace(R.id.fragment_container_body, loadingFragment);
        }
        // commitAllowingStateLoss is used because this runs from onResume and bus handlers that
        // may fire after state has been saved, where a plain commit would throw.
        ft.commitAllowingStateLoss();

        // Holding discoveryMutex makes the isDiscoveryRunning check and the start of discovery one
        // step, so two callers cannot both start multiHubDiscovery.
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
     * Shows or refreshes the room list, but only while the activity is resumed and no pass code,
     * player, connection or connection attempt is active. The swap or refresh runs under
     * currentToBeShownRoomsMutex so the fragment reads the room map while discovery threads cannot
     * change it.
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
            networkCommunication.currentToBeShownRoomsMutex.lock();
            try
            {
                if ((currentMainFragment instanceof TVSelectRoomFragment) == false)
                {
                    // The search filter is cleared only when the list is freshly installed; the
                    // refresh branch keeps whatever query the user entered through onSearchClick.
                    selectRoomFragment.filterQuery = "";
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_container_body, selectRoomFragment);
                    ft.commitAllowingStateLoss();

                    // Called only on the branch that actually swaps the room list in, not on plain
                    // refreshes.
                    loadingFragment.setAlreadyLoaded();
                } else {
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
     * Idempotent: when the pass code page is already current, the transaction is committed empty,
     * which is how onResume and WRONG_PASSCODE can call it freely.
     */
    private void showInsertPassCodePage()
    {
        Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (!(currentMainFragment instanceof InsertPassCodeFragment)) {
            ft.replace(R.id.fragment_container_body, insertPassCodeFragment);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Installs the session player, first removing the pass code or room list page if either is
     * current; when the player is already shown it only calls updateFragmentUI. Unlike the other
     * page helpers it uses plain commit, which throws IllegalStateException if called after the
     * activity's state has been saved.
     */
    public void showSessionPlayerPage()
    {
        Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (currentMainFragment instanceof InsertPassCodeFragment) {
            ft.remove(insertPassCodeFragment);
        }
        if (currentMainFragment instanceof TVSelectRoomFragment) {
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
     * Returns false without touching the UI when welcomeScreenUrl is empty, which makes
     * onStatusChangedEvent fall back to the player; it returns true both when it installs the
     * welcome page and when that page is already shown.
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
            // Room name, full-length pass code and realm are each turned from null into an empty
            // string before being passed to the fragment factory.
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
            // Unlike the cached page fragments, a new welcome fragment is created on every swap,
            // carrying the URL, hub IP, room name, pass code and realm.
            fragmentManager.beginTransaction().replace(R.id.fragment_container_body, RoomWelcomeScreenFragment.newInstance(welcomeScreenURL, status.hubIP, roomNameT, passCodeT, roomRealmT)).commit();
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Back key order: an open settings panel is closed first; otherwise, when connected or on
        // the pass code page, a DISCONNECT event is posted, which onUserInteractionEvent turns
        // into disconnect(); only when neither applies does the activity finish.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed()
            {
                logger.error(TAG + " - " + "onBackPressed");

                Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);

                if (isSettingsShown()) {
                    hideSettings();
                } else if (status.amIConnected || currentMainFragment instanceof InsertPassCodeFragment) {
                    logger.info(TAG + " - " + "onBackPressed" + " - " + "User is connected or pass code view shown, disconnect...");
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.DISCONNECT));
                } else {
                    logger.info(TAG + " - " + "onBackPressed" + " - " + "User is not connected, leave home page, close app..");
                    finish();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // Enqueues the periodic LockScreenWorker job with CANCEL_AND_REENQUEUE, so each onCreate
        // replaces any earlier schedule under the same unique name.
        runJobScheduler();

        getExternalFilesDir(null);
        // The logger is obtained after the back callback and work scheduling, neither of which
        // logs during onCreate itself.
        logger = LoggerFactory.getLogger(TAG);

        logger.info(TAG + " - " + "onCreate" + " - " + "Version = " + Settings.VersionString);
        logger.info(TAG + " - " + "onCreate" + " - " + "Build version: CODENAME = " + Build.VERSION.CODENAME + "; INCREMENTAL = " + Build.VERSION.INCREMENTAL + "; RELEASE = " + Build.VERSION.RELEASE);
        logger.info(TAG + " - " + "onCreate" + " - " + "MANUFACTURER = " + Build.MANUFACTURER + "; MODEL = " + Build.MODEL);


        // Process-wide handler: it logs the message and stack as a single line, starts the app's
        // leanback launch activity as a new task, and then exits the process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                // String.valueOf turns a null message into the text "null" instead of throwing;
                // each stack frame is then appended after a " --- at " separator.
                StringBuilder sb = new StringBuilder(String.valueOf(e.getMessage()));

                for (StackTraceElement element : e.getStackTrace())
                {
                    sb.append(" --- at ").append(element.toString());
                }

                logger.error("UncaughtException = " + sb);

                // If no leanback launch intent exists, a warning is logged and a null component is
                // passed to makeRestartActivityTask.
                Intent intent = getPackageManager().getLeanbackLaunchIntentForPackage(getPackageName());
                ComponentName componentName = null;
                if (intent != null)
                {
                    componentName = intent.getComponent();
                }
                else
                {
                    logger.warn("TVActivity - onCreate - intent of component name is null");
                }
                Intent restartIntent = Intent.makeRestartActivityTask(componentName);

                startActivity(restartIntent);

                // Exiting here ends the process right after the restart is requested, so the
                // previous default handler never runs.
                System.exit(0);
            }
        });

        //Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Reset for each new activity, so a recreated activity may again try to enter the private
        // room automatically.
        firstTryEnteringThePrivateRoom = true;

        // The Status singleton holds this activity as both context and current activity; worker
        // threads in filterRoom later use status.currentActivity.runOnUiThread to get back to the
        // main thread.
        status = Status.getInstance();
        status.setMaxDeviceNameLength(getResources().getInteger(R.integer.maxDeviceNameLength));
        status.currentContext = this;
        status.currentActivity = this;
        status.isUserInCall = false;

        // Four weights of one font are loaded from assets into Status for use by the fragments.
        this.status.font = Typeface.createFromAsset(this.getAssets(), Settings.fontAssetsPath + Settings.fontNameThin);
        this.status.fontLight = Typeface.createFromAsset(this.getAssets(), Settings.fontAssetsPath + Settings.fontNameLight);
        this.status.fontRegular = Typeface.createFromAsset(this.getAssets(), Settings.fontAssetsPath + Settings.fontNameRegular);
        this.status.fontBold = Typeface.createFromAsset(this.getAssets(), Settings.fontAssetsPath + Settings.fontNameBold);
        // Text size is a fixed fraction of screen height, truncated to int; if FontHeight were
        // 0.05, a 1080-pixel-tall screen would give 54 px.
        status.pxTextSize = (int) (getResources().getDisplayMetrics().heightPixels * Settings.FontHeight);

        status.isFormFactorPhone = false;

        networkCommunication = NetworkCommunication.getInstance();
        // Marks the networking singleton as serving the TV variant, and resets the discovery and
        // WAMP flags so that showLoadingPage at the end of onCreate finds discovery not running
        // and starts it.
        networkCommunication.applicationType = NetworkCommunication.ApplicationType.TV;
        networkCommunication.isDiscoveryRunning = false;
        networkCommunication.isWAMPConnectionRunning = false;
        gStreamerManagement = GStreamerManagement.getInstance(this);

        loadingFragment = new LoadingFragment();
        selectRoomFragment = new TVSelectRoomFragment();
        insertPassCodeFragment = new InsertPassCodeFragment();
        sessionPlayerFragment = new SessionPlayerFragment();

        //Read persistent settings....
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Saved settings are copied into Status. Name and preview in the on-screen display default
        // to true, every other flag defaults to false, the reserved room code defaults to an empty
        // string, and the device name defaults to Build.MODEL.
        status.launchOnBoot = sharedPreferences.getBoolean(Settings.SHARED_PREFERENCES_GENERAL_LAUNCHONBOOT, false);
        status.launchAtWakeUp = sharedPreferences.getBoolean(Settings.SHARED_PREFERENCES_GENERAL_LAUNCHATWAKEUP, false);
        status.isHardwareDecoderDisabledFromUser = sharedPreferences.getBoolean(Settings.SHARED_PREFERENCES_DISABLE_HARDWARE_DECODING, false);
        status.forceHdStxResolution = sharedPreferences.getBoolean(Settings.SHARED_PREFERENCES_FORCE_HD_STX_RESOLUTION, false);
        status.showNameInOsd = sharedPreferences.getBoolean(Settings.SHARED_PREFERENCES_SHOW_NAME_OSD, true);
        status.showPassCodeInOSD = sharedPreferences.getBoolean(Settings.SHARED_PREFERENCES_SHOW_PASSCODE_OSD, false);
        status.autoLockPresentation = sharedPreferences.getBoolean(Settings.SHARED_PREFERENCES_AUTOLOCK_PRESENTATION, false);
        status.showVideoPreview = sharedPreferences.getBoolean(Settings.SHARED_PREFERENCES_PREVIEW, true);

        status.enableReservedRoom = sharedPreferences.getBoolean(Settings.SHARED_PREFERENCES_PRIVATEROOM_ENABLE, false);
        status.reservedRoomCode = sharedPreferences.getString(Settings.SHARED_PREFERENCES_PRIVATEROOM_CODE, "");
        status.privateRoomEnterAtLaunch = sharedPreferences.getBoolean(Settings.SHARED_PREFERENCES_PRIVATEROOM_ENTER, false);
        status.setDeviceName(sharedPreferences.getString(Settings.SHARED_PREFERENCES_DEVICE_NAME, Build.MODEL));

        try
        {
            // Registration subscribes the @Subscribe methods below to the bus; any exception is
            // swallowed, and the activity then simply receives no bus events.
            BusProvider.getInstance().register(this);
        }
        catch (Exception ex)
        {
            //ignore
        }
        logger.info(TAG + " - " + "onCreate" + " - Available AVC Codecs:");
        // Lists available codecs in the log, then chooses H.264 and VP8 encoders and decoders,
        // passing the current Status value as the second argument to each lookup.
        GstreamerHwVideoCodecs.printCodecs();
        status.H264Encoder=GstreamerHwVideoCodecs.getEncoder("video/avc",status.H264Encoder);
        status.H264Decoder=GstreamerHwVideoCodecs.getDecoder("video/avc",status.H264Decoder);
        status.VP8Encoder=GstreamerHwVideoCodecs.getEncoder("video/x-vnd.on2.vp8",status.VP8Encoder);
        status.VP8Decoder=GstreamerHwVideoCodecs.getDecoder("video/x-vnd.on2.vp8",status.VP8Decoder);
        logger.info(TAG + " - " + "onCreate" + " - encoder = "+status.H264Encoder);
        logger.info(TAG + " - " + "onCreate" + " - decoder = "+status.H264Decoder);

        // The layout must be set before showLoadingPage, because every transaction targets
        // R.id.fragment_container_body from this layout.
        setContentView(R.layout.tv_activity_main);
        showLoadingPage();
    }

    /**
     * Marks the activity resumed, which also ends the background disconnect wait started in
     * onPause, and clears isExitRequired. A pass code page is kept, a shown player is refreshed
     * through a StatusChangedEvent, and every other state falls back to the loading page and
     * discovery.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        logger.info(TAG + " - " + "onResume" + " - " + "Splash screen loading displaying...");
        isResumed = true;
        networkCommunication.isExitRequired = false;

        Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);

        if (currentMainFragment instanceof InsertPassCodeFragment)
        {
            logger.info(TAG + " - " + "onResume" + " - " + "pass code view loaded");
            showInsertPassCodePage();
            return;
        }
        else if (currentMainFragment instanceof SessionPlayerFragment)
        {
            logger.info(TAG + " - " + "onResume" + " - " + "session player view loaded");
            // Posting the event rather than updating directly lets onStatusChangedEvent restart
            // the receive pipelines that onPause stopped.
            BusProvider.postOnMainThread(new StatusChangedEvent());
            return;
        }

        logger.info(TAG + " - " + "onResume" + " - " + "showLoadingPage");
        showLoadingPage();
    }

    /**
     * Saves starred rooms, flags exit for networking, marks the activity as not resumed and stops
     * both presenter mirror pipelines. When connected, it starts a thread that disconnects only
     * after the app has stayed in the background long enough.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        logger.info(TAG + " - " + "onPause" + " - " + "procedure");
        Utils.SaveStarredRoomsList();

        networkCommunication.isExitRequired = true;
        isResumed = false;
        networkCommunication.isExitRequired = true;

        gStreamerManagement.showPresenterMirror_Stop();
        gStreamerManagement.listenPresenterMirror_Stop();

        if (status.amIConnected)
        {
            // The reference taken here is released at the end of the thread, keeping the instance
            // alive while the thread uses it.
            GStreamerManagement.refInstance(gStreamerManagement);

            (new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    //Disconnect only if:
                    // user is in background for over 2 minutes; and
                    // user is not in call
                    int tt = 0;
                    logger.info(TAG + " - " + "onPause" + " - " + "starting thread to wait 120 seconds in background before close");

                    // The loop runs 240 half-second steps, about 120 seconds, and stops early once
                    // isResumed turns true. During a call the counter is reset each step, so after
                    // a call ends the full wait starts over; because of the loop increment it
                    // resumes from 1.
                    for (tt = 0; tt < 120 * 2 && !isResumed; tt++)
                    {
                        try
                        {
                            Thread.sleep(500);
                            logger.info(TAG + " - " + "onPause" + " - " + "Step = " + tt);
                        }
                        catch (InterruptedException iex)
                        {
                            //ignore
                        }

                        if (status.isUserInCall)
                        {
                            tt = 0;
                        }
                    }

                    // Disconnects only if still in the background and the sending pipeline is
                    // uninitialized; otherwise it logs the elapsed time as 0.5 * tt, so stopping
                    // at tt = 20 logs 10.0 seconds.
                    if (isResumed == false && gStreamerManagement.mirrorSendingPipelineState.equals(GStreamerManagement.PipelineState.UNINITIALIZED))
                    {
                        logger.info(TAG + " - " + "onPause" + " - " + " waited 120 seconds in background, now disconnect from session...");
                        BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.DISCONNECT));
                    }
                    else
                    {
                        logger.info(TAG + " - " + "onPause" + " - " + " app restored after " + (0.5 * tt) + " seconds, continue activities...");
                    }

                    GStreamerManagement.unrefInstance(gStreamerManagement);
                }
            })).start();
        }
    }

    /**
     * Cancels the LockScreenWorker work by tag whenever the activity stops; within this class the
     * work is enqueued again only from onCreate.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        cancelWorkers();
    }


    /**
     * Unregisters from the bus, flags exit, releases the presenter and both mirror pipelines, and
     * drops a GStreamer reference; then, if a WAMP client exists, it closes subscriptions and asks
     * the hub to disconnect this client.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        logger.info(TAG + " - " + "onDestroy" + " - " + "closing subscription and channel...");

        try
        {
            BusProvider.getInstance().unregister(this);
        }
        catch (Exception ex)
        {
            //ignore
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
            GStreamerManagement.unrefInstance(gStreamerManagement);
        }

        if (status.wampClient != null)
        {
            try
            {
                logger.info(TAG + " - " + "onDestroy" + " - clientDisconnect and close channel");
                networkCommunication.closeSubscriptions();
                // The client_disconnect RPC result is observed on applicationScheduler; the client
                // is closed only after a successful reply, and a failure is only logged, leaving
                // the client open.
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
                                               //ignore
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
     * Moves D-pad focus by hand using each focused view's nextFocus ids, and consumes the key
     * whenever a view has focus, even if the target id resolves to no view. Center opens the
     * presenters menu while in the player and clicks the focused view. Any exception marks the key
     * unhandled, so it falls to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        boolean handled = false;

        try
        {
            logger.debug(String.format("TvActivity - onKeyDown: keyEvent = %s", keyEvent));

            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (getCurrentFocus() != null)
                    {
                        View nextView = findViewById(getCurrentFocus().getNextFocusDownId());
                        if (nextView != null)
                        {
                            nextView.requestFocus();
                        }
                        handled = true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (getCurrentFocus() != null)
                    {
                        View nextView = findViewById(getCurrentFocus().getNextFocusRightId());
                        if (nextView != null)
                        {
                            nextView.requestFocus();
                        }
                        handled = true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    if (getCurrentFocus() != null)
                    {
                        View nextView = findViewById(getCurrentFocus().getNextFocusUpId());
                        if (nextView != null)
                        {
                            nextView.requestFocus();
                        }
                        handled = true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (getCurrentFocus() != null)
                    {
                        View nextView = findViewById(getCurrentFocus().getNextFocusLeftId());
                        if (nextView != null)
                        {
                            nextView.requestFocus();
                        }
                        handled = true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                    {
                        Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);
                        if (currentMainFragment instanceof SessionPlayerFragment == true)
                        {
                            BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.SHOW_PRESENTERS_MENU));
                        }
                    }
                    // Center is consumed only when something has focus; the presenters menu event
                    // is posted either way while the player is shown.
                    if (getCurrentFocus() != null)
                    {
                        getCurrentFocus().performClick();
                        handled = true;
                    }
                    break;
            }
        }
        catch (Exception ex)
        {
            logger.error(String.format("%s - error on onKeyDown", TAG), ex);
            handled = false;
        }

        // When the key was handled here, super is not called at all.
        return handled || super.onKeyDown(keyCode, keyEvent);
    }

    @Subscribe
    public void onPhoneStatusEvent(PhoneStatusEvent event)
    {
        // The in-call flag set here keeps the onPause background thread from counting toward
        // disconnect.
        status.isUserInCall = event.isUserInCall;
    }

    @Subscribe
    public void onUserInteractionEvent(UserInteractionEvent uiEvent)
    {
        logger.error(TAG + " - " + "onUserInteractionEvent" + " - " + uiEvent.userInteractionEventType);

        // Only DISCONNECT is acted on here; every other interaction type is ignored by this
        // activity.
        switch (uiEvent.userInteractionEventType)
        {
            case DISCONNECT:
                logger.info(TAG + " - " + "onUserInteractionEvent" + " - " + "DISCONNECT");
                disconnect();
                break;
            default:
                break;
        }
    }

    /**
     * Central state reaction: it adjusts the receive watchdog, then, only while resumed, either
     * manages the player's video and audio pipelines and chooses between the welcome page and the
     * player, or, with the player closed, opens it when connected or shows the room list when not.
     * Pipeline starts and stops that block run on ref-counted worker threads, and exceptions are
     * only logged.
     */
    @Subscribe
    public void onStatusChangedEvent(StatusChangedEvent scEvent)
    {
        try
        {
            boolean isRemotePlayerStarted = false;

            // The watchdog changes only when the presenter's paused flag differs from
            // wasPresenterPaused and the receive pipeline exists: pausing sets timeout 0, resuming
            // sets 8. wasPresenterPaused is not updated in this method.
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

                    // The presenter being received has left the map, so both pipelines are stopped
                    // off the main thread; the thread then posts a player reload and another
                    // StatusChangedEvent so this method runs again with the stopped state.
                    if (status.receivingPresenterSessionId.equals("") == false && status.presenters.containsKey(status.receivingPresenterSessionId) == false)
                    {
                        //Presenter and presenter stream no more available, stop receiving mirror...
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

                                //updating status...
                                BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.LOAD_SESSION_PLAYER_PAGE));
                                BusProvider.postOnMainThread(new StatusChangedEvent());

                                GStreamerManagement.unrefInstance(gStreamerManagement);
                            }
                        })
                        ).start();
                    }

                    // A new video receive starts only when the pipeline is idle, this device is
                    // not itself a presenter (its sessionID is not a key), and at least one
                    // presenter exists.
                    if (gStreamerManagement.mirrorReceivingPipelineState.equals(GStreamerManagement.PipelineState.UNINITIALIZED)
                            && status.presenters.containsKey(status.sessionID) == false && status.presenters.size() > 0)
                    {
                        //Pick the current presenter, otherwise the other presenter with the lowest position
                        PresenterInfo pi = null;
                        if (status.receivingPresenterSessionId.equals("") == false && status.presenters.containsKey(status.receivingPresenterSessionId))
                        {
                            pi = status.presenters.get(status.receivingPresenterSessionId);
                        }
                        else
                        {
                            // Picks the presenter other than this device with the smallest
                            // position; for example, positions 3 and 1 select 1. The start value
                            // 1000 means a presenter at position 1000 or higher is never picked.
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

                        if (pi != null && pi.streamAvailable == true)
                        {
                            // The receiving id is assigned on the main thread even when the
                            // presenter is paused, but the pipeline starts only when it is not
                            // paused; because the assignment is synchronous, the audio check below
                            // in the same call already sees it.
                            status.receivingPresenterSessionId = pi.id;
                            if (pi.paused == false)
                            {
                                GStreamerManagement.refInstance(gStreamerManagement);
                                (new Thread(new Runnable()
                                {
                                    public void run()
                                    {
                                        // The mutex keeps video start attempts from overlapping;
                                        // the fail counter is reset before each attempt, and a
                                        // false start hands over to showPresenterMirror_Fail
                                        // before the player reload is posted.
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

                    //Receiving audio...
                    if ( gStreamerManagement.audioMirrorReceivingPipelineState.equals(GStreamerManagement.PipelineState.UNINITIALIZED)
                            && status.presenters.containsKey(status.sessionID) == false && status.presenters.size() > 0 )
                    {
                        // Audio follows the presenter chosen for video and starts only when that
                        // presenter reports an audio stream; this block never selects a presenter
                        // itself.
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

                    //Audio is receiving, but stream of receiving audio is missing, stop audio receiving...
                    if(gStreamerManagement.audioMirrorReceivingPipelineState.equals(GStreamerManagement.PipelineState.UNINITIALIZED) == false)
                    {
                        // Running audio is stopped synchronously when no presenter is being
                        // received, the received presenter has left, or its audio stream is gone.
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
                    //END Receiving audio...

                    //Check if presenters exist, if not and if room has a valid welcome screen set, show that instead...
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

                        // disconnectedPhase, set by disconnect(), keeps a late status event from
                        // reopening the player while the session is being torn down.
                        if(networkCommunication.disconnectedPhase == false)
                        {
                            //Check if presenters exist, if not and if room has a valid welcome screen set, show that instead...
                            if (status.welcomeScreenUrl.equals("") == false && status.presenters.size() == 0)
                            {
                                logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "amIConnected, show welcome screen");
                                isRemotePlayerStarted = showWelcomePage();
                            }

                            if (isRemotePlayerStarted == false)
                            {
                                logger.info(TAG + " - " + "onStatusChangedEvent" + " - " + "amIConnected, open player...");
                                showSessionPlayerPage();

                                // After the player is installed, a second event is posted so this
                                // method runs again on the player branch and starts the receive
                                // pipelines.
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

                        // The room list is shown only after the first discovery cycle has finished
                        // and while the loading page is not current.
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

    /**
     * LOAD_START_PAGE first tries the one-time automatic private room entry and shows the room
     * list only if that did not start a connection. WRONG_PASSCODE closes the WAMP client and
     * makes sure the pass code page is shown.
     */
    @Subscribe
    public void onUserInterfaceEvent(UserInterfaceEvent uiEvent)
    {
        switch (uiEvent.userInterfaceEventType)
        {
            case LOAD_START_PAGE:
                logger.info(TAG + " - " + "onUserInterfaceEvent" + " - " + "LOAD_START_PAGE - " + "Discovery cycle finished - load/reload hub selection page");
                if (enterThePrivateRoomAutomatically() == false)
                {
                    showHubSelectionPage();
                }
                break;
            case LOAD_PASSCODE_PAGE:
                logger.info(TAG + " - " + "onUserInterfaceEvent" + " - " + "LOAD_PASSCODE_PAGE - " + "load/reload pass code page");
                showInsertPassCodePage();
                break;
            case SHOW_TOAST_MESSAGE:
                Toast.makeText(TvActivity.this, uiEvent.message, Toast.LENGTH_SHORT).show();
                break;
            case WRONG_PASSCODE:
                boolean isPassCodePageLoaded = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body) instanceof InsertPassCodeFragment;
                // The wrong pass code flag is set when the user was already on the pass code page
                // or on the first connection attempt, and the first attempt flag is cleared, so
                // later wrong codes from outside the page do not set the flag.
                if(isPassCodePageLoaded || status.isFirstConnectionAttempt == true)
                {
                    //If passcode page is loaded and wrong pass code is insert, set channel closed because wrong pass code
                    //If first connection if wrong password, close channel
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
                //ignore
                break;
        }
    }

    /**
     * Forwards a key view to the pass code fragment; the public signature taking a View fits a
     * layout onClick attribute.
     */
    public void virtualKeyboardClick(View v)
    {
        insertPassCodeFragment.virtualKeyboardClick(v);
    }

    /**
     * The body is made INVISIBLE, so it keeps its layout space, while settings are shown in their
     * own container through the framework FragmentManager rather than the support one, which means
     * SettingsFragment is a framework fragment; hideSettings uses the same manager.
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
     * On its first call only, if entering at launch is enabled and the reserved code is 8
     * characters, it scans the shown rooms under their mutex for a room whose privateRoomCode
     * matches and connects with that entry's key. It returns true only when it started a
     * connection; the first-try flag is cleared even when nothing matches.
     */
    public boolean enterThePrivateRoomAutomatically()
    {
        if (firstTryEnteringThePrivateRoom)
        {
            firstTryEnteringThePrivateRoom = false;
            String selectedRoomPasscode = null;

            if (status.privateRoomEnterAtLaunch && status.reservedRoomCode.length() == 8)
            {
                networkCommunication.currentToBeShownRoomsMutex.lock();
                try
                {
                    for (Map.Entry<String, RoomInfo> entry : networkCommunication.currentToBeShownRooms.entrySet())
                    {
                        if (entry.getValue().privateRoomCode.equals(status.reservedRoomCode))
                        {
                            selectedRoomPasscode = entry.getKey();
                            break;
                        }
                    }
                }
                finally
                {
                    networkCommunication.currentToBeShownRoomsMutex.unlock();
                }

                if (selectedRoomPasscode != null)
                {
                    logger.info(LogUtilsKt.buildLog("TvActivity - " + "enterThePrivateRoomAutomatically", "entering the private room"));
                    networkCommunication.clientConnectClick(selectedRoomPasscode);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes the body visible again and removes the settings fragment if one exists, so calling it
     * with no settings shown only changes visibility.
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
     * Marks the disconnecting phase before anything else so status events do not reopen the
     * player, shows the loading page, stops both mirror pipelines, closes subscriptions, and sends
     * the client_disconnect RPC; the client is closed only on a successful reply. Any exception,
     * including a missing client, is only logged.
     */
    private void disconnect()
    {
        logger.info(TAG + " - " + "disconnect" + " - " + "procedure");

        networkCommunication.disconnectedPhase = true;

        // While still flagged as connected, showLoadingPage only logs and does not start
        // discovery.
        showLoadingPage();

        try
        {
            gStreamerManagement.showPresenterMirror_Stop();
            gStreamerManagement.listenPresenterMirror_Stop();

            networkCommunication.closeSubscriptions();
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
                                            //ignore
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
     * Unique periodic work keyed by LockScreenWorker.TAG; the same tag is used by cancelWorkers,
     * which onStop calls.
     */
    private void runJobScheduler()
    {
        WorkManager wm = WorkManager.getInstance(getApplicationContext());
        wm.enqueueUniquePeriodicWork(LockScreenWorker.TAG, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, LockScreenWorker.periodicWorkRequest());
    }

    private void cancelWorkers()
    {
        WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag(LockScreenWorker.TAG);
    }

    //Search UI
    public void onSearchClick(View bu)
    {
        // Opens a dialog whose text box is prefilled with the current room filter and whose hint
        // is the search label with colons removed; confirming stores the text as the fragment's
        // filterQuery and runs filterRoom, and cancelling leaves both as they were.
        try
        {
            logger.error("TvActivity - onSearchClick - procedure");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.MOBILE_SEARCH_TEXT);

            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setHint(getResources().getString(R.string.MOBILE_SEARCH_SEARCH).replace(":", ""));
            input.setText(selectRoomFragment.filterQuery);

            final FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            // Margins are raw pixels, 40 on each side, not scaled by screen density.
            param.setMargins(40, 0, 40, 0);
            input.setLayoutParams(param);

            builder.setView(input);

            builder.setPositiveButton(R.string.MOBILE_SEARCH_SEARCH, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    logger.error("TvActivity - onSearchClick - text = " + input.getText().toString());
                    selectRoomFragment.filterQuery = input.getText().toString();
                    filterRoom(selectRoomFragment.filterQuery);
                }
            });
            builder.setNegativeButton(R.string.MOBILE_SEARCH_CANCEL, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });

            builder.show();
            input.setLayoutParams(param);
        }
        catch (Exception ex)
        {
            logger.error("TvActivity - onSearchClick - exception = " + ex.toString());
        }
    }

    /**
     * Both branches finish on a worker thread that records the query as selectRoomFilter and, when
     * the room map ends up empty, a search error, all under the rooms mutex; then it moves the
     * phase to POST_SEARCH and refreshes the list on the UI thread via status.currentActivity. The
     * error is only ever set, never cleared, in this method.
     */
    void filterRoom(final String query)
    {
        try
        {
            // Any query containing a dot, including a room name with a dot, is treated as a host
            // or IP and resolved on the worker thread. A name that cannot be resolved is reported
            // as an invalid IP, and the list and the filter stay as they were.
            if(query.contains(".") == true)
            {
                // SEARCHING is set on the calling thread before the lookup starts, so a refresh
                // during the lookup sees the search as in progress.
                status.discoverByIPPhase = Settings.DiscoverByIPPhase.SEARCHING;
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // InetAddress.getByName blocks for name resolution, which is why it
                            // runs off the main thread; with a dotted name such as conf.room it
                            // goes to DNS.
                            networkCommunication.discoverByIP(InetAddress.getByName(query));

                            networkCommunication.currentToBeShownRoomsMutex.lock();
                            try
                            {
                                status.selectRoomFilter = query;
                                if(networkCommunication.currentToBeShownRooms.size() == 0)
                                {
                                    status.roomSearchError = R.string.MOBILE_TEXT_NOHUB;
                                }
                            }
                            finally
                            {
                                networkCommunication.currentToBeShownRoomsMutex.unlock();
                            }
                        }
                        catch (UnknownHostException e)
                        {
                            // An unresolvable name skips the mutex block, so selectRoomFilter
                            // keeps its previous value while the error is set.
                            status.roomSearchError = R.string.MOBILE_TEXT_INVALIDIP;
                        }

                        status.currentActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                status.discoverByIPPhase = Settings.DiscoverByIPPhase.POST_SEARCH;
                                selectRoomFragment.updateFragmentUI();
                            }
                        });
                    }
                }).start();
            }
            else
            {
                // Unlike the dotted branch, the list is refreshed once immediately and again after
                // filtering finishes on the worker thread.
                selectRoomFragment.updateFragmentUI();
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        networkCommunication.filterAlreadyDiscoveredRooms(query);

                        networkCommunication.currentToBeShownRoomsMutex.lock();
                        try
                        {
                            status.selectRoomFilter = query;
                            if(networkCommunication.currentToBeShownRooms.size() == 0)
                            {
                                status.roomSearchError = R.string.MOBILE_TEXT_NOROOMS;
                            }
                        }
                        finally
                        {
                            networkCommunication.currentToBeShownRoomsMutex.unlock();
                        }

                        status.currentActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                status.discoverByIPPhase = Settings.DiscoverByIPPhase.POST_SEARCH;
                                selectRoomFragment.updateFragmentUI();
                            }
                        });
                    }
                }).start();
            }
        }
        catch(Exception ex)
        {
            // Reached only from the synchronous part, for example a null query failing at
            // contains; the fragment is refreshed first in SEARCHING with the invalid IP error,
            // and a thread then posts the POST_SEARCH phase back to the UI thread so it sees both
            // phases in order.
            status.roomSearchError = R.string.MOBILE_TEXT_INVALIDIP;
            status.discoverByIPPhase = Settings.DiscoverByIPPhase.SEARCHING;
            selectRoomFragment.updateFragmentUI();

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    status.currentActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            status.discoverByIPPhase = Settings.DiscoverByIPPhase.POST_SEARCH;
                            selectRoomFragment.updateFragmentUI();
                        }
                    });
                }
            }).start();
        }
    }
}

/*
 * Runs four native GStreamer pipelines from Java: camera video out, this device's screen out while
 * presenting, and a presenter's screen video and audio in. A start asks the hub over WAMP for a
 * pipeline description, adds local elements and launches it with nativeInitPipeline. The native
 * side reports back through the fromNative* methods, which route by pipeline index to the matching
 * _Fail or _Done handler. Each pipeline has its own PipelineState, start Timer, ReentrantLock and
 * consecutive-fail counter. Most _Fail handlers stop the pipeline and retry after one second until
 * the counter passes Settings.MAX_CONSECUTIVE_FAILS_ALLOWED, and session data is shared through
 * the Status singleton.
 */
package si.ralvelix.hhone.singleton;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Surface;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.freedesktop.gstreamer.GStreamer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Action1;

import si.ralvelix.hhone.concurrent.CyclicTaskExecutor;
import si.ralvelix.hhone.events.BusProvider;
import si.ralvelix.hhone.events.FirstFrameOnPipelineEvent;
import si.ralvelix.hhone.events.FrameReadyEvent;
import si.ralvelix.hhone.events.PresenterAcquiredEvent;
import si.ralvelix.hhone.events.StatusChangedEvent;
import si.ralvelix.hhone.events.UserInteractionEvent;
import si.ralvelix.hhone.events.UserInterfaceEvent;
import si.ralvelix.hhone.utils.MulticamRotationManager;
import si.ralvelix.hhone.utils.OnScreenDisplayData;
import si.ralvelix.hhone.utils.PresenterInfo;
import si.ralvelix.hhone.utils.Settings;
import si.ralvelix.hhone.utils.TransmissionParameters;

import ws.wamp.jawampa.Reply;

/**
 * Used as one reference-counted instance: getInstance and refInstance add references, and
 * unrefInstance drops them and calls nativeFinalize when the count reaches zero. The
 * _Start_Request, _Start and _Stop methods block their calling thread while they wait for WAMP
 * replies. The presenter methods and the _Fail handlers do their work on new threads.
 */
public class GStreamerManagement {
    //region [VARIABLES]
    public static Logger logger = LoggerFactory.getLogger("GStreamerManagement");

    public long native_custom_data;      // Native code will use this to keep private data

    /**
     * Display rotation in quarter turns, 0 to 3, taken from Display.getRotation and adjusted by
     * updateRotation. sendVideo_Start_Request uses it to pick the videoflip method and to decide
     * whether the expected width and height are swapped. isScreenLandscape reads it as it was last
     * set.
     */
    public int currentRotation = 0;
    /**
     * Preview sizes that readCameraResolutions reads from the front-facing cameras (this field)
     * and the other cameras (the next). Both stay null until it runs. sendVideo_Start_Request
     * calls it before choosing a capture size from one of them.
     */
    public List<Camera.Size> availableResolutions;
    public List<Camera.Size> availableResolutionsRear;
    /**
     * Chooses the camera for sendVideo_Start_Request. True selects ahcsrc device=1,
     * availableResolutions and the front-camera flip directions. False selects device=0,
     * availableResolutionsRear and the rear-camera flips.
     */
    public boolean isFrontCamera;

    /**
     * Start watchdogs, one per pipeline. A cancelled java.util.Timer cannot schedule again, so
     * each start cancels the old Timer and stores a new one in the field. The scheduled task
     * cancels its own Timer and then calls the matching _Fail, unless _Done or _Stop has cancelled
     * it first.
     */
    private Timer sendVideoTimer = new Timer();
    private Timer showPresenterMirrorTimer = new Timer();
    private Timer sendPresenterMirrorTimer = new Timer();
    private Timer listenPresenterMirrorTimer = new Timer();

    /**
     * Parameters for the outgoing screen. Each presenterAcquire or presenterAdd call replaces
     * them, and sendPresenterMirror_Fail reuses them when it retries. getScreenTXDimensions falls
     * back to status.getScreenTxPresentationParameters only when this field is null.
     */
    private TransmissionParameters screenTxParameters = new TransmissionParameters(Settings.SizeType._1080p, 30, 2000);
    /**
     * When this is non-null at the moment showPresenterMirror_Start launches the screen RX
     * pipeline, it is passed to nativeSurfaceInitPipeline. Otherwise that pipeline is launched
     * without a surface.
     */
    public Surface currentAvailableSurface = null;

    /**
     * Overlay image names, offsets, sizes, presenter text and font size for the outgoing screen.
     * Every reader calls refresh with the current screen dimensions first, so the values it reads
     * afterwards match the orientation at that moment.
     */
    private OnScreenDisplayData mOnScreenDisplayData = new OnScreenDisplayData();

    /**
     * Task taken from MulticamRotationManager. sendVideo_Done starts it once video frames flow,
     * and sendVideo_Stop stops it.
     */
    private CyclicTaskExecutor mMulticamRotationManagerCyclicTask;

    public enum PresentationType {
        ACQUIRE,
        ADD,
    }

    /**
     * Lifecycle of each pipeline: UNINITIALIZED, then WAITING_FOR_CONNECTION_PERMISSION after the
     * hub accepts stream_start (send pipelines only), then NATIVE_LAUNCHED once nativeInitPipeline
     * returns true, then PLAYING when native code reports the GStreamer PLAYING state. The _Stop
     * methods set it back to UNINITIALIZED. Declaration order matters, because
     * updateScreenTXDimensions compares states with compareTo.
     */
    public enum PipelineState {
        UNINITIALIZED,
        WAITING_FOR_CONNECTION_PERMISSION,
        NATIVE_LAUNCHED,
        PLAYING
    }
    /**
     * The first three fields track screen send, screen receive and audio receive. Their own Start,
     * Stop and Start_Request methods write them, and fromNativeSetCurrentState sets each one to
     * PLAYING.
     */
    public PipelineState mirrorSendingPipelineState = PipelineState.UNINITIALIZED;
    public PipelineState mirrorReceivingPipelineState = PipelineState.UNINITIALIZED;
    public PipelineState audioMirrorReceivingPipelineState = PipelineState.UNINITIALIZED;
    public PipelineState videoPipelineState = PipelineState.UNINITIALIZED;

    /**
     * These integers identify a pipeline both in calls to native methods and in the fromNative*
     * callbacks. fromNativeLog gives any other value a generic label, and the routing switches
     * ignore it.
     */
    private static final int VIDEO_TX_PIPELINE = 0;
    public static final int SCREEN_RX_PIPELINE = 1;
    private static final int SCREEN_TX_PIPELINE = 2;
    private static final int AUDIO_SCREEN_RX_PIPELINE = 3;

    /**
     * Number of outstanding references. It is changed only inside the synchronized static methods,
     * so the class lock orders every update.
     */
    private static volatile int refCount;
    /**
     * Created once and never cleared. After the count drops to zero, getInstance hands out the
     * same object again and reinitializes its native side.
     */
    private static GStreamerManagement instance;
    private volatile Status status;

    /**
     * One lock per pipeline. The locks are reentrant, which lets showPresenterMirror_Fail hold
     * showPresenterMirrorMutex while the Stop and Start it calls lock it again. The two receive
     * locks are fair, so waiting threads get them in arrival order.
     */
    private static ReentrantLock sendVideoMutex = new ReentrantLock();
    public static ReentrantLock showPresenterMirrorMutex = new ReentrantLock(true);
    public static ReentrantLock listenPresenterMirrorMutex = new ReentrantLock(true);
    public static ReentrantLock sendPresenterMirrorMutex = new ReentrantLock();
    /**
     * Serializes the worker threads of presenterAcquire, presenterAdd and presenterRelease, so
     * their hub calls and the start or stop of the outgoing screen never interleave.
     */
    private static ReentrantLock presenterAcquireMutex = new ReentrantLock();

    /**
     * Each _Fail increments its counter and each _Done resets it to zero. presenterAcquire and
     * presenterAdd also reset the send-mirror counter once the hub grants the role, so that limit
     * counts failures since the last grant. A _Fail retries only while its counter is at most
     * Settings.MAX_CONSECUTIVE_FAILS_ALLOWED.
     */
    public int sendVideoConsecutiveFailsCounter = 0;
    public int showPresenterMirrorConsecutiveFailsCounter = 0;
    public int sendPresenterMirrorConsecutiveFailsCounter = 0;
    public int listenPresenterMirrorConsecutiveFailsCounter = 0;

    //endregion

    //region [NATIVE METHODS]
    private static native boolean nativeClassInit();
    /**
     * getInstance calls nativeInit when it creates the instance or revives it from a zero count,
     * and unrefInstance calls nativeFinalize when the count returns to zero.
     */
    private native void nativeInit();
    private native void nativeFinalize();

    /**
     * Returns whether the pipeline launched, and callers move to NATIVE_LAUNCHED only on true. For
     * SCREEN_TX_PIPELINE, sendPresenterMirror_Start passes the square frame size in port and
     * port2, the frame rate in ipc, 4 in networkTimeout and the screen width and height in port3
     * and port4. The video pipeline passes "0" for ip and ip2, and the receive pipelines pass
     * empty strings. Every other number from those callers is zero.
     */
    public native boolean nativeInitPipeline(int pipeline, String pipelineDescription, String hubIP, String ip, String ip2, int port, int port2, int ipc, int networkTimeout, int port3, int port4, byte[] cryptKey, byte[] cryptIV);
    public native void nativeFinalizePipeline(int pipeline);
    public native void nativeSetWatchdogTimeout(int pipeline, int timeout);
    /**
     * showPresenterMirror_Start calls this right after a successful launch of SCREEN_RX_PIPELINE,
     * and only when currentAvailableSurface is set.
     */
    public native void nativeSurfaceInitPipeline(int pipeline, Object surface);
    public native void nativeSurfaceFinalizePipeline(int pipeline);

    public native void nativeSetScreenFrame(ByteBuffer frame, int width, int height, int bytesPerPixel, int widthStride);
    /**
     * presenterPauseResume calls the pause variant and the play variant with the same arguments,
     * including the pause image path, and changes only which one it calls.
     */
    public native void nativePausePipelineWithLogo(int pipeline, String imageName, int x, int y, String text, int deltaX, int deltaY);
    public native void nativePlayPipelineWithLogo(int pipeline, String imageName, int x, int y, String text, int deltaX, int deltaY);
    public native void nativeChangeWebcamRotation(int captureWidth, int captureHeight, int frameRate, int croppingDeltaX, int croppingDeltaY, int fullFrameXResolution, int fullFrameYResolution, int rotation, int isFrontCamera);
    public native void nativeSetOSDInfoOverlay(int pipeline, String imageName, int logoX, int logoY, String text, int deltaX, int deltaY, String textBackgroundImageName);
    /**
     * updateScreenTXDimensions calls this only when the outgoing screen pipeline is
     * NATIVE_LAUNCHED or PLAYING. It passes the crop amounts followed by the pause,
     * text-background, text and logo geometry.
     */
    public native void nativeUpdateScreenTx(int croppingDeltaX, int croppingDeltaY, int pauseX, int pauseY, int pauseWidth, int pauseHeight, int textBackgroundX, int textBackgroundY, int textBackgroundWidth, int textBackgroundHeight, int textDeltaX, int textDeltaY, int logoX, int logoY, int logoWidth, int logoHeight);
    //endregion

    //region [INSTANCE]
    public static synchronized GStreamerManagement getInstance(android.content.Context context) {
        // Every call adds a reference, including the first. nativeInit runs when the instance is
        // created, and again when all references were released, as that finalized the native side.
        if (instance == null) {
            instance = new GStreamerManagement(context);
            instance.nativeInit();
        } else if (refCount == 0) {
            instance.nativeInit();
        }
        // Example: two getInstance calls leave refCount at 2. Two unrefInstance calls bring it to
        // 0 and finalize the native side. The next getInstance sees 0, calls nativeInit on the
        // same object and sets the count to 1.
        ++refCount;
        return instance;
    }

    /**
     * Never calls nativeInit, so native state is set up again only through getInstance. The
     * parameter is not read.
     */
    public static synchronized void refInstance(GStreamerManagement instance)
    {
        ++refCount;
    }

    /**
     * The guard keeps the count from going below zero, so extra calls at zero do nothing. The
     * passed instance, not the static one, is finalized.
     */
    public static synchronized void unrefInstance(GStreamerManagement instance)
    {
        if (refCount > 0) {
            if (--refCount == 0) {
                instance.nativeFinalize();
            }
        }
    }

    /**
     * GStreamer.init runs on a background thread after a two-second sleep, so the constructor and
     * getInstance's nativeInit finish before GStreamer is initialized. A failure there is only
     * logged.
     */
    private GStreamerManagement(android.content.Context context) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(2000);
                    GStreamer.init(context);
                } catch (Exception e) {
                    logger.error("GStreamerManagement - COULD NOT INITIALIZE GSTREAMER");
                }
            }
        }).start();
        // MulticamRotationManager receives this object before the constructor has returned.
        // mMulticamRotationManagerCyclicTask is taken from it here, so it is set before any start
        // or stop of video uses it.
        this.status = Status.getInstance();
        MulticamRotationManager multicamRotationManager = MulticamRotationManager.getInstance(this.status, this);
        this.mMulticamRotationManagerCyclicTask = multicamRotationManager.getMulticamRotationManagerTask();
    }
    //endregion

    //region [COMMUNICATION FROM NATIVE]
    public void fromNativeLog(String level, String message, int pipeline) {
        // The prefix becomes "NATIVE - " plus a space and the pipeline label, because a char added
        // to a String concatenates. Example: level "WARN" and pipeline 2 log at warn level as
        // "NATIVE -  SCREEN_TX: " followed by the message.
        String gstreamerLog = "NATIVE - ";
        switch (pipeline) {
            case SCREEN_TX_PIPELINE:
                gstreamerLog += ' ' + "SCREEN_TX: ";
                break;
            case AUDIO_SCREEN_RX_PIPELINE:
                gstreamerLog += ' ' + "AUDIO_SCREEN_RX: ";
                break;
            case SCREEN_RX_PIPELINE:
                gstreamerLog += ' ' + "SCREEN_RX: ";
                break;
            case VIDEO_TX_PIPELINE:
                gstreamerLog += ' ' + "VIDEO_TX: ";
                break;
            default:
                gstreamerLog += ' ' + "GSTREAMER: ";
                break;
        }

        // Levels are matched exactly and case-sensitively. Any other level string is dropped
        // without logging, and a null level makes the String switch throw NullPointerException.
        switch (level) {
            case "ERROR":
                logger.error(gstreamerLog + message);
                break;
            case "WARN":
                logger.warn(gstreamerLog + message);
                break;
            case "INFO":
                logger.info(gstreamerLog + message);
                break;
            case "DEBUG":
                logger.debug(gstreamerLog + message);
                break;
            case "TRACE":
                logger.trace(gstreamerLog + message);
                break;
            default:
                break;
        }
    }


    /**
     * Converts a frame to a Bitmap only while the video pipeline is PLAYING, multicam is started
     * and the preview is shown. Otherwise the frame is ignored. The bytes are read as NV21 at the
     * preview size, compressed to JPEG at quality 100, decoded back, and posted on the main thread
     * in a FrameReadyEvent.
     */
    public void fromNativeCameraFrameAvailable(byte[] imageFrame) {
        if ((videoPipelineState.equals(PipelineState.PLAYING))
                && status.multicamStarted
                && status.showVideoPreview) {
            ByteArrayOutputStream imageBytesOutputStream = new ByteArrayOutputStream();
            YuvImage yuvImage = new YuvImage(imageFrame, ImageFormat.NV21, Settings.PreviewStreamWidth, Settings.PreviewStreamHeight, null);
            yuvImage.compressToJpeg(new Rect(0, 0, Settings.PreviewStreamWidth, Settings.PreviewStreamHeight), 100, imageBytesOutputStream);
            byte[] jpegImage = imageBytesOutputStream.toByteArray();
            // Closing a ByteArrayOutputStream has no effect, so ignoring the IOException loses
            // nothing. The JPEG bytes were already copied out by toByteArray.
            try {
                imageBytesOutputStream.close();
            } catch (IOException ignored) {
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpegImage, 0, jpegImage.length);
            BusProvider.postOnMainThread(new FrameReadyEvent(bitmap));
        }
    }

    /**
     * The case labels are the GST_STATE_* fields at the end of the class; they compile as labels
     * because they are final and initialized with constants. A state outside 1 to 4 logs an empty
     * name.
     */
    public void fromNativeSetCurrentState(int pipeline, int newState) {
        String stateName = "";
        switch (newState) {
            case GST_STATE_NULL:
                stateName = "NULL";
                break;
            case GST_STATE_READY:
                stateName = "READY";
                break;
            case GST_STATE_PAUSED:
                stateName = "PAUSED";
                break;
            case GST_STATE_PLAYING:
                stateName = "PLAYING";
                // Only a change to PLAYING updates a Java-side state field. A later drop to PAUSED
                // or READY leaves the field at PLAYING, and after this inner switch execution
                // falls into default, which just breaks.
                switch (pipeline) {
                    case SCREEN_TX_PIPELINE:
                        mirrorSendingPipelineState = PipelineState.PLAYING;
                        break;
                    case AUDIO_SCREEN_RX_PIPELINE:
                        audioMirrorReceivingPipelineState = PipelineState.PLAYING;
                        break;
                    case SCREEN_RX_PIPELINE:
                        mirrorReceivingPipelineState = PipelineState.PLAYING;
                        break;
                    case VIDEO_TX_PIPELINE:
                        videoPipelineState = PipelineState.PLAYING;
                        break;
                }
            default:
                break;
        }
        logger.info("GStreamerManagement - State has changed to " + stateName + " in pipeline " + pipeline);
    }

    /**
     * A watchdog timeout is handled as an ordinary failure. For the screen TX pipeline this calls
     * the fail path that may retry, unlike fromNativeErrorOnPipeline.
     */
    public void fromNativeWatchdogElapsed(int pipeline) {
        logger.info("GStreamerManagement - fromNativeWatchdogElapsed - Gstreamer watchdog elapsed in pipeline " + pipeline);

        switch (pipeline) {
            case SCREEN_TX_PIPELINE:
                sendPresenterMirror_Fail();
                break;
            case AUDIO_SCREEN_RX_PIPELINE:
                listenPresenterMirror_Fail();
                break;
            case SCREEN_RX_PIPELINE:
                showPresenterMirror_Fail();
                break;
            case VIDEO_TX_PIPELINE:
                sendVideo_Fail();
                break;
        }
    }

    public void fromNativeErrorOnPipeline(int pipeline) {
        logger.info("GStreamerManagement - fromNativeErrorOnPipeline - Gstreamer error in pipeline " + pipeline);

        switch (pipeline) {
            case SCREEN_TX_PIPELINE:
                // Passing true marks a native error, so sendPresenterMirror_Fail releases the
                // presentation without retrying, whatever the fail counter holds.
                sendPresenterMirror_Fail(true);
                break;
            case AUDIO_SCREEN_RX_PIPELINE:
                listenPresenterMirror_Fail();
                break;
            case SCREEN_RX_PIPELINE:
                showPresenterMirror_Fail();
                break;
            case VIDEO_TX_PIPELINE:
                sendVideo_Fail();
                break;
        }
    }


    /**
     * Frames reaching a pipeline mean its start succeeded. Each _Done resets that pipeline's fail
     * counter and cancels its start Timer before the timeout fires. For video it also opens the
     * session player page and starts the rotation task.
     */
    public void fromNativeFramesOnPipeline(int pipeline) {
        logger.info("GStreamerManagement - fromNativeFramesOnPipeline - Gstreamer frames on pipeline in pipeline " + pipeline);

        switch (pipeline) {
            case SCREEN_TX_PIPELINE:
                sendPresenterMirror_Done();
                break;
            case AUDIO_SCREEN_RX_PIPELINE:
                listenPresenterMirror_Done();
                break;
            case SCREEN_RX_PIPELINE:
                showPresenterMirror_Done();
                break;
            case VIDEO_TX_PIPELINE:
                sendVideo_Done();
                break;
        }
    }

    /**
     * Only SCREEN_RX_PIPELINE posts an event. Other pipelines just log the first frame.
     */
    public void fromNativeFirstFrameOnPipeline(int pipeline) {
        logger.info("GStreamerManagement - fromNativeFirstFrameOnPipeline - Gstreamer first frame on pipeline in pipeline " + pipeline);
        switch (pipeline) {
            case SCREEN_RX_PIPELINE:
                BusProvider.postOnMainThread(new FirstFrameOnPipelineEvent(pipeline));
                break;
        }
    }
    //endregion

    //region [PRESENTATION]
    public void presenterAcquire(final TransmissionParameters screenTxParameters) {
        logger.info("GStreamerManagement - presenterAcquire - procedure");
        if (!status.amIConnected || status.presenterLocked || //if selected must be connected and presentation not locked from presenter
                (status.presenters.containsKey(status.sessionID) && status.presenters.size() == 1)) //if selected is already presenter and he is alone, can't be presenter
        {
            logger.info("GStreamerManagement - presenterAcquire - Can't call, conditions changed!");
            return;
        }

        // Stored before the worker starts; the worker reads the field later through
        // GStreamerManagement.this.
        this.screenTxParameters = screenTxParameters;

        new Thread(new Runnable() {
            @Override
            public void run() {
                presenterAcquireMutex.lock();
                logger.info("GStreamerManagement - presenterAcquire - procedure START");
                // One-element arrays let the anonymous RxJava callbacks, which can capture only
                // effectively final locals, report back to this thread. The thread then polls the
                // flag every 10 ms. The same pattern is used throughout the class.
                final boolean[] threadEnded = {false};
                // Cleared before asking, so a failed or throwing hub call leaves it false and the
                // worker skips the presenter start below.
                status.isAndroidPresenter = false;

                logger.info("GStreamerManagement - presenterAcquire - Asking to hub... ");
                try {
                    status.wampClient.call("si.ralvelix.message.presenter_acquire", Boolean.class)
                            .observeOn(status.applicationScheduler)
                            .subscribe(new Action1<Boolean>() {
                                           @Override
                                           public void call(Boolean success) {
                                               logger.info("GStreamerManagement - presenterAcquire returned " + success);
                                               status.isAndroidPresenter = success;

                                               // Only when the hub grants the role and
                                               // status.autoLockPresentation is set does this also
                                               // lock presenting through NetworkCommunication.
                                               // presenterAdd never does this.
                                               if (success && status.autoLockPresentation) {
                                                   NetworkCommunication.getInstance().presenterLock();
                                               }

                                               threadEnded[0] = true;
                                           }
                                       },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable error) {
                                            logger.warn("GStreamerManagement - presenterAcquire - Call of presenterAcquire failed: " + error.getMessage());
                                            threadEnded[0] = true;
                                        }
                                    });
                } catch (Exception e) {
                    logger.warn("GStreamerManagement - presenterAcquire - Call of presenterAcquire exception: " + e.getMessage());
                    threadEnded[0] = true;
                }
                // There is no upper bound on this wait. It ends only when one of the callbacks or
                // the catch block sets the flag.
                while (!threadEnded[0]) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (!status.isAndroidPresenter) {
                    logger.info("GStreamerManagement - presenterAcquire - conditions changed! could not be presenter!");
                } else {
                    try {
                        logger.info("GStreamerManagement - presenterAcquire - Becoming presenter! Stop receiving presenter screen...");
                        // Receiving the current presenter's screen stops before this device starts
                        // sending. The fail counter is cleared so retries begin from zero after
                        // this grant.
                        showPresenterMirror_Stop();
                        sendPresenterMirrorConsecutiveFailsCounter = 0;
                        // Starts sending only from UNINITIALIZED. If the screen pipeline already
                        // exists, the grant just leaves it running and no PresenterAcquiredEvent
                        // is posted.
                        if (mirrorSendingPipelineState.equals(PipelineState.UNINITIALIZED)) {
                            if (!sendPresenterMirror_Start_Request(GStreamerManagement.this.screenTxParameters)) {
                                logger.info("GStreamerManagement - presenterAcquire - SendPresenterMirror_Start_Request returned false! -> sendPresenterMirror_Fail");
                                sendPresenterMirror_Fail();
                            } else {
                                logger.info("GStreamerManagement - presenterAcquire - SendPresenterMirror_Start_Request returned true! -> postOnMainThread PresenterAcquiredEvent");
                                BusProvider.postOnMainThread(new PresenterAcquiredEvent());
                            }
                        } else {
                            logger.info("GStreamerManagement - presenterAcquire - Already presenting! Remove only other presenters!");
                        }
                    } catch (Exception e) {
                        // Any exception while switching to presenting tears the outgoing screen
                        // down again through sendPresenterMirror_Stop.
                        GStreamerManagement.this.sendPresenterMirror_Stop();
                    }
                }

                presenterAcquireMutex.unlock();

                logger.info("GStreamerManagement - presenterAcquire - procedure END");
            }
        }).start();
    }

    /**
     * Joins existing presenters instead of taking over. The checks require a connection, at least
     * one presenter, this session not among them, fewer than status.maxPresenters presenters and
     * no lock. Example: with maxPresenters 4 and four presenters listed, it returns at once.
     */
    public void presenterAdd(final TransmissionParameters screenTxParameters) {
        logger.info("GStreamerManagement - presenterAdd - procedure");
        if (!status.amIConnected || status.presenters.containsKey(status.sessionID) || status.presenters.size() < 1
                || status.presenters.size() >= status.maxPresenters || status.presenterLocked) //if selected must be connected and presentation not locked from presenter
        {
            logger.info("GStreamerManagement - presenterAdd - Can't call, conditions changed!");
            return;
        }

        this.screenTxParameters = screenTxParameters;


        new Thread(new Runnable() {
            @Override
            public void run() {
                GStreamerManagement.presenterAcquireMutex.lock();
                logger.info("GStreamerManagement - presenterAdd - procedure START");
                final boolean[] threadEnded = {false};
                status.isAndroidPresenter = false;

                logger.info("GStreamerManagement - presenterAdd - Asking to hub... ");
                try {
                    status.wampClient.call("si.ralvelix.message.presenter_add", Boolean.class)
                            .observeOn(status.applicationScheduler)
                            .subscribe(new Action1<Boolean>() {
                                           @Override
                                           public void call(Boolean success) {
                                               logger.info("GStreamerManagement - presenterAdd returned " + success);
                                               status.isAndroidPresenter = success;
                                               threadEnded[0] = true;
                                           }
                                       },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable error) {
                                            logger.warn("GStreamerManagement - presenterAdd - Call of presenterAdd failed: " + error.getMessage());
                                            threadEnded[0] = true;
                                        }
                                    });
                } catch (Exception e) {
                    logger.warn("GStreamerManagement - presenterAdd - Call of presenterAdd exception: " + e.getMessage());
                    threadEnded[0] = true;
                }
                while (!threadEnded[0]) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (!status.isAndroidPresenter) {
                    logger.info("GStreamerManagement - presenterAdd - conditions changed! could not be presenter!");
                } else {
                    try {
                        logger.info("GStreamerManagement - presenterAdd - Becoming presenter! Stop receiving presenter screen...");
                        showPresenterMirror_Stop();
                        sendPresenterMirrorConsecutiveFailsCounter = 0;
                        // Unlike presenterAcquire there is no state check here.
                        // sendPresenterMirror_Start_Request returns true when the pipeline already
                        // exists, so that case still posts PresenterAcquiredEvent.
                        if (!sendPresenterMirror_Start_Request(GStreamerManagement.this.screenTxParameters)) {
                            logger.info("GStreamerManagement - presenterAdd - SendPresenterMirror_Start_Request returned false! -> sendPresenterMirror_Fail");
                            sendPresenterMirror_Fail();
                        } else {
                            logger.info("GStreamerManagement - presenterAdd - SendPresenterMirror_Start_Request returned true! -> postOnMainThread PresenterAcquiredEvent");
                            BusProvider.postOnMainThread(new PresenterAcquiredEvent());
                        }
                    } catch (Exception e) {
                        GStreamerManagement.this.sendPresenterMirror_Stop();
                    }
                }

                presenterAcquireMutex.unlock();

                logger.info("GStreamerManagement - presenterAdd - procedure END");
            }
        }).start();
    }

    /**
     * Runs the stop on a new thread under presenterAcquireMutex, so it waits for any acquire or
     * add already holding the lock.
     */
    public void presenterRelease() {
        logger.info("GStreamerManagement - presenterRelease - procedure");

        new Thread(new Runnable() {
            @Override
            public void run() {
                GStreamerManagement.presenterAcquireMutex.lock();
                logger.info("GStreamerManagement - presenterRelease - procedure START");

                GStreamerManagement.this.sendPresenterMirror_Stop();

                presenterAcquireMutex.unlock();
                logger.info("GStreamerManagement - presenterRelease - procedure END");
            }
        }).start();
    }

    /**
     * Holds sendPresenterMirrorMutex for the whole run, so pause or resume cannot interleave with
     * a start or stop of the outgoing screen. It refreshes the overlay data, applies pause or play
     * natively, then tells the hub through presenter_pause and waits for the reply.
     */
    public void presenterPauseResume(final boolean setInPause) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                logger.info("GStreamerManagement - presenterPauseResume - procedure - setInPause = " + setInPause + ", wait mutex...");
                sendPresenterMirrorMutex.lock();
                logger.info("GStreamerManagement - presenterPauseResume - procedure - mutex acquired!");

                try {
                    // If getScreenTXDimensions returns null, reading first throws. The outer catch
                    // then logs it and skips both the native call and the hub notification.
                    mOnScreenDisplayData.refresh(status, getScreenTXDimensions().first, getScreenTXDimensions().second, true, setInPause);

                    if (setInPause) {
                        logger.info("GStreamerManagement - presenterPauseResume - Setting pipeline in PAUSE..");
                        try {
                            nativePausePipelineWithLogo(GStreamerManagement.SCREEN_TX_PIPELINE,
                                    status.currentContext.getExternalFilesDir(null) + "/" + mOnScreenDisplayData.getPauseName(),
                                    mOnScreenDisplayData.getLogoOffsetX(),
                                    mOnScreenDisplayData.getLogoOffsetY(),
                                    mOnScreenDisplayData.getPresenterInfo(),
                                    mOnScreenDisplayData.getTextDeltaX(),
                                    mOnScreenDisplayData.getTextDeltaY());
                            logger.info("GStreamerManagement - presenterPauseResume - Pipeline in PAUSE set!");
                        } catch (Exception e) {
                            logger.info("GStreamerManagement - presenterPauseResume - Pipeline in PAUSE NOT set! Exception = " + e.getMessage());
                        }
                    } else {
                        logger.info("GStreamerManagement - presenterPauseResume - Setting pipeline in PLAY..");
                        try {
                            nativePlayPipelineWithLogo(GStreamerManagement.SCREEN_TX_PIPELINE,
                                    status.currentContext.getExternalFilesDir(null) + "/" + mOnScreenDisplayData.getPauseName(),
                                    mOnScreenDisplayData.getLogoOffsetX(),
                                    mOnScreenDisplayData.getLogoOffsetY(),
                                    mOnScreenDisplayData.getPresenterInfo(),
                                    mOnScreenDisplayData.getTextDeltaX(),
                                    mOnScreenDisplayData.getTextDeltaY());
                            logger.info("GStreamerManagement - presenterPauseResume - Pipeline in PLAY set!");
                        } catch (Exception e) {
                            logger.info("GStreamerManagement - presenterPauseResume - Pipeline in PLAY NOT set! Exception = " + e.getMessage());
                        }
                    }


                    // The hub is told after the native change, and even when the native call
                    // threw, because each native call has its own catch.
                    final boolean[] threadEnded = {false};

                    try {
                        status.wampClient.call("si.ralvelix.message.presenter_pause", setInPause)
                                .observeOn(status.applicationScheduler)
                                .subscribe(new Action1<Reply>() {
                                               @Override
                                               public void call(Reply resp) {
                                                   logger.info("GStreamerManagement - presenterPauseResume - presenterPause CALLED!");
                                                   threadEnded[0] = true;
                                               }
                                           },
                                        new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable error) {
                                                logger.warn("GStreamerManagement - presenterPauseResume - call of presenterPause failed: " + error.getMessage());
                                                threadEnded[0] = true;
                                            }
                                        });
                    } catch (Exception e) {
                        logger.info("GStreamerManagement - presenterPauseResume - call presenterPause Exception = " + e.getMessage());
                        threadEnded[0] = true;
                    }

                    while (!threadEnded[0]) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    logger.warn("GStreamerManagement - presenterPauseResume - Exception = " + e.getMessage());
                }

                sendPresenterMirrorMutex.unlock();
                logger.info("GStreamerManagement - presenterPauseResume - procedure - mutex released!");
            }
        }).start();
    }

    /**
     * Prepares the outgoing screen without launching it. It arms the start Timer, gets a SCREENOUT
     * pipeline for H264 from the hub, prepends appsrc, crop and overlay elements, stores the
     * result in status.presenterPipelineString and calls stream_start. Success leaves the state at
     * WAITING_FOR_CONNECTION_PERMISSION for sendPresenterMirror_Start. It blocks until the hub
     * chain ends or the Timer fires.
     */
    private boolean sendPresenterMirror_Start_Request(TransmissionParameters transmissionParameters) {
        logger.info("GStreamerManagement - sendPresenterMirror_Start_Request - procedure");
        sendPresenterMirrorMutex.lock();
        logger.info("GStreamerManagement - sendPresenterMirror_Start_Request - procedure START");
        final boolean[] retVal = {false};
        // Starts true so the final wait is skipped on the already-initialized path. It is set to
        // false only after the Timer is armed.
        final boolean[] threadEnded = {true};

        if (mirrorSendingPipelineState.equals(PipelineState.UNINITIALIZED)) {
            status.isSendingScreen = true;

            // This thread takes showPresenterMirrorMutex while holding sendPresenterMirrorMutex.
            // Code that needs both locks should take them in this order.
            showPresenterMirror_Stop();

            try {
                sendPresenterMirrorTimer.purge();
                sendPresenterMirrorTimer.cancel();
            } catch (Exception e) {
                logger.warn("GStreamerManagement - sendPresenterMirror_Start_Request - Cannot purge/cancel sendPresenterMirrorTime", e);
            }
            sendPresenterMirrorTimer = new Timer();
            // The Timer stays armed after this method returns true. It is cancelled only by
            // sendPresenterMirror_Done on first frames or by sendPresenterMirror_Stop, so it also
            // covers the native launch. If it fires, it calls sendPresenterMirror_Fail and
            // releases the wait loop.
            sendPresenterMirrorTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    logger.info("GStreamerManagement - sendPresenterMirrorTimer_Task - procedure");
                    try {
                        sendPresenterMirrorTimer.purge();
                        sendPresenterMirrorTimer.cancel();
                    } catch (Exception e) {
                        logger.warn("GStreamerManagement - sendPresenterMirror_Start_Request - Cannot purge/cancel sendPresenterMirrorTime", e);
                    }
                    sendPresenterMirror_Fail();
                    threadEnded[0] = true;
                }
            }, Settings.MILLISECONDS_PIPELINE_SETUP);

            threadEnded[0] = false;

            logger.info("GStreamerManagement - sendPresenterMirror_Start_Request - Asking pipeline to hub...");
            try {
                String playerType = NetworkCommunication.getInstance().getDeviceType();
                String videoCodecTX = Settings.CodecType.H264;
                status.wampClient.call("si.ralvelix.message.stream_get_pipeline", String.class, status.localIP, playerType, Settings.ServiceType.SCREENOUT, videoCodecTX)
                        .observeOn(status.applicationScheduler)
                        .subscribe(new Action1<String>() {
                                       @Override
                                       public void call(final String pipelineReceived) {
                                           // An empty hub answer returns false without calling
                                           // stream_start. The armed Timer is not cancelled here.
                                           if (pipelineReceived.equals("")) {
                                               logger.info("GStreamerManagement - sendPresenterMirror_Start_Request - Hub returned empty pipeline!");
                                               retVal[0] = false;
                                               threadEnded[0] = true;
                                           } else {

                                               // Crop amounts that cut a square frame of
                                               // maxScreenDim down to the screen size on both
                                               // sides. Example: if getMaxDimension gives 1920 and
                                               // the dimensions are 1080 by 1920, left and right
                                               // each lose (1920 - 1080) / 2 = 420 and top and
                                               // bottom lose 0. An odd difference leaves one extra
                                               // pixel because integer division rounds down.
                                               Pair<Integer, Integer> screenDimensions = getScreenTXDimensions();
                                               int maxScreenDim = screenTxParameters.getMaxDimension();
                                               int lrCrop = (maxScreenDim - screenDimensions.first) / 2;
                                               int tbCrop = (maxScreenDim - screenDimensions.second) / 2;

                                               String pipeline = "appsrc name=appsrc ! videoconvert ! ";
                                               pipeline += String.format("videocrop name=videoCrop top=%s bottom=%s left=%s right=%s ! ", tbCrop, tbCrop, lrCrop, lrCrop);

                                               // Only logs whether Transparent.png exists. The
                                               // pipeline is built either way.
                                               File file = new File(status.currentContext.getExternalFilesDir(null) + "/" + "Transparent.png");
                                               if (file.exists()) {
                                                   logger.info("GStreamerManagement - sendPresenterMirror_Start_Request - FILE EXISTS!");
                                               } else {
                                                   logger.info("GStreamerManagement - sendPresenterMirror_Start_Request - FILE NOT EXISTS!");
                                               }

                                               // Refreshed just before the overlay strings are
                                               // built, so their offsets and sizes match the
                                               // current screen dimensions.
                                               mOnScreenDisplayData.refresh(status, getScreenTXDimensions().first, getScreenTXDimensions().second, false, false);

                                               // Each overlay draws on the frame it receives, so
                                               // chain order sets stacking: pause image, text
                                               // background, presenter text, then logo on top.
                                               pipeline += "gdkpixbufoverlay name=pauseOverlay location=\"" + status.currentContext.getExternalFilesDir(null) + "/" + mOnScreenDisplayData.getPauseName() + "\"" +
                                                       " offset-x=" + mOnScreenDisplayData.getPauseOffsetX() + " offset-y=" + mOnScreenDisplayData.getPauseOffsetY() +
                                                       " overlay-width=" + mOnScreenDisplayData.getPauseOverlayWidth() + " overlay-height=" + mOnScreenDisplayData.getPauseOverlayHeight() +
                                                       " ! ";

                                               pipeline += "gdkpixbufoverlay name=textBackgroundOverlay location=\"" + status.currentContext.getExternalFilesDir(null) + "/" + mOnScreenDisplayData.getTextBackgroundName() + "\"" +
                                                       " offset-x=" + mOnScreenDisplayData.getTextBackgroundOffsetX() + " offset-y=" + mOnScreenDisplayData.getTextBackgroundOffsetY() +
                                                       " overlay-width=" + mOnScreenDisplayData.getTextBackgroundOverlayWidth() + " overlay-height=" + mOnScreenDisplayData.getTextBackgroundOverlayHeight() +
                                                       " ! ";

                                               // With absolute alignment and xpos and ypos at 0,
                                               // the deltax and deltay values from
                                               // mOnScreenDisplayData alone place the text, and
                                               // auto-resize is off so the font size stays as
                                               // given.
                                               pipeline += "textoverlay  name=presenterName text=\"" + mOnScreenDisplayData.getPresenterInfo() + "\" " +
                                                       " font-desc=\"Roboto " + mOnScreenDisplayData.getFontSize() + "px\" wait-text=false shaded-background=false draw-shadow=false draw-outline=false " +
                                                       "xpos=0 ypos=0 deltax=" + mOnScreenDisplayData.getTextDeltaX() + " deltay=" + mOnScreenDisplayData.getTextDeltaY() + " auto-resize=false " +
                                                       "line-alignment=center valignment=absolute halignment=absolute ! ";

                                               pipeline += "gdkpixbufoverlay name=logoOverlay location=\"" + status.currentContext.getExternalFilesDir(null) + "/" + mOnScreenDisplayData.getLogoName() + "\" offset-x=" + mOnScreenDisplayData.getLogoOffsetX() + " offset-y=" + mOnScreenDisplayData.getLogoOffsetY() +
                                                       " overlay-width=" + mOnScreenDisplayData.getLogoOverlayWidth() + " overlay-height=" + mOnScreenDisplayData.getLogoOverlayHeight() + " ! ";

                                               //region strings
                                               pipeline += pipelineReceived;
                                               // The hub value is in thousands and three zeros are
                                               // appended. Example: getBitRate 2000 becomes
                                               // "2000000".
                                               pipeline = pipeline.replace("[BITRATE]", String.format("%s000", transmissionParameters.getBitRate()));
                                               pipeline = pipeline.replace("[HUBIP]", status.hubIP);
                                               // Every occurrence of tcpclientsink gets an
                                               // unbounded queue and a watchdog element in front of
                                               // it and is renamed tcpsinkhostmirror. GStreamer
                                               // treats watchdog timeout=0 as disabled.
                                               pipeline = pipeline.replace("tcpclientsink", " queue name=queuepreoutputsink max-size-buffers=0 max-size-bytes=0 max-size-time=0 ! watchdog name=watchdog timeout=0 ! tcpclientsink name=tcpsinkhostmirror");
                                               pipeline = pipeline.replace("usage-type=1", "usage-type=0");
                                               // Kept in Status because the launch happens later,
                                               // in sendPresenterMirror_Start, once the hub grants
                                               // the connection.
                                               status.presenterPipelineString = pipeline;
                                               //endregion

                                               logger.info("GStreamerManagement - sendPresenterMirror_Start_Request - Calling streamStart");
                                               try {
                                                   // Only the reply to stream_start moves the state to
                                                   // WAITING_FOR_CONNECTION_PERMISSION and makes the
                                                   // method return true.
                                                   status.wampClient.call("si.ralvelix.message.stream_start", Settings.ServiceType.SCREENIN)
                                                           .observeOn(status.applicationScheduler)
                                                           .subscribe(new Action1<Reply>() {
                                                                          @Override
                                                                          public void call(Reply resp) {
                                                                              logger.debug("GStreamerManagement - sendPresenterMirror_Start_Request - streamStart CALLED!");
                                                                              mirrorSendingPipelineState = PipelineState.WAITING_FOR_CONNECTION_PERMISSION;
                                                                              retVal[0] = true;
                                                                              threadEnded[0] = true;
                                                                          }
                                                                      },
                                                                   new Action1<Throwable>() {
                                                                       @Override
                                                                       public void call(Throwable error) {
                                                                           logger.warn("GStreamerManagement - sendPresenterMirror_Start_Request - call of streamStart failed: " + error.getMessage());
                                                                           retVal[0] = false;
                                                                           threadEnded[0] = true;
                                                                       }
                                                                   });
                                               } catch (Exception e) {
                                                   logger.warn("GStreamerManagement - sendPresenterMirror_Start_Request - Call of streamStart exception: " + e.getMessage());
                                                   retVal[0] = false;
                                                   threadEnded[0] = true;
                                               }
                                           }
                                       }
                                   },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable error) {
                                        logger.warn("GStreamerManagement - sendPresenterMirror_Start_Request - Call of streamGetPipeline failed: " + error.getMessage());
                                        retVal[0] = false;
                                        threadEnded[0] = true;
                                    }
                                });
            } catch (Exception e) {
                logger.warn("GStreamerManagement - sendPresenterMirror_Start_Request - Call of streamGetPipeline exception: " + e.getMessage());
                retVal[0] = false;
                threadEnded[0] = true;
            }
        } else {
            // Any state past UNINITIALIZED counts as success, and no hub call is made.
            retVal[0] = true;   //return true in case pipeline is already initialized
            logger.info("GStreamerManagement - sendPresenterMirror_Start_Request - Pipeline already initialized");
        }
        while (!threadEnded[0]) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        sendPresenterMirrorMutex.unlock();
        logger.info("GStreamerManagement - sendPresenterMirror_Start_Request - procedure END");

        return retVal[0];
    }

    /**
     * Launches the pipeline prepared by sendPresenterMirror_Start_Request. Only
     * WAITING_FOR_CONNECTION_PERMISSION does anything. Every other state, including
     * NATIVE_LAUNCHED and PLAYING, returns false, unlike sendVideo_Start, which returns true for
     * those.
     */
    public boolean sendPresenterMirror_Start(TransmissionParameters transmissionParameters) {
        logger.info("GStreamerManagement - sendPresenterMirror_Start - procedure");
        sendPresenterMirrorMutex.lock();
        logger.info("GStreamerManagement - sendPresenterMirror_Start - procedure START");
        boolean retVal = true;

        switch (mirrorSendingPipelineState) {
            case NATIVE_LAUNCHED:
                retVal = false;
                logger.debug("GStreamerManagement - sendPresenterMirror_Start - native already launched");
                break;
            case UNINITIALIZED:
                retVal = false;
                logger.warn("GStreamerManagement - sendPresenterMirror_Start - called when pipeline is not initialized");
                break;
            case PLAYING:
                retVal = false;
                logger.debug("GStreamerManagement - sendPresenterMirror_Start - pipeline is already playing");
                break;
            case WAITING_FOR_CONNECTION_PERMISSION:
                logger.info("GStreamerManagement - sendPresenterMirror_Start - Calling nativeInitPipeline...");
                // Refreshes currentRotation from status.currentActivity before launching, so that
                // activity must be set.
                updateRotation();

                Pair<Integer, Integer> screenDimensions = getScreenTXDimensions();
                int maxScreenDim = transmissionParameters.getMaxDimension();
                logger.info("GStreamerManagement - sendPresenterMirror_Start - maxScreenDim " + maxScreenDim );
                // String.getBytes() uses the platform default charset, UTF-8 on Android, to turn
                // the key and IV into bytes.
                retVal = nativeInitPipeline(SCREEN_TX_PIPELINE, status.presenterPipelineString, status.hubIP, "", "", maxScreenDim, maxScreenDim, transmissionParameters.getFrameRate(), 4,
                        screenDimensions.first, screenDimensions.second, status.cryptKey.getBytes(), status.cryptIv.getBytes());

                logger.info("GStreamerManagement - sendPresenterMirror_Start - nativeInitPipeline returned " + retVal);
                if (retVal) {
                    mirrorSendingPipelineState = PipelineState.NATIVE_LAUNCHED;
                }
                break;
            default:
                retVal = false;
                logger.warn("GStreamerManagement - sendPresenterMirror_Start - cannot handle pipeline status");
                break;
        }
        sendPresenterMirrorMutex.unlock();
        logger.info("GStreamerManagement - sendPresenterMirror_Start - procedure END");
        return retVal;
    }

    /**
     * When a pipeline exists, clears status.isSendingScreen, cancels the Timer and, while
     * connected, sends stream_stop. It then finalizes the native pipeline and resets the state.
     * StatusChangedEvent is posted in every case, even when nothing was running.
     */
    private void sendPresenterMirror_Stop() {
        logger.info("GStreamerManagement - sendPresenterMirror_Stop - procedure");
        sendPresenterMirrorMutex.lock();
        logger.info("GStreamerManagement - sendPresenterMirror_Stop - procedure START");
        // Stays true when nothing was started or the device is no longer connected, so the wait
        // loop below is skipped.
        final boolean[] threadEnded = {true};

        if (!mirrorSendingPipelineState.equals(PipelineState.UNINITIALIZED)) {
            status.isSendingScreen = false;
            try {
                sendPresenterMirrorTimer.purge();
                sendPresenterMirrorTimer.cancel();
            } catch (Exception e) {
                logger.warn("GStreamerManagement - sendPresenterMirror_Stop - Cannot purge/cancel sendPresenterMirrorTime", e);
            }
            if (status.amIConnected) {
                threadEnded[0] = false;
                logger.info("GStreamerManagement - sendPresenterMirror_Stop - Calling streamStop...");
                try {
                    status.wampClient.call("si.ralvelix.message.stream_stop", Settings.ServiceType.SCREENIN)
                            .observeOn(status.applicationScheduler)
                            .subscribe(new Action1<Reply>() {
                                           @Override
                                           public void call(Reply reply) {
                                               logger.debug("GStreamerManagement - sendPresenterMirror_Stop - streamStop CALLED!");
                                               threadEnded[0] = true;
                                           }
                                       },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable error) {
                                            logger.warn("GStreamerManagement - sendPresenterMirror_Stop - call of streamStop failed: " + error.getMessage());
                                            threadEnded[0] = true;
                                        }
                                    });
                } catch (Exception e) {
                    logger.warn("GStreamerManagement - sendPresenterMirror_Stop - call of streamStop exception: " + e.getMessage());
                    threadEnded[0] = true;
                }
            } else {
                logger.info("GStreamerManagement - sendPresenterMirror_Stop - No more connected");
            }
            logger.info("GStreamerManagement - sendPresenterMirror_Stop - Stop presenter pipeline, calling nativeFinalizePipeline...");
            // The native pipeline is finalized before the wait for the stream_stop reply, so the
            // two overlap. sendVideo_Stop waits first and finalizes after.
            nativeFinalizePipeline(SCREEN_TX_PIPELINE);
            mirrorSendingPipelineState = PipelineState.UNINITIALIZED;
        } else {
            logger.info("GStreamerManagement - endPresenterMirror_Stop - Pipeline not initialized");
        }

        while (!threadEnded[0]) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        BusProvider.postOnMainThread(new StatusChangedEvent());
        sendPresenterMirrorMutex.unlock();
        logger.info("GStreamerManagement - sendPresenterMirror_Stop - procedure END");
    }

    private void sendPresenterMirror_Fail() {
        sendPresenterMirror_Fail(false);
    }

    /**
     * The counter is incremented on the calling thread, before the worker starts. The worker does
     * not stop the pipeline itself; it posts PRESENTATION_RELEASE to the main thread.
     */
    private void sendPresenterMirror_Fail(final boolean fromNative) {
        sendPresenterMirrorConsecutiveFailsCounter++;
        logger.info("GStreamerManagement - sendPresenterMirror_Fail - procedure number = " + sendPresenterMirrorConsecutiveFailsCounter);
        new Thread(new Runnable() {
            @Override
            public void run() {
                logger.info("GStreamerManagement - sendPresenterMirror_Fail - Stop sending mirror...");
                BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_RELEASE));
                // A native error or a counter above the limit ends here with no retry. Example:
                // with a limit of 3, the fourth consecutive failure stops retrying.
                if (fromNative || sendPresenterMirrorConsecutiveFailsCounter > Settings.MAX_CONSECUTIVE_FAILS_ALLOWED) {
                    if (fromNative)
                        logger.info("GStreamerManagement - sendPresenterMirror_Fail - from native fail.");
                    if (sendPresenterMirrorConsecutiveFailsCounter > Settings.MAX_CONSECUTIVE_FAILS_ALLOWED)
                        logger.info("GStreamerManagement - sendPresenterMirror_Fail - MAX_CONSECUTIVE_FAILS_ALLOWED reached!");
                } else {
                    logger.info("GStreamerManagement - sendPresenterMirror_Fail - Sending mirror stopped, waiting...");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // After a one-second pause, a retry goes through the hub again:
                    // presenterAcquire when no one presents, presenterAdd when others do. It does
                    // nothing while the presenter list is full.
                    if (status.isListPresentersNotFull()) {
                        if (status.presenters.isEmpty()) {
                            logger.info("GStreamerManagement - SendPresenterMirror_Fail - Waited, call presenterAcquire");
                            presenterAcquire(screenTxParameters);
                        } else {
                            logger.info("GStreamerManagement - SendPresenterMirror_Fail - Waited, call presenterAdd");
                            presenterAdd(screenTxParameters);
                        }
                    } else {
                        String message = "GStreamerManagement - SendPresenterMirror_Fail - presenter %s cannot present, presenter list is full";
                        logger.warn(String.format(message, status.sessionID));
                    }
                }
            }
        }).start();
    }

    /**
     * Called when frames reach the outgoing screen pipeline. Cancelling the Timer stops the setup
     * timeout from failing a pipeline that is already running.
     */
    private void sendPresenterMirror_Done() {
        logger.info("GStreamerManagement - sendPresenterMirror_Done - procedure");
        sendPresenterMirrorConsecutiveFailsCounter = 0;
        try {
            sendPresenterMirrorTimer.purge();
            sendPresenterMirrorTimer.cancel();
        } catch (Exception e) {
            logger.warn("GStreamerManagement - sendPresenterMirror_Done - Cannot purge/cancel sendPresenterMirrorTime", e);
        }
    }

    /**
     * Pushes refreshed logo, presenter text and text-background data into SCREEN_TX_PIPELINE. It
     * does not check mirrorSendingPipelineState.
     */
    public void sendPresenterMirror_OSD() {
        mOnScreenDisplayData.refresh(status, getScreenTXDimensions().first, getScreenTXDimensions().second, false, false);

        nativeSetOSDInfoOverlay(GStreamerManagement.SCREEN_TX_PIPELINE,
                status.currentContext.getExternalFilesDir(null) + "/" + mOnScreenDisplayData.getLogoName(),
                mOnScreenDisplayData.getLogoOffsetX(),
                mOnScreenDisplayData.getLogoOffsetY(),
                mOnScreenDisplayData.getPresenterInfo(),
                mOnScreenDisplayData.getTextDeltaX(),
                mOnScreenDisplayData.getTextDeltaY(),
                status.currentContext.getExternalFilesDir(null) + "/" + mOnScreenDisplayData.getTextBackgroundName());
    }
    //endregion

    //region [VIDEO]

    public boolean sendVideo_Start_Request() {
        // Asks the hub for the outgoing video pipeline, builds the camera part in front of it and
        // calls stream_start; launching is left to sendVideo_Start. Returns true at once when the
        // pipeline is past UNINITIALIZED. Blocks the calling thread until the hub answers or the
        // start watchdog fires.
        logger.info("GStreamerManagement - sendVideo_Start_Request - procedure");
        sendVideoMutex.lock();
        logger.info("GStreamerManagement - sendVideo_Start_Request - procedure START");
        final boolean[] retVal = {false};
        final boolean[] threadEnded = {true};

        // Only UNINITIALIZED builds a pipeline. Any later state returns true without a hub call.
        if (videoPipelineState.equals(PipelineState.UNINITIALIZED)) {
            try {
                sendVideoTimer.purge();
                sendVideoTimer.cancel();
            } catch (Exception e) {
                logger.warn("GStreamerManagement - sendVideo_Start_Request - Cannot purge/cancel sendVideoTimer", e);
            }
            sendVideoTimer = new Timer();
            // The Timer outlives this method. It is cancelled by sendVideo_Done on first frames or
            // by sendVideo_Stop, and otherwise calls sendVideo_Fail after
            // Settings.MILLISECONDS_PIPELINE_SETUP.
            sendVideoTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    logger.info("GStreamerManagement - sendVideoTimer_Task - procedure");
                    try {
                        sendVideoTimer.purge();
                        sendVideoTimer.cancel();
                    } catch (Exception e) {
                        logger.warn("GStreamerManagement - sendVideo_Start_Request - Cannot purge/cancel sendVideoTimer", e);
                    }
                    sendVideo_Fail();
                    threadEnded[0] = true;
                }
            }, Settings.MILLISECONDS_PIPELINE_SETUP);

            threadEnded[0] = false;
            // Opens every camera on this thread before the hub call, so the resolution lists are
            // filled by the time the hub callback picks a capture size.
            readCameraResolutions();

            logger.info("GStreamerManagement - sendVideo_Start_Request - Asking pipeline to hub...");
            try {
                String playerType = NetworkCommunication.getInstance().getDeviceType();
               status.wampClient.call("si.ralvelix.message.stream_get_pipeline", String.class, status.localIP, playerType, Settings.ServiceType.VIDEOOUT, status.codecVTX)
                        .observeOn(status.applicationScheduler)
                        .subscribe(new Action1<String>() {
                                       @Override
                                       public void call(final String pipelineReceived) {
                                           if (pipelineReceived.equals("")) {
                                               logger.info("GStreamerManagement - sendVideo_Start_Request - Hub returned empty pipeline!");
                                               retVal[0] = false;
                                               threadEnded[0] = true;
                                           } else {
                                               logger.info("GStreamerManagement - sendVideo_Start_Request - Finding best acquisition resolution...");
                                               String pipeline = "";
                                               // The chosen camera sets both the ahcsrc device
                                               // index and the list findBestCaptureResolution*
                                               // scores. Those methods also fill
                                               // status.expectedResolutionVTX and
                                               // status.cameraResolutionVTX, which are read below.
                                               if (isFrontCamera) {
                                                   findBestCaptureResolution();
                                                   pipeline = "ahcsrc name=deviceCamera device=1 ! watchdog name=watchdog timeout=0 ";
                                               } else {
                                                   findBestCaptureResolutionRear();
                                                   pipeline = "ahcsrc name=deviceCamera device=0 ! watchdog name=watchdog timeout=0 ";
                                               }

                                               logger.info("GStreamerManagement - sendVideo_Start_Request - Video resolution capture: " + String.valueOf(status.cameraResolutionVTX.get("width")) + "x" + String.valueOf(status.cameraResolutionVTX.get("height")));
                                               // The camera is fixed at 30/1 NV21, and videorate
                                               // then caps the output at status.parametersVTX's
                                               // frame rate. average-period is in nanoseconds, so
                                               // 100000000 means 100 ms. Example: a frame rate of
                                               // 15 gives max-rate=15.
                                               pipeline += "! capsfilter name=cameraCaps caps=video/x-raw," +
                                                       "width=(int)[WIDTH]," +
                                                       "height=(int)[HEIGHT]," +
                                                       "framerate=(fraction)30/1," +
                                                       "format=(string)NV21 " +
                                                       "! videorate max-rate=[FRAMERATE] average-period=100000000 ";
                                               pipeline = pipeline.replace("[WIDTH]", status.cameraResolutionVTX.get("width").toString());
                                               pipeline = pipeline.replace("[HEIGHT]", status.cameraResolutionVTX.get("height").toString());
                                               pipeline = pipeline.replace("[FRAMERATE]", String.valueOf(status.parametersVTX.getFrameRate()));

                                               int frameWidth = status.cameraResolutionVTX.get("width");
                                               int frameHeight = status.cameraResolutionVTX.get("height");
                                               double acquiredRatio = (double) frameWidth / (double) frameHeight;

                                               int frameWidthExpected;
                                               int frameHeightExpected;
                                               // At rotation 0 or 2 the expected width and height
                                               // are swapped for the ratio test, because the frame
                                               // is turned a quarter turn by videoflip below.
                                               // Example: an expected 1280 by 720 at rotation 0
                                               // gives 720 by 1280, a ratio of 0.5625.
                                               if (currentRotation == 0 || currentRotation == 2)
                                               {
                                                   frameWidthExpected = status.expectedResolutionVTX.get("height");
                                                   frameHeightExpected = status.expectedResolutionVTX.get("width");
                                               } else
                                               {
                                                   frameWidthExpected = status.expectedResolutionVTX.get("width");
                                                   frameHeightExpected = status.expectedResolutionVTX.get("height");
                                               }

                                               double expectedRatio = (double) frameWidthExpected / (double) frameHeightExpected;
                                               double ratioDeltaLimit = 0.15;
                                               // Ratios within 0.15 of each other count as a match.
                                               // A match still adds a videocrop element, with no
                                               // crop, so an element named videoCrop exists. A crop
                                               // of 0 pixels in the other branches adds no
                                               // videocrop at all.
                                               if (acquiredRatio > (expectedRatio - ratioDeltaLimit) && acquiredRatio < (expectedRatio + ratioDeltaLimit)) //if the difference between ratios is estimated (+-ratioDeltaLimit) almost same, no pipeline changes
                                               {
                                                   pipeline += " ! videocrop name=videoCrop";
                                               } else if (acquiredRatio > expectedRatio) //cropping left-right
                                               {
                                                   // Example: a 1280 by 720 camera frame against the
                                                   // expected ratio of 0.5625 gives (1280 - 405) / 2 =
                                                   // 437.5, truncated to 437 per side. That leaves 406
                                                   // by 720, which the quarter-turn flip makes 720 by
                                                   // 406 before scaling.
                                                   int croppPixeles = (int) ((frameWidth - (int) (frameHeight * expectedRatio)) / 2.0f);
                                                   if (croppPixeles > 0)
                                                       pipeline += " ! videocrop name=videoCrop left=" + croppPixeles + " right=" + croppPixeles;
                                               } else  //cropping top-bottom
                                               {
                                                   int croppPixeles = (int) ((frameHeight - (int) (frameWidth / expectedRatio)) / 2.0f);
                                                   if (croppPixeles > 0)
                                                       pipeline += " ! videocrop name=videoCrop top=" + croppPixeles + " bottom=" + croppPixeles;
                                               }

                                               // Rotation 0 and 2 turn the frame a quarter turn, in
                                               // opposite directions for the front and rear
                                               // cameras. Rotation 1 adds a videoflip with method
                                               // none, and rotation 3 turns both cameras 180
                                               // degrees. A value outside 0 to 3 adds no videoflip
                                               // element.
                                               switch (currentRotation) {
                                                   case 0:
                                                       if (isFrontCamera)
                                                           pipeline += " ! videoflip name=videoFlip method=counterclockwise";
                                                       else
                                                           pipeline += " ! videoflip name=videoFlip method=clockwise";
                                                       break;
                                                   case 1:
                                                       pipeline += " ! videoflip name=videoFlip method=none";
                                                       break;
                                                   case 2:
                                                       if (isFrontCamera)
                                                           pipeline += " ! videoflip name=videoFlip method=clockwise";
                                                       else
                                                           pipeline += " ! videoflip name=videoFlip method=counterclockwise";
                                                       break;
                                                   case 3:
                                                       pipeline += " ! videoflip name=videoFlip method=rotate-180";
                                                       break;
                                               }

                                               // Scales to the expected resolution in its unswapped
                                               // order. Example: the 720 by 406 frame from the crop
                                               // example becomes 1280 by 720.
                                               pipeline += " ! videoscale name=videoScale ! ";
                                               pipeline += "capsfilter name=videoScaleCaps caps=video/x-raw," +
                                                       "width=[WIDTH]," +
                                                       "height=[HEIGHT]";
                                               pipeline = pipeline.replace("[WIDTH]", String.valueOf(status.expectedResolutionVTX.get("width")));
                                               pipeline = pipeline.replace("[HEIGHT]", String.valueOf(status.expectedResolutionVTX.get("height")));

                                               // The tee feeds a preview branch, scaled to
                                               // Settings.PreviewStreamWidth by PreviewStreamHeight
                                               // into appsink, which is the size
                                               // fromNativeCameraFrameAvailable decodes. The other
                                               // branch goes to the hub. On each queue, zero buffer
                                               // and byte limits remove those limits,
                                               // max-size-time=1 holds at most one nanosecond of
                                               // data, and leaky=2 drops older buffers so a slow
                                               // branch does not stall the tee.
                                               pipeline += " ! tee name=t " +
                                                       "t. ! queue max-size-buffers=0 max-size-bytes=0 max-size-time=1 leaky=2 " +
                                                       "! videoscale " +
                                                       "! video/x-raw,width=" + Settings.PreviewStreamWidth + ",height=" + Settings.PreviewStreamHeight + " " +
                                                       "! appsink name=appsink ";

                                               pipeline += " t. ! queue max-size-buffers=0 max-size-bytes=0 max-size-time=1 leaky=2 ";

                                               pipeline += "! videoconvert ! ";

                                               pipeline += pipelineReceived;
                                               pipeline = pipeline.replace("[BITRATE]", String.format("%s000", status.parametersVTX.getBitRate()));
                                               pipeline = pipeline.replace("[HUBIP]", status.hubIP);
                                               // Unlike the screen pipeline, no watchdog is
                                               // inserted before the sink; this pipeline's watchdog
                                               // sits right after ahcsrc. Every tcpclientsink is
                                               // renamed tcpsinkvideo.
                                               pipeline = pipeline.replace("tcpclientsink", "queue name=queuepreoutputsink max-size-buffers=0 max-size-bytes=0 max-size-time=1 ! tcpclientsink name=tcpsinkvideo");

                                               // Stored for sendVideo_Start, which launches it once
                                               // the state is WAITING_FOR_CONNECTION_PERMISSION.
                                               status.videoPipelineString = pipeline;

                                               logger.info("GStreamerManagement - sendVideo_Start_Request - Calling streamStart...");
                                               try {
                                                   status.wampClient.call("si.ralvelix.message.stream_start", Settings.ServiceType.VIDEOIN)
                                                           .observeOn(status.applicationScheduler)
                                                           .subscribe(new Action1<Reply>() {
                                                                          @Override
                                                                          public void call(Reply resp) {
                                                                              logger.debug("GStreamerManagement - sendVideo_Start_Request - streamStart CALLED!");
                                                                              retVal[0] = true;
                                                                              videoPipelineState = PipelineState.WAITING_FOR_CONNECTION_PERMISSION;
                                                                              threadEnded[0] = true;
                                                                          }
                                                                      },
                                                                   new Action1<Throwable>() {
                                                                       @Override
                                                                       public void call(Throwable error) {
                                                                           logger.warn("GStreamerManagement - sendVideo_Start_Request - call of streamStart failed: " + error.getMessage());
                                                                           retVal[0] = false;
                                                                           threadEnded[0] = true;
                                                                       }
                                                                   });
                                               } catch (Exception e) {
                                                   logger.warn("GStreamerManagement - sendVideo_Start_Request - Call of streamStart exception: " + e.getMessage());
                                                   retVal[0] = false;
                                                   threadEnded[0] = true;
                                               }
                                           }
                                       }
                                   },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable error) {
                                        logger.warn("GStreamerManagement - sendVideo_Start_Request - Call of streamGetPipeline failed: " + error.getMessage());
                                        retVal[0] = false;
                                        threadEnded[0] = true;
                                    }
                                });
            } catch (Exception e) {
                logger.warn("GStreamerManagement - sendVideo_Start_Request - Call of streamGetPipeline exception: " + e.getMessage());
                retVal[0] = false;
                threadEnded[0] = true;
            }
        } else {
            logger.info("GStreamerManagement - sendVideo_Start_Request - Procedure already done");
            retVal[0] = true;
        }

        while (!threadEnded[0]) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        sendVideoMutex.unlock();
        logger.info("GStreamerManagement - sendVideo_Start_Request - procedure END");
        return retVal[0];
    }

    /**
     * Launches the stored video pipeline from WAITING_FOR_CONNECTION_PERMISSION. NATIVE_LAUNCHED
     * and PLAYING count as success, and only UNINITIALIZED or an unknown state returns false. The
     * finally block releases the lock even if the native call throws.
     */
    public boolean sendVideo_Start() {
        logger.info("GStreamerManagement - sendVideo_Start - procedure");
        sendVideoMutex.lock();
        logger.info("GStreamerManagement - sendVideo_Start - procedure START");
        boolean result = true;
        try {

            switch (videoPipelineState) {
                case NATIVE_LAUNCHED:
                    result = true;
                    logger.debug("GStreamerManagement - sendVideo_Start - native code already launched.");
                    break;
                case PLAYING:
                    result = true;
                    logger.debug("GStreamerManagement - sendVideo_Start - pipeline is already playing.");
                    break;

                case UNINITIALIZED:
                    result = false;
                    logger.warn("GStreamerManagement - sendVideo_Start - the pipeline is uninitialized.");
                    break;

                case WAITING_FOR_CONNECTION_PERMISSION:
                    logger.info("GStreamerManagement - sendVideo_Start - Calling nativeInitPipeline...");
                    result = nativeInitPipeline(VIDEO_TX_PIPELINE, status.videoPipelineString, status.hubIP, "0", "0",
                            0, 0, 0, 0, 0, 0, status.cryptKey.getBytes(), status.cryptIv.getBytes());
                    if (result) {
                        videoPipelineState = PipelineState.NATIVE_LAUNCHED;
                    }
                    logger.info("GStreamerManagement - sendVideo_Start - nativeInitPipeline returned " + result);
                    break;

                default:
                    result = false;
                    logger.warn("GStreamerManagement - sendVideo_Start - cannot handle the video state.");
                    break;
            }
        } finally {
            sendVideoMutex.unlock();
        }
        logger.info("GStreamerManagement - sendVideo_Start - procedure END");
        return result;
    }

    /**
     * Stops the rotation task and, while connected, waits for the stream_stop reply before
     * finalizing the native pipeline. If nothing was started, only the log line runs.
     */
    public void sendVideo_Stop() {
        logger.info("GStreamerManagement - sendVideo_Stop - procedure");
        sendVideoMutex.lock();
        logger.info("GStreamerManagement - sendVideo_Stop - procedure START");

        if (!videoPipelineState.equals(PipelineState.UNINITIALIZED)) {
            try {
                sendVideoTimer.purge();
                sendVideoTimer.cancel();
            } catch (Exception e) {
                logger.warn("GStreamerManagement - sendVideo_Stop -  sendVideoTimer purge/cancel failed", e);
            }

            mMulticamRotationManagerCyclicTask.stop();
            if (status.amIConnected) {
                final CountDownLatch wampCallCompleted = new CountDownLatch(1);
                logger.info("GStreamerManagement - sendVideo_Stop - Calling streamStop...");
                try {
                    status.wampClient.call("si.ralvelix.message.stream_stop", Settings.ServiceType.VIDEOIN)
                            .observeOn(status.applicationScheduler)
                            .subscribe(new Action1<Reply>() {
                                           @Override
                                           public void call(Reply reply) {
                                               logger.debug("GStreamerManagement - sendVideo_Stop - streamStop CALLED!");
                                               wampCallCompleted.countDown();
                                           }
                                       },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable error) {
                                            logger.warn("GStreamerManagement - sendVideo_Stop - call of streamStop failed: " + error.getMessage());
                                            wampCallCompleted.countDown();
                                        }
                                    });
                } catch (Exception e) {
                    logger.warn("GStreamerManagement - sendVideo_Stop - call of streamStop exception: " + e.getMessage());
                    wampCallCompleted.countDown();
                }
                try {
                    // await has no timeout. It returns once a callback or the catch block counts
                    // down, or when the thread is interrupted.
                    wampCallCompleted.await();
                } catch (InterruptedException e) {
                    logger.error("GStreamerManagement - sendVideo_Stop - cannot wait for the completion of the wamp call", e);
                }
            } else {
                logger.info("GStreamerManagement - sendVideo_Stop - No more connected");
            }
            logger.info("GStreamerManagement - sendVideo_Stop - Stop video pipeline, calling nativeFinalizePipeline...");
            nativeFinalizePipeline(VIDEO_TX_PIPELINE);
            videoPipelineState = PipelineState.UNINITIALIZED;
        } else {
            logger.debug("GStreamerManagement - sendVideo_Stop - Pipeline not initialized");
        }
        sendVideoMutex.unlock();
        logger.info("GStreamerManagement - sendVideo_Stop - procedure END");
    }

    /**
     * The counter is incremented on the calling thread. The worker stops the video synchronously,
     * then after one second asks for a new pipeline if multicam is still started. The retry only
     * prepares the pipeline; sendVideo_Start must still launch it.
     */
    public void sendVideo_Fail() {
        sendVideoConsecutiveFailsCounter++;
        logger.info("GStreamerManagement - sendVideo_Fail - procedure number = " + sendVideoConsecutiveFailsCounter);
        new Thread(new Runnable() {
            @Override
            public void run() {
                logger.info("GStreamerManagement - sendVideo_Fail - Stop video..");
                sendVideo_Stop();
                if (sendVideoConsecutiveFailsCounter > Settings.MAX_CONSECUTIVE_FAILS_ALLOWED) {
                    logger.info("GStreamerManagement - sendVideo_Fail - MAX_CONSECUTIVE_FAILS_ALLOWED reached!");
                } else {
                    logger.info("GStreamerManagement - sendVideo_Fail - Video stopped! Waiting...");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        logger.error("GStreamerManagement - sendVideo_Fail - error when sleeping for retention", e);
                    }
                    if (status.multicamStarted) {
                        logger.info("GStreamerManagement - sendVideo_Fail - Waited, start Video");
                        // A failed request counts as another failure and starts a new worker. The
                        // recursion ends once the counter passes
                        // Settings.MAX_CONSECUTIVE_FAILS_ALLOWED, or when multicam stops.
                        if (sendVideo_Start_Request()) {
                            logger.info("GStreamerManagement - sendVideo_Fail - Video started!");
                        } else {
                            sendVideo_Fail();
                            logger.info("GStreamerManagement - sendVideo_Fail - Video NOT started!");
                        }
                    } else {
                        logger.info("GStreamerManagement - sendVideo_Fail - Waited, conditions changed, cannot start video!");
                    }
                }
            }
        }).start();
    }

    private void sendVideo_Done() {
        logger.info("GStreamerManagement - sendVideo_Done - procedure");
        // Posted each time frames are reported on the video pipeline, before the counter reset,
        // the Timer cancel and the start of the rotation task.
        BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.LOAD_SESSION_PLAYER_PAGE));
        sendVideoConsecutiveFailsCounter = 0;
        try {
            sendVideoTimer.purge();
            sendVideoTimer.cancel();
        } catch (Exception e) {
            logger.warn("GStreamerManagement - sendVideo_Done - Cannot purge/cancel sendVideoTimer", e);
        }

        mMulticamRotationManagerCyclicTask.start();
    }
    //endregion

    //region [MIRROR]
    public boolean showPresenterMirror_Start() {
        logger.info("GStreamerManagement - showPresenterMirror_Start - procedure - status.receivingPresenterSessionId = " + status.receivingPresenterSessionId);
        final boolean[] started = {false};
        final boolean[] threadEnded = {true};
        final String[] mixerPipeline = {""};
        showPresenterMirrorMutex.lock();
        try {
            logger.info("GStreamerManagement - showPresenterMirror_Start - procedure START");

            if (mirrorReceivingPipelineState.equals(PipelineState.UNINITIALIZED)) {
                try {
                    showPresenterMirrorTimer.purge();
                    showPresenterMirrorTimer.cancel();
                } catch (Exception e) {
                    logger.warn("GStreamerManagement - showPresenterMirror_Start - Cannot purge/cancel showPresenterMirrorTimer", e);
                }

                // Set before the Timer is scheduled, so a Timer firing during the hub call still
                // ends the wait loop below.
                threadEnded[0] = false;
                showPresenterMirrorTimer = new Timer();
                showPresenterMirrorTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        logger.info("GStreamerManagement - showPresenterMirror_Start - showPresenterMirrorTimer - TimerTask");
                        try {
                            showPresenterMirrorTimer.purge();
                            showPresenterMirrorTimer.cancel();
                        } catch (Exception e) {
                            logger.warn("GStreamerManagement - showPresenterMirror_Start - showPresenterMirrorTimer - TimerTask: Cannot purge/cancel showPresenterMirrorTimer", e);
                        }
                        showPresenterMirror_Fail();
                        threadEnded[0] = true;
                    }
                }, Settings.MILLISECONDS_PIPELINE_SETUP);

                logger.info("GStreamerManagement - showPresenterMirror_Start - Asking pipeline to hub...");
                try {
                    String playerType = NetworkCommunication.getInstance().getDeviceType();
                    String videoCodecRX = Settings.CodecType.H264;
                    status.wampClient.call("si.ralvelix.message.stream_get_pipeline", String.class, status.localIP, playerType, Settings.ServiceType.SCREENIN, videoCodecRX, status.receivingPresenterSessionId)
                            .observeOn(status.applicationScheduler)
                            .subscribe(new Action1<String>() {
                                           @Override
                                           public void call(String pipelineReceived) {
                                               mixerPipeline[0] = pipelineReceived;
                                               threadEnded[0] = true;
                                           }
                                       },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable error) {
                                            logger.warn("GStreamerManagement - showPresenterMirror_Start - Call of streamGetPipeline failed: " + error.getMessage());
                                            mixerPipeline[0] = "";
                                            threadEnded[0] = true;
                                        }
                                    });
                } catch (Exception e) {
                    logger.warn("GStreamerManagement - showPresenterMirror_Start - Call of streamGetPipeline exception: " + e.getMessage());

                    mixerPipeline[0] = "";
                    threadEnded[0] = true;
                }

                while (!threadEnded[0]) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // An empty answer returns false. The armed Timer is not cancelled here, so it
                // later calls showPresenterMirror_Fail unless a stop cancels it.
                if (mixerPipeline[0].equals("")) {
                    logger.info("GStreamerManagement - showPresenterMirror_Start - Hub returned empty pipeline!");
                } else {
                    String pipeline = mixerPipeline[0] + " ! watchdog name=watchdog timeout=0 " +
                            "! queue max-size-buffers=0 max-size-bytes=0 max-size-time=1 leaky=2 name=queuepreoutputsink ! glupload ! glcolorconvert name=screen_in_colorconvert " +
                            "! glimagesinkelement name=sink sync=0 async=0 pixel-aspect-ratio=1/1 force-aspect-ratio=1";
                    pipeline = pipeline.replace("[HUBIP]", status.hubIP);
                    // Replaces an exact AAC caps string with a queue. A hub string that differs in
                    // any character is left unchanged.
                    pipeline = pipeline.replace("avdec_aac ! capsfilter caps=audio/x-raw,format=F32LE,rate=44100,channels=2,layout=interleaved ! ", "avdec_aac ! queue max-size-bytes=0 max-size-time=1 max-size-buffers=0 ! ");
                    // When the user has not disabled hardware decoding, every occurrence of
                    // openh264dec or vp8dec is replaced by the element names held in
                    // status.H264Decoder and status.VP8Decoder.
                    if(status.isHardwareDecoderDisabledFromUser){
                        logger.info("GStreamerManagement - showPresenterMirror_Start - using SW decoder for user decision");
                    }else{
                        if(pipeline.contains("openh264dec")){
                            logger.info(String.format("GStreamerManagement - showPresenterMirror_Start - using %s HW decoder", status.H264Decoder));
                            pipeline = pipeline.replace("openh264dec", status.H264Decoder);
                        }
                        if(pipeline.contains("vp8dec")){
                            logger.info(String.format("GStreamerManagement - showPresenterMirror_Start - using %s HW decoder", status.VP8Decoder));
                            pipeline = pipeline.replace("vp8dec", status.VP8Decoder);
                        }
                    }
                    logger.info("PIPELINE SCREENIN -> " + pipeline);
                    logger.info("GStreamerManagement - showPresenterMirror_Start - Calling nativeInitPipeline...");
                    started[0] = nativeInitPipeline(SCREEN_RX_PIPELINE, pipeline, status.hubIP, "", "", 0, 0, 0, 0, 0, 0, status.cryptKey.getBytes(), status.cryptIv.getBytes());

                    logger.info("GStreamerManagement - showPresenterMirror_Start - nativeInitPipeline returned " + started[0]);
                    if (started[0]) {
                        mirrorReceivingPipelineState = PipelineState.NATIVE_LAUNCHED;
                        if (currentAvailableSurface != null) {
                            nativeSurfaceInitPipeline(SCREEN_RX_PIPELINE, currentAvailableSurface);
                        }
                    }
                }
            } else {
                logger.info("GStreamerManagement - showPresenterMirror_Start - Pipeline already initialized");
                started[0] = true;
            }
        } finally {
            showPresenterMirrorMutex.unlock();
        }
        logger.info("GStreamerManagement - showPresenterMirror_Start - procedure END");

        return started[0];
    }

    /**
     * Cancels the Timer even when no pipeline exists. The receiving session id is cleared only
     * when a pipeline was actually finalized.
     */
    public void showPresenterMirror_Stop() {
        logger.info("GStreamerManagement - showPresenterMirror_Stop - procedure");
        showPresenterMirrorMutex.lock();
        try {
            logger.info("GStreamerManagement - showPresenterMirror_Stop - procedure START");
            try {
                showPresenterMirrorTimer.purge();
                showPresenterMirrorTimer.cancel();
            } catch (Exception e) {
                logger.warn("GStreamerManagement - showPresenterMirror_Stop - Cannot purge/cancel showPresenterMirrorTimer", e);
            }

            if (!mirrorReceivingPipelineState.equals(PipelineState.UNINITIALIZED)) {
                logger.info("GStreamerManagement - showPresenterMirror_Stop - Stop mirror pipeline, calling nativeFinalizePipeline...");
                nativeFinalizePipeline(SCREEN_RX_PIPELINE);
                status.receivingPresenterSessionId = "";
                mirrorReceivingPipelineState = PipelineState.UNINITIALIZED;
            } else {
                logger.info("GStreamerManagement - showPresenterMirror_Stop - Pipeline not initialized");
            }
        } finally {
            showPresenterMirrorMutex.unlock();
        }
        logger.info("GStreamerManagement - showPresenterMirror_Stop - procedure END");
    }

    /**
     * The worker holds showPresenterMirrorMutex through the stop, the one-second wait and any
     * restart. Reentrancy lets its nested Stop and Start lock it again. Above the limit it asks
     * the UI to disconnect instead of retrying.
     */
    public void showPresenterMirror_Fail() {
        logger.info("GStreamerManagement - showPresenterMirror_Fail");
        new Thread(new Runnable() {
            @Override
            public void run() {
                showPresenterMirrorMutex.lock();
                try {
                    showPresenterMirrorConsecutiveFailsCounter++;
                    logger.info("GStreamerManagement - showPresenterMirror_Fail - retries counter: " + showPresenterMirrorConsecutiveFailsCounter);
                    logger.info("GStreamerManagement - showPresenterMirror_Fail - stopping receiving presenter...");
                    // Saved before showPresenterMirror_Stop clears
                    // status.receivingPresenterSessionId, so the same presenter can be tried
                    // again.
                    String previousReceivingPresenterSessionId = status.receivingPresenterSessionId;
                    showPresenterMirror_Stop();
                    if (showPresenterMirrorConsecutiveFailsCounter > Settings.MAX_CONSECUTIVE_FAILS_ALLOWED) {
                        logger.info("GStreamerManagement - showPresenterMirror_Fail - MAX_CONSECUTIVE_FAILS_ALLOWED reached!");
                        BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.DISCONNECT));
                    } else {
                        logger.info("GStreamerManagement - showPresenterMirror_Fail - Receiving mirror stopped, waiting...");
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        logger.info("GStreamerManagement - showPresenterMirror_Fail - receiving presenter stopped! previousReceivingPresenterSessionId = " + previousReceivingPresenterSessionId);
                        PresenterInfo selectedPresenter = null;
                        if (!status.presenters.containsKey(previousReceivingPresenterSessionId) || !status.presenters.get(previousReceivingPresenterSessionId).streamAvailable) {
                            // fall back to the presenter with the lowest position
                            int lowestPosition = 1000;
                            // Positions at or above the 1000 starting bound are never chosen.
                            // Example: presenters at positions 2 and 0 select the one at 0. An
                            // empty map leaves selectedPresenter null.
                            for (PresenterInfo presenter : status.presenters.values()) {
                                if (presenter.position < lowestPosition) {
                                    lowestPosition = presenter.position;
                                    selectedPresenter = presenter;
                                }
                            }
                        } else {
                            selectedPresenter = status.presenters.get(previousReceivingPresenterSessionId);
                        }

                        if (selectedPresenter != null) {
                            if (selectedPresenter.streamAvailable) {
                                // Recorded even when the presenter is paused, so a later start
                                // uses this presenter.
                                status.receivingPresenterSessionId = selectedPresenter.id;
                                if (selectedPresenter.paused) {
                                    logger.info("GStreamerManagement - showPresenterMirror_Fail - Presenter stream is paused...");
                                } else {
                                    logger.info("GStreamerManagement - showPresenterMirror_Fail - Try receiving presenter stream...");
                                    if (status.amIConnected) {
                                        // Restarts only while this session is not itself a
                                        // presenter. A presenting device does not show another
                                        // presenter's screen.
                                        if (!status.presenters.containsKey(status.sessionID)) {
                                            logger.info("GStreamerManagement - showPresenterMirror_Fail - SCREEN_RX_PIPELINE - starting receiving presenter stream...");
                                            if (!showPresenterMirror_Start()) {
                                                logger.info("GStreamerManagement - showPresenterMirror_Fail - showPresenterMirror_Start returned false! showPresenterMirror_Fail...");
                                                // Each failed restart schedules another worker. That
                                                // worker waits for this thread to release the mutex
                                                // and then counts one more failure.
                                                showPresenterMirror_Fail();
                                                logger.info("GStreamerManagement - showPresenterMirror_Fail - showPresenterMirror_Start returned false! showPresenterMirror_Fail done!");
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            logger.info("GStreamerManagement - showPresenterMirror_Fail - Presenter not available");
                        }
                    }
                } finally {
                    showPresenterMirrorMutex.unlock();
                }
            }
        }).start();
    }

    /**
     * Called when frames reach the receive pipeline. It resets the counter and cancels the Timer,
     * so the setup timeout cannot fail a running stream.
     */
    private void showPresenterMirror_Done() {
        logger.info("GStreamerManagement - showPresenterMirror_Done - procedure");
        showPresenterMirrorConsecutiveFailsCounter = 0;
        try {
            showPresenterMirrorTimer.purge();
            showPresenterMirrorTimer.cancel();
        } catch (Exception e) {
            logger.warn("GStreamerManagement - showPresenterMirror_Done - Cannot purge/cancel showPresenterMirrorTimer", e);
        }
    }
    //endregion

    //region [LISTEN PRESENTER MIRROR]
    public boolean listenPresenterMirror_Start() {
        logger.info("GStreamerManagement - listenPresenterMirror_Start - procedure - status.receivingPresenterSessionId = " + status.receivingPresenterSessionId);
        final boolean[] started = {false};
        final boolean[] threadEnded = {true};
        final String[] mixerPipeline = {""};
        listenPresenterMirrorMutex.lock();
        try {
            logger.info("GStreamerManagement - listenPresenterMirror_Start - procedure START");
            if (audioMirrorReceivingPipelineState.equals(PipelineState.UNINITIALIZED)) {
                try {
                    listenPresenterMirrorTimer.purge();
                    listenPresenterMirrorTimer.cancel();
                } catch (Exception e) {
                    logger.warn("GStreamerManagement - listenPresenterMirror_Start - Cannot purge/cancel showPresenterMirrorTimer", e);
                }
                listenPresenterMirrorTimer = new Timer();
                listenPresenterMirrorTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        logger.info("GStreamerManagement - listenPresenterMirrorTimer_Task - procedure");
                        try {
                            listenPresenterMirrorTimer.purge();
                            listenPresenterMirrorTimer.cancel();
                        } catch (Exception e) {
                            logger.warn("GStreamerManagement - listenPresenterMirrorTimer_Task - Cannot purge/cancel listenPresenterMirrorTimer", e);
                        }
                        listenPresenterMirror_Fail();
                        threadEnded[0] = true;
                    }
                }, Settings.MILLISECONDS_PIPELINE_SETUP);
                threadEnded[0] = false;

                logger.info("GStreamerManagement - listenPresenterMirror_Start - Asking pipeline to hub...");
                try {

                    String playerType = NetworkCommunication.getInstance().getDeviceType();
                    String audioCodecRX = Settings.CodecType.H264;
                    status.wampClient.call("si.ralvelix.message.stream_get_pipeline", String.class, status.localIP, playerType, Settings.ServiceType.AUDIOIN, audioCodecRX, status.receivingPresenterSessionId)
                            .observeOn(status.applicationScheduler)
                            .subscribe(new Action1<String>() {
                                           @Override
                                           public void call(String pipelineReceived) {
                                               mixerPipeline[0] = pipelineReceived;
                                               threadEnded[0] = true;
                                           }
                                       },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable error) {
                                            logger.warn("GStreamerManagement - listenPresenterMirror_Start - Call of streamGetPipeline failed: " + error.getMessage());
                                            mixerPipeline[0] = "";
                                            threadEnded[0] = true;
                                        }
                                    });
                } catch (Exception e) {
                    logger.warn("GStreamerManagement - listenPresenterMirror_Start - Call of streamGetPipeline exception: " + e.getMessage());
                    mixerPipeline[0] = "";
                    threadEnded[0] = true;
                }
                while (!threadEnded[0]) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (mixerPipeline[0].equals("")) {
                    logger.info("GStreamerManagement - listenPresenterMirror_Start - Hub returned empty pipeline!");
                    started[0] = false;
                } else {
                    String pipeline = mixerPipeline[0];
                    pipeline = pipeline.replace("[HUBIP]", status.hubIP);
                    // A watchdog and a dropping queue go in front of every autoaudiosink, and the
                    // two exact F32LE caps strings are removed. Strings that differ from them are
                    // left unchanged.
                    pipeline = pipeline.replace("autoaudiosink", "watchdog name=watchdog timeout=0 ! queue max-size-buffers=0 max-size-bytes=0 max-size-time=1 leaky=2 name=queuepreoutputsink ! autoaudiosink");
                    pipeline = pipeline.replace("capsfilter caps=audio/x-raw,format=F32LE,rate=44100,channels=2,layout=interleaved ! ", "");
                    pipeline = pipeline.replace("audio/x-raw,format=F32LE,layout=interleaved,rate=44100,channels=2 ! ", "");
                    pipeline = pipeline.replace("gdpdepay name=DECRYPTION:SRC", "gdpdepay");
                    logger.info("PIPELINE AUDIOIN -> " + pipeline);
                    logger.info("GStreamerManagement - listenPresenterMirror_Start - Calling nativeInitPipeline...");
                    started[0] = nativeInitPipeline(AUDIO_SCREEN_RX_PIPELINE, pipeline, status.hubIP, "", "", 0, 0, 0, 0, 0, 0, status.cryptKey.getBytes(), status.cryptIv.getBytes());

                    logger.info("GStreamerManagement - listenPresenterMirror_Start - nativeInitPipeline returned " + started[0]);
                    if (started[0]) {
                        audioMirrorReceivingPipelineState = PipelineState.NATIVE_LAUNCHED;
                    }
                }
            } else {
                logger.info("GStreamerManagement - listenPresenterMirror_Start - Pipeline already initialized");
                started[0] = true;
            }
        } finally {
            listenPresenterMirrorMutex.unlock();
        }

        logger.info("GStreamerManagement - listenPresenterMirror_Start - procedure END");
        return started[0];
    }

    /**
     * Unlike showPresenterMirror_Stop, this keeps status.receivingPresenterSessionId, so
     * listenPresenterMirror_Fail can restart audio for the same presenter.
     */
    public void listenPresenterMirror_Stop() {
        logger.info("GStreamerManagement - listenPresenterMirror_Stop - procedure");
        listenPresenterMirrorMutex.lock();
        try {
            logger.info("GStreamerManagement - listenPresenterMirror_Stop - procedure START");
            try {
                listenPresenterMirrorTimer.purge();
                listenPresenterMirrorTimer.cancel();
            } catch (Exception e) {
                logger.warn("GStreamerManagement - listenPresenterMirror_Stop - Cannot purge/cancel listenPresenterMirrorTimer", e);
            }
            if (!audioMirrorReceivingPipelineState.equals(PipelineState.UNINITIALIZED)) {
                logger.info("GStreamerManagement - listenPresenterMirror_Stop - Stop mirror pipeline, calling nativeFinalizePipeline...");
                nativeFinalizePipeline(AUDIO_SCREEN_RX_PIPELINE);
                audioMirrorReceivingPipelineState = PipelineState.UNINITIALIZED;
            } else {
                logger.info("GStreamerManagement - listenPresenterMirror_Stop - Pipeline not initialized");
            }
        } finally {
            listenPresenterMirrorMutex.unlock();
        }
        logger.info("GStreamerManagement - listenPresenterMirror_Stop - procedure END");
    }

    /**
     * The logged number is the value before this failure is counted. Above the limit it only logs,
     * with no disconnect, unlike showPresenterMirror_Fail.
     */
    public void listenPresenterMirror_Fail() {
        logger.info("GStreamerManagement - listenPresenterMirror_Fail - procedure number = " + listenPresenterMirrorConsecutiveFailsCounter);

        new Thread(new Runnable() {
            @Override
            public void run() {
                listenPresenterMirrorMutex.lock();
                try {
                    listenPresenterMirrorConsecutiveFailsCounter++;
                    logger.info("GStreamerManagement - listenPresenterMirror_Fail - stopping receiving presenter...");
                    listenPresenterMirror_Stop();

                    if (listenPresenterMirrorConsecutiveFailsCounter > Settings.MAX_CONSECUTIVE_FAILS_ALLOWED) {
                        logger.info("GStreamerManagement - listenPresenterMirror_Fail - MAX_CONSECUTIVE_FAILS_ALLOWED reached!");
                    } else {
                        logger.info("GStreamerManagement - listenPresenterMirror_Fail - Receiving mirror stopped, waiting...");
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        logger.info("GStreamerManagement - listenPresenterMirror_Fail - receiving presenter stopped! status.receivingPresenterSessionId = " + status.receivingPresenterSessionId);
                        // Retries only for a non-empty session id that is still in the presenter
                        // list and reports audioStreamAvailable.
                        if (status.receivingPresenterSessionId.isEmpty()) {
                            logger.info("GStreamerManagement - listenPresenterMirror_Fail - Presenter not receiving");
                        } else if (!status.presenters.containsKey(status.receivingPresenterSessionId)) {
                            logger.info("GStreamerManagement - listenPresenterMirror_Fail - Presenter not available");
                        } else if (status.presenters.get(status.receivingPresenterSessionId).audioStreamAvailable) {
                            logger.info("GStreamerManagement - listenPresenterMirror_Fail - AUDIO_SCREEN_RX_PIPELINE - starting receiving presenter stream...");
                            if (!listenPresenterMirror_Start()) {
                                logger.info("GStreamerManagement - listenPresenterMirror_Fail - listenPresenterMirror_Start returned false! listenPresenterMirror_Fail...");
                                listenPresenterMirror_Fail();
                                logger.info("GStreamerManagement - listenPresenterMirror_Fail - listenPresenterMirror_Start returned false! listenPresenterMirror_Fail done!");
                            }
                        } else {
                            logger.info("GStreamerManagement - listenPresenterMirror_Fail - Presenter audio not available");
                        }
                    }
                } finally {
                    listenPresenterMirrorMutex.unlock();
                }
            }
        }).start();
    }

    /**
     * Called when frames reach the audio pipeline. It clears the counter and cancels the setup
     * Timer.
     */
    private void listenPresenterMirror_Done() {
        logger.info("GStreamerManagement - listenPresenterMirror_Done - procedure");
        listenPresenterMirrorConsecutiveFailsCounter = 0;
        try {
            listenPresenterMirrorTimer.purge();
            listenPresenterMirrorTimer.cancel();
        } catch (Exception e) {
            logger.warn("GStreamerManagement - listenPresenterMirror_Done - Cannot purge/cancel listenPresenterMirrorTimer", e);
        }
    }
    //endregion

    // The front and rear camera resolutions that findBestCaptureResolution and
    // findBestCaptureResolutionRear choose from.
    private void readCameraResolutions() {
        for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            // Each camera is opened only to read its preview sizes and is released at once.
            // Camera.open throws a RuntimeException when the camera cannot be opened.
            Camera camera = Camera.open(cameraId);
            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
            camera.release();
            // With several cameras facing the same way, the one with the highest id overwrites the
            // list.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                availableResolutions = sizes;
            } else {
                availableResolutionsRear = sizes;
            }
        }
    }

    /**
     * Fills status.expectedResolutionVTX with the requested size and picks the front preview size
     * with the most efficient pixels. The score sums overlap with the requested size in both
     * orientations, and ties go to the size with fewer wasted pixels. An empty list leaves
     * status.cameraResolutionVTX unchanged.
     */
    private void findBestCaptureResolution() {
        logger.info("GStreamerManagement - findBestCaptureResolution - procedure!");
        if (!availableResolutions.isEmpty()) {
            int neededWidth = status.parametersVTX.getWidth();
            int neededHeight = status.parametersVTX.getHeight();

            status.expectedResolutionVTX.clear();
            status.expectedResolutionVTX.put("width", neededWidth);
            status.expectedResolutionVTX.put("height", neededHeight);
            status.expectedResolutionVTX.put("frameRate", status.parametersVTX.getFrameRate());

            // The -1 start means the first size always wins its comparison, since efficient pixels
            // are never negative. So a non-empty list always yields a valid index.
            int saved_efficient_pixels = -1;
            int saved_wasted_pixels = 0;
            int matchingResolutionID = -1;

            int resId = 0;
            for (Camera.Size availableResolution : availableResolutions) {
                int availableWidth = availableResolution.width;
                int availableHeight = availableResolution.height;

                // Example for a request of 1280 by 720: a 1280 by 720 size scores 921600 + 518400
                // = 1440000. A 1920 by 1080 size scores 921600 + 777600 = 1699200, so the larger
                // size wins because it also covers the rotated frame.
                int efficient_pixels =
                        Math.min(availableWidth, neededWidth) * Math.min(availableHeight, neededHeight) +
                                Math.min(availableWidth, neededHeight) * Math.min(availableHeight, neededWidth);
                // Pixels captured beyond the overlap, counted over both orientations. Example:
                // 1280 by 720 wastes 2 × 921600 - 1440000 = 403200.
                int wasted_pixels = (availableWidth * availableHeight) * 2 - efficient_pixels;

                if ((efficient_pixels > saved_efficient_pixels) || ((efficient_pixels == saved_efficient_pixels) && (wasted_pixels < saved_wasted_pixels))) {
                    saved_efficient_pixels = efficient_pixels;
                    saved_wasted_pixels = wasted_pixels;
                    matchingResolutionID = resId;
                }
                resId++;
            }

            status.cameraResolutionVTX.clear();
            status.cameraResolutionVTX.put("width", availableResolutions.get(matchingResolutionID).width);
            status.cameraResolutionVTX.put("height", availableResolutions.get(matchingResolutionID).height);
            status.cameraResolutionVTX.put("frameRate", status.parametersVTX.getFrameRate());
        }
    }

    /**
     * Same scoring as findBestCaptureResolution, over availableResolutionsRear. A change to one
     * should be made to both.
     */
    private void findBestCaptureResolutionRear() {
        logger.info("GStreamerManagement - findBestCaptureResolutionRear - procedure!");
        if (!availableResolutionsRear.isEmpty()) {
            int neededWidth = status.parametersVTX.getWidth();
            int neededHeight = status.parametersVTX.getHeight();

            status.expectedResolutionVTX.clear();
            status.expectedResolutionVTX.put("width", neededWidth);
            status.expectedResolutionVTX.put("height", neededHeight);
            status.expectedResolutionVTX.put("frameRate", status.parametersVTX.getFrameRate());

            int saved_efficient_pixels = -1;
            int saved_wasted_pixels = 0;
            int matchingResolutionID = -1;

            int resId = 0;
            for (Camera.Size availableResolution : availableResolutionsRear) {
                int availableWidth = availableResolution.width;
                int availableHeight = availableResolution.height;

                int efficient_pixels =
                        Math.min(availableWidth, neededWidth) * Math.min(availableHeight, neededHeight) +
                                Math.min(availableWidth, neededHeight) * Math.min(availableHeight, neededWidth);
                int wasted_pixels = (availableWidth * availableHeight) * 2 - efficient_pixels;

                if ((efficient_pixels > saved_efficient_pixels) || ((efficient_pixels == saved_efficient_pixels) && (wasted_pixels < saved_wasted_pixels))) {
                    saved_efficient_pixels = efficient_pixels;
                    saved_wasted_pixels = wasted_pixels;
                    matchingResolutionID = resId;
                }
                resId++;
            }

            status.cameraResolutionVTX.clear();
            status.cameraResolutionVTX.put("width", availableResolutionsRear.get(matchingResolutionID).width);
            status.cameraResolutionVTX.put("height", availableResolutionsRear.get(matchingResolutionID).height);
            status.cameraResolutionVTX.put("frameRate", status.parametersVTX.getFrameRate());
        }
    }

    /**
     * Reads the display rotation, then adds one quarter turn when the reported rotation disagrees
     * with the display's actual aspect. Example: rotation 0 on a 1920 by 1080 display becomes 1,
     * and rotation 3 on a 1080 by 1920 display becomes 0.
     */
    public void updateRotation() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        status.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        WindowManager display = (WindowManager) status.currentActivity.getSystemService(Context.WINDOW_SERVICE);
        currentRotation = display.getDefaultDisplay().getRotation();

        if ((currentRotation == 0 || currentRotation == 2) && (displayMetrics.widthPixels > displayMetrics.heightPixels)) //LANDSCAPE ROTATION correction
        {
            currentRotation++;
            currentRotation %= 4;
        }
        // The two corrections need opposite aspects, so at most one of them applies in a call.
        if ((currentRotation == 1 || currentRotation == 3) && (displayMetrics.widthPixels < displayMetrics.heightPixels)) //PORTRAIT ROTATION correction
        {
            currentRotation++;
            currentRotation %= 4;
        }
    }

    /**
     * Answers from currentRotation as updateRotation last set it. The display metrics are read
     * only for the log line.
     */
    public boolean isScreenLandscape() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        status.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        logger.debug(String.format("GStreamerManagement - isScreenLandscape - w: %s, h: %s, r: %s", displayMetrics.widthPixels, displayMetrics.heightPixels, currentRotation));
        boolean result = currentRotation == 1 || currentRotation == 3;
        return result;
    }

    /**
     * Returns width and height for the outgoing screen, swapped in portrait. Example: parameters
     * of 1920 by 1080 give (1080, 1920) when status.currentOrientation is portrait. Returns null
     * only when no parameters can be found.
     */
    private Pair<Integer, Integer> getScreenTXDimensions() {
        if (screenTxParameters == null) {
            screenTxParameters = status.getScreenTxPresentationParameters();
        }

        if (screenTxParameters == null) {
            logger.error("GStreamerManagement - getScreenTXDimensions - screenTxParameters is null");
            return null;
        }

        if (status.currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            return new Pair<>(screenTxParameters.getHeight(), screenTxParameters.getWidth());
        else
            return new Pair<>(screenTxParameters.getWidth(), screenTxParameters.getHeight());
    }

    /**
     * Recomputes the crop and overlay layout for the current orientation. Native code is updated
     * only when the outgoing pipeline is NATIVE_LAUNCHED or PLAYING; earlier states rely on the
     * next pipeline build to pick up the values.
     */
    public void updateScreenTXDimensions() {
        Pair<Integer, Integer> screenDimensions = getScreenTXDimensions();

        if (screenDimensions == null) {
            logger.error("GStreamerManagement - updateScreenTXDimensions - screenDimensions is null");
            return;
        }

        if (screenTxParameters == null) {
            logger.error("GStreamerManagement - updateScreenTXDimensions - screenTxParameters is null");
            return;
        }

        // Same crop arithmetic as sendPresenterMirror_Start_Request, so a running pipeline gets
        // the amounts a rebuild would use.
        int maxScreenDim = screenTxParameters.getMaxDimension();
        int lrCrop = (maxScreenDim - screenDimensions.first) / 2;
        int tbCrop = (maxScreenDim - screenDimensions.second) / 2;

        logger.debug(String.format("GStreamerManagement - updateScreenTXDimensions - lrCrop: %s; tbCrop %s", lrCrop, tbCrop));

        mOnScreenDisplayData.refresh(status, screenDimensions.first, screenDimensions.second, false, false);


        logger.debug(String.format("GStreamerManagement - updateScreenTXDimensions - mOnScreenDisplayData %s", mOnScreenDisplayData));

        if (mirrorSendingPipelineState.compareTo(PipelineState.NATIVE_LAUNCHED) >= 0) {
            nativeUpdateScreenTx(
                    lrCrop,
                    tbCrop,
                    mOnScreenDisplayData.getPauseOffsetX(), mOnScreenDisplayData.getPauseOffsetY(), mOnScreenDisplayData.getPauseOverlayWidth(), mOnScreenDisplayData.getPauseOverlayHeight(),
                    mOnScreenDisplayData.getTextBackgroundOffsetX(), mOnScreenDisplayData.getTextBackgroundOffsetY(), mOnScreenDisplayData.getTextBackgroundOverlayWidth(), mOnScreenDisplayData.getTextBackgroundOverlayHeight(),
                    mOnScreenDisplayData.getTextDeltaX(), mOnScreenDisplayData.getTextDeltaY(),
                    mOnScreenDisplayData.getLogoOffsetX(), mOnScreenDisplayData.getLogoOffsetY(), mOnScreenDisplayData.getLogoOverlayWidth(), mOnScreenDisplayData.getLogoOverlayHeight()
            );
        }
    }

    /**
     * These values follow GStreamer's GstState numbering for NULL, READY, PAUSED and PLAYING,
     * which the native side reports to fromNativeSetCurrentState.
     */
    private final int GST_STATE_NULL = 1;
    private final int GST_STATE_READY = 2;
    private final int GST_STATE_PAUSED = 3;
    private final int GST_STATE_PLAYING = 4;

    static {
        // Runs once, when the class is first loaded and before any instance exists. A missing
        // library throws UnsatisfiedLinkError, and the class then fails to initialize.
        System.loadLibrary("gstreamer_android");
        System.loadLibrary("gstreamer_code");
        nativeClassInit();
    }

}

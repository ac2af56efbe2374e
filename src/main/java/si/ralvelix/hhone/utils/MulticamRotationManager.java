/*
 * Keeps the webcam pipeline's rotation and crop in line with the screen orientation by polling.
 * The constructor wraps the instance in a CyclicTaskExecutor on the fair thread pool with period
 * TASK_PERIOD, and each run compares the current orientation with the last one applied. If they
 * differ, rotateCamera computes a rotation and crop from the display and the camera and expected
 * resolutions in Status, then passes them to GStreamerManagement's native call. The orientation is
 * recorded only after a change is actually sent, which happens only while the video pipeline is
 * PLAYING, so a pending change is retried on every tick until then. While screen mirroring is
 * PLAYING, a display set through setScreenShareServiceDisplay replaces the activity's display.
 */
package si.ralvelix.hhone.utils;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.ralvelix.hhone.concurrent.CyclicTaskExecutor;
import si.ralvelix.hhone.concurrent.ThreadPoolsKt;
import si.ralvelix.hhone.singleton.GStreamerManagement;
import si.ralvelix.hhone.singleton.Status;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
import static android.view.Surface.ROTATION_0;
import static android.view.Surface.ROTATION_180;
import static android.view.Surface.ROTATION_270;
import static android.view.Surface.ROTATION_90;
import static si.ralvelix.hhone.utils.LogUtilsKt.appendTag;
import static si.ralvelix.hhone.utils.LogUtilsKt.buildLog;

public class MulticamRotationManager implements Runnable {
    private static final String TAG = "MulticamRotationManager";
    private static final Logger logger = LoggerFactory.getLogger(TAG);
    /**
     * Period handed to CyclicTaskExecutor for this task.
     */
    private static final long TASK_PERIOD = 500L;

    // Display used instead of the activity display while the screen is being mirrored
    private Display mScreenShareServiceDisplay;

    private CyclicTaskExecutor mMulticamRotationManagerTask;

    private GStreamerManagement mGStreamerManagement;
    private Status mStatus;
    private int mPreviousOrientation;

    private static MulticamRotationManager sInstance;

    /**
     * The arguments matter only on the first call; later calls return the existing instance and
     * ignore them.
     */
    public static synchronized MulticamRotationManager getInstance(Status status, GStreamerManagement gStreamerManagement) {
        if (sInstance == null) {
            sInstance = new MulticamRotationManager(status, gStreamerManagement);
        }
        return sInstance;
    }

    private MulticamRotationManager(Status status, GStreamerManagement gStreamerManagement) {
        mStatus = status;
        mGStreamerManagement = gStreamerManagement;
        // Reads the display at construction, so Status.currentActivity must already be set unless
        // a mirroring display is in use.
        mPreviousOrientation = getScreenOrientation();
        mMulticamRotationManagerTask = new CyclicTaskExecutor(this, TASK_PERIOD, ThreadPoolsKt.getFAIR_THREAD_POOL());
    }

    /**
     * Checks if the screen orientation has changed and rotates the camera if it did.
     */
    @Override
    public void run() {
        // Uses the same monitor as the synchronized rotateCamera, so a polling tick and a direct
        // call cannot interleave.
        synchronized (this) {
            if (getScreenOrientation() != mPreviousOrientation) {
                rotateCamera();
            }
        }
    }

    /**
     * Updates the rotation and cropping of the webcam pipeline to match the current display.
     */
    public synchronized void rotateCamera() {
        String tag = appendTag(TAG, "rotateCamera");

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getCurrentDisplay();
        display.getMetrics(metrics);

        // Writes into a field shared with GStreamerManagement, so the corrected rotation is
        // visible there even when the pipeline is not PLAYING.
        mGStreamerManagement.currentRotation = display.getRotation();

        /* Check if the device rotation and the screen dimensions are consistent.
         * If they are not, shift the rotation by one step.
         */
        if (((mGStreamerManagement.currentRotation == Surface.ROTATION_0 || mGStreamerManagement.currentRotation == Surface.ROTATION_180) && metrics.widthPixels > metrics.heightPixels)
                || ((mGStreamerManagement.currentRotation == Surface.ROTATION_90 || mGStreamerManagement.currentRotation == Surface.ROTATION_270) && metrics.widthPixels < metrics.heightPixels)) {
            // The rotation constants run 0 to 3, so this moves one step and wraps 3 back to 0. For
            // example, a screen at ROTATION_0 that measures 1920x1080 is treated as ROTATION_90.
            mGStreamerManagement.currentRotation = ((mGStreamerManagement.currentRotation + 1) % 4);
        }

        // When the pipeline is not playing, nothing is sent and mPreviousOrientation keeps its old
        // value, so the next tick tries again.
        if ((mGStreamerManagement.videoPipelineState.equals(GStreamerManagement.PipelineState.PLAYING))) {
            int currentWidth = mStatus.cameraResolutionVTX.get("width");
            int currentHeight = mStatus.cameraResolutionVTX.get("height");
            double actualAspectRatio = currentWidth / (double) currentHeight;
            int expectedWidth;
            int expectedHeight;
            // At ROTATION_0 or ROTATION_180 the expected output is swapped to portrait. An
            // expected 1280x720 becomes an out width of 720 and an out height of 1280, which is an
            // aspect ratio of 0.5625.
            if (mGStreamerManagement.currentRotation == Surface.ROTATION_0 || mGStreamerManagement.currentRotation == Surface.ROTATION_180) {
                expectedWidth = mStatus.expectedResolutionVTX.get("height");
                expectedHeight = mStatus.expectedResolutionVTX.get("width");
            } else {
                expectedWidth = mStatus.expectedResolutionVTX.get("width");
                expectedHeight = mStatus.expectedResolutionVTX.get("height");
            }
            double outAspectRatio = expectedWidth / (double) expectedHeight;

            int resWidth = 0;
            int resHeight = 0;

            /* Crop input image if its aspect ratio differs from the output aspect ratio. */
            if (actualAspectRatio > outAspectRatio - 0.15 && actualAspectRatio < outAspectRatio + 0.15) {
                /* If actualAspectRatio is close to (or the same as) outAspectRatio (outFormat), no cropping is needed */
                resWidth = 0;
                resHeight = 0;
            } else if (actualAspectRatio > outAspectRatio) {
                // The camera frame is wider than the output, so the same amount is trimmed from
                // the left and right. For example, 1280x720 into 0.5625 gives (1280 -
                // (int)(720*0.5625)) / 2 = (1280 - 405) / 2 = 437 per side. Ratios within 0.15 of
                // each other skip cropping.
                resWidth = (int) ((currentWidth - (int) (currentHeight * outAspectRatio)) / 2.);
                if (resWidth < 0)
                    resWidth = 0;
            } else {
                // The camera frame is taller than the output, so the top and bottom are trimmed.
                // For example, 720x1280 into 1280x720 gives (1280 - (int)(720/1.777...)) / 2 =
                // (1280 - 405) / 2 = 437 per side.
                resHeight = (int) ((currentHeight - (int) (currentWidth / outAspectRatio)) / 2.);
                if (resHeight < 0)
                    resHeight = 0;
            }

            logger.info(buildLog(tag, "Changing rotation and cropping on pipeline at runtime..."));

            int isFrontCamera = mGStreamerManagement.isFrontCamera ? 1 : 0;

            // The expected resolution is passed in its stored, unswapped order, and the rotation
            // is sent separately together with the crop margins.
            mGStreamerManagement.nativeChangeWebcamRotation(currentWidth, currentHeight, mStatus.parametersVTX.getFrameRate(),
                    resWidth, resHeight,
                    mStatus.expectedResolutionVTX.get("width"), mStatus.expectedResolutionVTX.get("height"),
                    mGStreamerManagement.currentRotation, isFrontCamera);
            // Records the orientation only after the change has been sent, which is what stops run
            // from calling rotateCamera again on the next tick.
            mPreviousOrientation = getScreenOrientation();
        }
    }

    public CyclicTaskExecutor getMulticamRotationManagerTask() {
        return mMulticamRotationManagerTask;
    }

    /**
     * This display is used only while the mirror sending pipeline is PLAYING, and setting it to
     * null falls back to the activity's display.
     */
    synchronized void setScreenShareServiceDisplay(Display display) {
        mScreenShareServiceDisplay = display;
    }

    private synchronized Display getCurrentDisplay() {
        Display display;

        if (mGStreamerManagement.mirrorSendingPipelineState == GStreamerManagement.PipelineState.PLAYING
                && mScreenShareServiceDisplay != null) {
            display = mScreenShareServiceDisplay;
        } else {
            display = mStatus.currentActivity.getWindowManager().getDefaultDisplay();
        }
        return display;
    }

    /**
     * Turns rotation and pixel size into an ActivityInfo orientation by first working out the
     * device's natural orientation. Rotation 0 or 180 with height greater than width, or rotation
     * 90 or 270 with width greater than height, means the device is naturally portrait. A square
     * screen fails both strict comparisons and goes to the landscape-natural branch. For example,
     * a landscape-natural tablet at ROTATION_90 maps to SCREEN_ORIENTATION_PORTRAIT.
     */
    private int getScreenOrientation() {
        String tag = appendTag(TAG, "getScreenOrientation");

        Display display = getCurrentDisplay();

        int rotation = display.getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;

        // If the device's natural orientation is portrait:
        if ((rotation == ROTATION_0 || rotation == ROTATION_180) && height > width ||
                (rotation == ROTATION_90 || rotation == ROTATION_270) && width > height) {
            switch(rotation) {
                case ROTATION_0:
                    orientation = SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case ROTATION_90:
                    orientation = SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case ROTATION_180:
                    orientation = SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case ROTATION_270:
                    orientation = SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    logger.error(buildLog(tag, "Unknown screen orientation. Defaulting to portrait."));
                    orientation = SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // If the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch(rotation) {
                case ROTATION_0:
                    orientation = SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case ROTATION_90:
                    orientation = SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case ROTATION_180:
                    orientation = SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case ROTATION_270:
                    orientation = SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    logger.error(buildLog(tag, "Unknown screen orientation. Defaulting to landscape."));
                    orientation = SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }
}

/*
 * Drives the phone app through presenting. It joins a room while a second WAMP client sits in it,
 * shares the screen, and pauses, locks and stops it from the player menu and the notification. It
 * also adds, flips and removes the webcam. The helpers joinOnPhone and menu are also used by other
 * tests, so each waits for the state it produced before returning. Two tests need no hub: one
 * checks the on-screen label for a small screen, the other checks that the cycle executor can be
 * restarted after its task threw.
 */
package si.ralvelix.hhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.freedesktop.gstreamer.GStreamer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import si.ralvelix.hhone.concurrent.CyclicTaskExecutor;
import si.ralvelix.hhone.device.Device;
import si.ralvelix.hhone.fragments.SessionPlayerFragment;
import si.ralvelix.hhone.hub.Hub;
import si.ralvelix.hhone.singleton.GStreamerManagement;
import si.ralvelix.hhone.singleton.Status;
import si.ralvelix.hhone.utils.OnScreenDisplayData;
import si.ralvelix.hhone.utils.PresenterInfo;

/** Screen capture needs real pixel buffers, which Robolectric's native graphics give. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhonePresentingTest {

    static final String MULTI = "HRT_M,Multi,0,0,2,0,30,";

    /**
     * Set by the tests that start a hub and stopped after each of them. It stays null in the
     * others.
     */
    private Hub hub;

    @After
    public void stopHub() {
        if (hub != null) {
            hub.stop();
        }
    }

    private static GStreamerManagement gstreamer() {
        // Shortcut to the GStreamer singleton whose pipeline states the tests poll.
        return GStreamerManagement.getInstance(null);
    }

    private static PresenterInfo me() {
        // This device's own entry in the presenter map, keyed by its session id. It is null until
        // the device presents.
        return Status.getInstance().presenters.get(Status.getInstance().sessionID);
    }

    static void joinOnPhone(AppRun<MainActivity> run, String room) {
        // The list must show exactly this one room before its name is tapped. The join counts only
        // once the player page is up and the app reports itself connected.
        PhoneTest.awaitRooms(run, List.of(room));
        PhoneTest.row(run, room).findViewById(R.id.roomName).performClick();
        run.until("the player", 10000, () -> run.page() instanceof SessionPlayerFragment && Status.getInstance().amIConnected);
    }

    /** Opens the presentation menu with the player's three dots and taps an item of it. */
    static void menu(AppRun<MainActivity> run, String item) {
        // After the tap, a 100 ms idle lets the popup appear.
        run.page().getView().findViewById(R.id.three_dots_imageView).performClick();
        run.idle(100);
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Every window the shadow window manager holds is searched, not just the activity's view
        // tree. The first match is clicked and the method returns; an AssertionError is thrown
        // when no window has the item.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            View found = find(window, item);
            if (found != null) {
                found.performClick();
                run.idle(100);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    private static View find(View view, String text) {
        // A match must be a visible TextView with a visible parent and exactly the given text.
        // This passes over hidden copies of the same label.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((View) view.getParent()).getVisibility() == View.VISIBLE
                && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        // Searches depth first through the children and returns the first match found.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a button of the presentation's notification. */
    static void notificationButton(AppRun<MainActivity> run, String title) throws Exception {
        // The title picks which button of the notification is tapped. The 100 ms idle lets its
        // effect reach the app.
        Device.tapNotification(title);
        run.idle(100);
    }

    @Test
    public void presentingTheScreenIsControlledFromTheMenuAndTheNotification() throws Exception {
        hub = AppRun.hub(TvSessionTest.ALPHA);
        try (AppRun<MainActivity> run = AppRun.phone(); HubClient viewer = new HubClient("HRT_A")) {
            // A viewer is connected to the room's realm before the phone joins, so the room has a
            // second user.
            viewer.call(Map.class, "client_connect", 0, "Viewer", "ANDTV", false);
            joinOnPhone(run, "Alpha");

            menu(run, "Present");
            // Presenting counts only once this device is listed as a presenter with a stream and
            // the mirror pipeline plays. The next wait then needs at least one captured frame.
            run.until("the screen to be sent", 15000, () -> me() != null && me().streamAvailable
                    && gstreamer().mirrorSendingPipelineState == GStreamerManagement.PipelineState.PLAYING);
            run.until("captured frames", 5000, () -> GStreamer.screenFrames() > 0);

            // Pause and resume go through the notification. Lock goes through the menu and unlock
            // through the notification. Each step is checked on Status.
            notificationButton(run, "PAUSE");
            run.until("the pause", 5000, () -> me().paused);
            notificationButton(run, "RESUME");
            run.until("the resume", 5000, () -> !me().paused);

            menu(run, "Lock");
            run.until("the lock", 5000, () -> Status.getInstance().presenterLocked);
            notificationButton(run, "UNLOCK");
            run.until("the unlock", 5000, () -> !Status.getInstance().presenterLocked);

            menu(run, "Stop");
            // Stopping must both empty the presenter map and bring the mirror pipeline back to
            // UNINITIALIZED.
            run.until("the presentation to end", 8000, () -> Status.getInstance().presenters.isEmpty()
                    && gstreamer().mirrorSendingPipelineState == GStreamerManagement.PipelineState.UNINITIALIZED);

            // An empty title taps the notification itself rather than a button, and this must
            // start MainActivity.
            Device.tapNotification("");
            run.until("the app to come to the front", 5000, () -> {
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started != null && started.getComponent().getClassName().equals(MainActivity.class.getName());
            });

            menu(run, "Settings");
            run.until("the settings", 5000, () -> run.activity.isSettingsShown());
            run.key(KeyEvent.KEYCODE_BACK);
            menu(run, "Disconnect");
            // After the phone disconnects, only the viewer is left, so the hub's realm has one
            // user.
            run.until("the phone to leave", 8000, () -> !Status.getInstance().amIConnected && hub.users("HRT_A").size() == 1);
        }
    }

    /** On a small square screen the name is cut away whole; the paused note and the pass code stay. */
    @Test
    public void screenLabelKeepsThePausedNoteAndPassCodeWhenTheNameIsCutAway() throws Exception {
        Status status = Status.getInstance();
        status.currentContext = RuntimeEnvironment.getApplication();
        // These settings put a pass code into the label and leave the name, Phone, to be shortened
        // for the screen.
        status.setMaxDeviceNameLength(30);
        status.setDeviceName("Phone");
        status.isPassCodeRequired = true;
        status.showPassCodeInOSD = true;
        status.roomPassCode = "1234";
        try {
            OnScreenDisplayData osd = new OnScreenDisplayData();
            // A 120 by 120 screen leaves no room for the name, so it becomes three dots. The
            // paused note follows, then, three spaces on, the code 1234.
            osd.refresh(status, 120, 120, true, true);
            assertEquals("... (Paused)   1234", osd.getPresenterInfo());
        } finally {
            // The reset runs even when the assertion fails.
            AppRun.reset();
        }
    }

    /** The webcam's rotation cycle runs again when it is started after its task failed. */
    @Test
    public void rotationCycleStartsAgainAfterItsTaskFailed() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // The task throws on its first run only, so a second run proves the cycle started again.
        CyclicTaskExecutor cycle = new CyclicTaskExecutor(() -> {
            if (runs.incrementAndGet() == 1) {
                throw new IllegalStateException("the first run fails");
            }
        }, 10, Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task);
            // The handler drops the exception of the failed run instead of passing it to the
            // default handler.
            thread.setUncaughtExceptionHandler((t, e) -> { });
            return thread;
        }));
        cycle.start();
        // One deadline, five seconds from here, bounds both waits together.
        long end = System.currentTimeMillis() + 5000;
        // The cycle is expected to reach STOPPED by itself after its task failed. If it does not
        // within the deadline, start is called anyway and the assertion decides.
        while (cycle.getState() != CyclicTaskExecutor.States.STOPPED && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        cycle.start();
        while (runs.get() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The cycle is stopped before asserting, so it ends whether or not the check passes.
        cycle.stop();
        assertTrue(runs.get() >= 2);
    }

    @Test
    public void webcamIsSentWithItsPreviewFlipsOnSwipeAndAsksForFocus() throws Exception {
        hub = AppRun.hub(MULTI);
        try (AppRun<MainActivity> run = AppRun.phone(); HubClient viewer = new HubClient("HRT_M")) {
            viewer.call(Map.class, "client_connect", 0, "Viewer", "ANDTV", false);
            joinOnPhone(run, "Multi");
            // The multicam room must be in use with two users, the phone and the viewer, before a
            // camera is added.
            run.until("the multicam room", 5000, () -> Status.getInstance().multicamInUse && Status.getInstance().connectedUsers == 2);

            menu(run, "Add camera");
            run.until("the camera to be sent", 10000, () -> gstreamer().videoPipelineState == GStreamerManagement.PipelineState.PLAYING);
            // Both the front and the rear camera must have listed at least one resolution.
            assertTrue(gstreamer().availableResolutions.size() > 0 && gstreamer().availableResolutionsRear.size() > 0);
            View preview = run.activity.findViewById(R.id.imageVideoCard);
            run.until("the preview", 5000, () -> preview.isShown());

            boolean front = gstreamer().isFrontCamera;
            View card = run.activity.findViewById(R.id.imageVideoCard);
            long t = android.os.SystemClock.uptimeMillis();
            // A horizontal swipe on the camera card: from x 10 to x 230 at y 100, 220 pixels in
            // all, over 30 ms.
            card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
            card.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 100, 0));
            card.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 230, 100, 0));
            card.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 230, 100, 0));
            // The flag flips as soon as the touch events are handled, before the pipeline
            // restarts. The pipeline then drops to UNINITIALIZED and plays again.
            assertEquals(!front, gstreamer().isFrontCamera);
            run.until("the camera to restart", 5000, () -> gstreamer().videoPipelineState == GStreamerManagement.PipelineState.UNINITIALIZED);
            run.until("the camera to come back", 10000, () -> gstreamer().videoPipelineState == GStreamerManagement.PipelineState.PLAYING);

            // Tapping the player asks for focus. The request counts once this device's session is
            // the active speaker.
            run.activity.findViewById(R.id.playerLayout).performClick();
            run.until("the focus", 5000, () -> Status.getInstance().activeSpeakerSessionId.equals(Status.getInstance().sessionID));

            menu(run, "Remove camera");
            run.until("the camera to stop", 5000, () -> gstreamer().videoPipelineState == GStreamerManagement.PipelineState.UNINITIALIZED);
        }
    }
}

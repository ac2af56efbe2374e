/*
 * A test harness for Robolectric that runs one activity through the Device helpers. It drives the
 * main looper in small steps kept in line with wall-clock time, so real network threads and looper
 * work interleave. A run is created with tv() or phone(), driven with idle, until and key, and
 * ended with close. close stops discovery, closes the WAMP client and nulls the app singletons by
 * reflection. relaunch replaces only the activity and keeps the singletons. Every run must be
 * closed, for example with try-with-resources; otherwise the next run starts with the old state.
 */
package si.ralvelix.hhone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import si.ralvelix.hhone.device.Device;
import si.ralvelix.hhone.hub.Hub;
import si.ralvelix.hhone.singleton.GStreamerManagement;
import si.ralvelix.hhone.singleton.NetworkCommunication;
import si.ralvelix.hhone.singleton.Status;

/**
 * One run of the app on the device stand-in, as a user starts it, with the main looper running
 * in real time. Closing it leaves the app as a user does and clears the singletons, so the next
 * run starts like a new process.
 */
final class AppRun<T extends Activity> implements AutoCloseable {

    final ActivityController<T> controller;
    final T activity;

    private AppRun(Class<T> type, boolean television) {
        Device.boot(television);
        controller = Device.start(Robolectric.buildActivity(type));
        activity = controller.get();
    }

    private AppRun(ActivityController<T> controller) {
        this.controller = controller;
        activity = controller.get();
    }

    /**
     * The user leaves the app and starts it again from its icon: the activity ends and a new one
     * starts in the same process, where the app's singletons live on.
     */
    AppRun<T> relaunch() {
        Device.end(controller);
        // The new activity starts only after the old run's discovery has stopped, so the two never
        // overlap.
        until("discovery to stop", 10000, () -> !NetworkCommunication.getInstance().isDiscoveryRunning);
        // getClass returns a wildcard type, so narrowing it back to Class<T> needs an unchecked
        // cast.
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) activity.getClass();
        return new AppRun<>(Device.start(Robolectric.buildActivity(type)));
    }

    static AppRun<TvActivity> tv() {
        return new AppRun<>(TvActivity.class, true);
    }

    static AppRun<MainActivity> phone() {
        return new AppRun<>(MainActivity.class, false);
    }

    static Hub hub(String... rooms) throws Exception {
        Hub hub = new Hub(Arrays.asList(rooms), "4.0.10", 6000, 8443);
        hub.start();
        return hub;
    }

    /** Runs the main looper in real time until the condition holds; fails after the timeout. */
    void until(String what, long timeoutMillis, BooleanSupplier condition) {
        // The condition is checked before the first wait, so a condition that already holds
        // returns at once. Otherwise it is polled about every 20 ms; a 10000 ms timeout allows
        // roughly 500 rounds.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(20);
        }
    }

    /** Runs the main looper in real time for a while. */
    void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                // Each round sleeps in real time and then advances the looper clock by the same
                // step. Short waits use their own length, so idle(5) sleeps 5 ms. The do-while
                // runs at least once, even for 0.
                Thread.sleep(Math.min(20, millis));
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(20, millis)));
            Device.act(activity);
        } while (System.currentTimeMillis() < end);
    }

    /** The page in the body of the activity's screen. */
    androidx.fragment.app.Fragment page() {
        return ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);
    }

    void key(int keyCode) {
        Device.pressKey(activity, keyCode);
    }

    @Override
    public void close() throws Exception {
        Device.end(controller);
        Device.endServices();
        NetworkCommunication network = NetworkCommunication.getInstance();
        // The flag is set before the wait, so the discovery loop can see it and stop.
        network.isExitRequired = true;
        until("discovery to stop", 10000, () -> !network.isDiscoveryRunning);
        Status status = Status.getInstance();
        if (status.wampClient != null) {
            // Blocks until the close completes. lastOrDefault(null) returns instead of throwing
            // when the close emits no items.
            status.wampClient.close().toBlocking().lastOrDefault(null);
        }
        // Runs the looper a little longer so that work posted during shutdown is handled before
        // the singletons are cleared.
        idle(50);
        reset();
    }

    /** Clears the app's singletons, as a new process starts without them. */
    static void reset() throws Exception {
        clear(Status.class, "instance");
        clear(NetworkCommunication.class, "instance");
        clear(GStreamerManagement.class, "instance");
        Field refCount = GStreamerManagement.class.getDeclaredField("refCount");
        refCount.setAccessible(true);
        // The counter is static and separate from the instance field, so it has to be zeroed on
        // its own.
        refCount.setInt(null, 0);
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // A null receiver addresses the static field, so the singleton reference from this run is
        // no longer held.
        f.set(null, null);
    }
}

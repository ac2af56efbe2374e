/*
 * Keeps one process-wide Otto bus for the whole app, and adds a helper that moves posting onto the
 * main looper.
 */
package si.ralvelix.hhone.events;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the application's single Otto bus. Events posted with postOnMainThread are delivered on
 * the main looper in the order they were posted, whatever thread posts them.
 */
public final class BusProvider {

    /**
     * ThreadEnforcer.ANY turns off Otto's thread check, so register and post work from any thread;
     * main-thread delivery comes only from postOnMainThread.
     */
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }

    public static void postOnMainThread(final Object event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BUS.post(event);
            }
        });
    }
}

/*
 * Keeps a screen on/off broadcast receiver registered through a periodic WorkManager job. Each run
 * unregisters the receiver held in the shared static field and then registers a fresh one with the
 * worker's context. This means repeated runs replace the receiver rather than add another.
 * Stopping the worker unregisters it. periodicWorkRequest supplies the tagged 15-minute schedule
 * for enqueuing.
 */
package si.ralvelix.hhone.utils.AutoStartManagement;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class LockScreenWorker extends Worker {

    public static final String TAG = "LockScreenWorker";

    private final Context appContext;
    /**
     * Static so that a later worker instance can unregister the receiver an earlier run
     * registered; null means none is held.
     */
    public static UnlockReceiver unlockReceiver = null;

    public LockScreenWorker(Context context, WorkerParameters params){
        super(context,params);
        this.appContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "starting worker");

        // Dropping the old receiver first avoids stacking duplicate registrations; a failure is
        // only printed, and finally clears the field either way.
        try {
            if (unlockReceiver!=null)
                appContext.unregisterReceiver(unlockReceiver);
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            unlockReceiver = null;
        }

        try {
            /* set locker */
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);

            unlockReceiver = new UnlockReceiver();
            // Screen on/off broadcasts reach only receivers registered at runtime, which is why a
            // worker registers this one.
            appContext.registerReceiver(unlockReceiver, intentFilter);
        } catch (Exception ex) {
            Log.e(TAG, "error: " + ex.getMessage());
        }

        // Success is reported even when registration failed, so the periodic schedule keeps
        // running.
        return Result.success();
    }

    @Override
    public void onStopped() {
        Log.d(TAG, "stopping worker");
        super.onStopped();
        try {
            if (unlockReceiver!=null)
                appContext.unregisterReceiver(unlockReceiver);
        } catch (Exception ex) {
            Log.e(TAG, "error: " + ex.getMessage());
        } finally {
            unlockReceiver = null;
        }
    }

    public static PeriodicWorkRequest periodicWorkRequest(){
        // Fifteen minutes is the shortest period WorkManager allows for periodic work.
        return new PeriodicWorkRequest.Builder(LockScreenWorker.class,15, TimeUnit.MINUTES)
                .addTag(TAG)
                .build();
    }

}

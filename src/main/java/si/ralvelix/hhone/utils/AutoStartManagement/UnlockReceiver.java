/*
 * Listens for screen broadcasts and, when the screen turns on and the launch-at-wakeup preference
 * is set, opens TvActivity in a new task.
 */
package si.ralvelix.hhone.utils.AutoStartManagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import si.ralvelix.hhone.TvActivity;
import si.ralvelix.hhone.utils.Settings;

public class UnlockReceiver extends BroadcastReceiver {
	private static final String TAG = "UnlockReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
        Log.i("LockScreen", "UnlockReceiver - onReceive: " + intent.getAction());
		// Only ACTION_SCREEN_ON passes, compared case-insensitively; screen-off and other actions
		// do nothing.
		if (!intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF) && // Screen off
			intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON))	  // Screen on
		{
			// The preference is read on every event, so a change applies without re-registering; a
			// missing key counts as false.
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Settings.SHARED_PREFERENCES_GENERAL_LAUNCHATWAKEUP, false))
			{
				Intent intent2 = new Intent(context, TvActivity.class);
				// the receiver context is not an Activity, so a new task is required
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent2);
			}
		}
	}
}

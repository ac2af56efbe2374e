/*
 * Launches TvActivity when the system reports that boot has completed, but only if the
 * launch-on-boot flag in the default shared preferences is true; every other broadcast is just
 * logged.
 */
package si.ralvelix.hhone.utils.AutoStartManagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import si.ralvelix.hhone.TvActivity;
import si.ralvelix.hhone.utils.Settings;

public class BootReceiver extends BroadcastReceiver {
	private static final String TAG = "BootReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action is logged before the check, so broadcasts that are ignored still show up in
		// the log.
		Log.i(TAG, "BootReceiver - onReceive: " + intent.getAction());
		// Nothing is launched unless the GENERALLAUNCHONBOOT preference has been set to true.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				&& PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Settings.SHARED_PREFERENCES_GENERAL_LAUNCHONBOOT, false))
		{
			// The target is named by class, so only this app's TV screen is opened.
			Intent intent2 = new Intent(context, TvActivity.class);
			// the receiver context is not an Activity, so a new task is required
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent2);
		}
	}
}

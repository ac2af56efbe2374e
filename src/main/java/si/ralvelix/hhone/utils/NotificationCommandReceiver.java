/*
 * Receives notification button intents, closes the system dialogs such as the notification shade,
 * then turns the intent action into a UserInteractionEvent that is posted on the main thread
 * through BusProvider. Each known action maps to one event type: open activity, or presentation
 * pause, resume, release, lock, unlock, acquire or add. An action that matches no case posts
 * nothing.
 */
package si.ralvelix.hhone.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import si.ralvelix.hhone.events.BusProvider;
import si.ralvelix.hhone.events.UserInteractionEvent;

public class NotificationCommandReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception inside the block is caught and dropped without logging. This includes the
        // NullPointerException that a switch on a null action string throws, so an intent without
        // an action only gets the dialog-closing broadcast.
        try {
            Log.e("NOTIFICATION", "------------------------------------------------------------------------------------- RECEIVED!");
            // Sent before handling the action so that the notification shade is collapsed even
            // when no event follows.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

            String action = intent.getAction();
            // String case labels must be compile-time constants, so the
            // Settings.NotificationAction values have to stay constant strings for this switch to
            // compile.
            switch (action) {
                case Settings.NotificationAction.OPEN_ACTION:
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.OPEN_ACTIVITY));
                    break;
                case Settings.NotificationAction.PAUSE_ACTION:
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_PAUSE));
                    break;
                case Settings.NotificationAction.RESUME_ACTION:
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_RESUME));
                    break;
                case Settings.NotificationAction.RELEASE_ACTION:
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_RELEASE));
                    break;
                case Settings.NotificationAction.LOCK_ACTION:
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_LOCK));
                    break;
                case Settings.NotificationAction.UNLOCK_ACTION:
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_UNLOCK));
                    break;
                case Settings.NotificationAction.ACQUIRE_ACTION:
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_ACQUIRE));
                    break;
                case Settings.NotificationAction.ADD_ACTION:
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_ADD));
                    break;
            }
        } catch (Exception e) {
        }
    }
}

package si.ralvelix.hhone.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import si.ralvelix.hhone.events.BusProvider;
import si.ralvelix.hhone.events.UserInteractionEvent;

/**
 * Turns notification action intents into UserInteractionEvents posted on the main thread.
 */
public class NotificationCommandReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.e("NOTIFICATION", "------------------------------------------------------------------------------------- RECEIVED!");
            // Broadcasts ACTION_CLOSE_SYSTEM_DIALOGS first, so open system dialogs such as the
            // notification shade close before the action is handled.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

            String action = intent.getAction();
            // Each known action string maps to exactly one event type; any other action is
            // ignored.
            switch (action) {
                case "si.ralvelix.hhone.action.activity.open":
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.OPEN_ACTIVITY));
                    break;
                case "si.ralvelix.hhone.action.presentation.pause":
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_PAUSE));
                    break;
                case "si.ralvelix.hhone.action.presentation.resume":
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_RESUME));
                    break;
                case "si.ralvelix.hhone.action.presentation.release":
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_RELEASE));
                    break;
                case "si.ralvelix.hhone.action.presentation.lock":
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_LOCK));
                    break;
                case "si.ralvelix.hhone.action.presentation.unlock":
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_UNLOCK));
                    break;
                case "si.ralvelix.hhone.action.presentation.acquire":
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_ACQUIRE));
                    break;
                case "si.ralvelix.hhone.action.presentation.add":
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_ADD));
                    break;
            }
        } catch (Exception e) {
        }
    }
}

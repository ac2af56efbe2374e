/*
 * Checks that a TV app left in the background for over two minutes leaves its room, except while a
 * phone call is in progress. Call states are sent as phone-state broadcasts. The hub's user count
 * for the room's realm shows whether the app left.
 */
package si.ralvelix.hhone;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import si.ralvelix.hhone.hub.Hub;
import si.ralvelix.hhone.singleton.Status;

@RunWith(RobolectricTestRunner.class)
public class TvBackgroundTest {

    private Hub hub;

    @After
    public void stopHub() {
        // Every test starts a hub, so stop is called without a null check.
        hub.stop();
    }

    private static void phoneState(String state) {
        // Sends the broadcast the system sends on a call-state change, with the state as its
        // extra.
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Test
    public void twoMinutesInTheBackgroundLeaveTheRoomButNotDuringACall() throws Exception {
        hub = AppRun.hub(TvSessionTest.ALPHA);
        try (AppRun<TvActivity> run = AppRun.tv()) {
            TvSessionTest.join(run);
            // Ringing followed by off-hook puts the user in a call.
            phoneState(TelephonyManager.EXTRA_STATE_RINGING);
            phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
            run.until("the call", 2000, () -> Status.getInstance().isUserInCall);
            run.controller.pause();
            // 125 s of idling is past the two minutes, yet the user stays in the room during the
            // call.
            run.idle(125000);
            assertEquals(1, hub.users("HRT_A").size());

            phoneState(TelephonyManager.EXTRA_STATE_IDLE);
            run.until("the call to end", 2000, () -> !Status.getInstance().isUserInCall);
            // Once the call ends, the hub must drop the user within 130 s and the app must report
            // itself disconnected.
            run.until("the hub to drop the user", 130000, () -> hub.users("HRT_A").size() == 0);
            run.until("the app to leave the room", 5000, () -> !Status.getInstance().amIConnected);
        }
    }
}

/*
 * Turns Android telephony broadcasts into call start, end and missed-call steps, and posts a
 * PhoneStatusEvent on the bus saying whether the user is in a call. An outgoing-call broadcast
 * only records the dialed number. A phone-state broadcast has its state string mapped to a
 * TelephonyManager constant and passed to onCallStateChanged. That method compares the new state
 * with the previous one to pick one of five hooks. The start hooks post true; the end and missed
 * hooks post false. The call state is kept in static fields, so it persists across receiver
 * instances between broadcasts.
 */
package si.ralvelix.hhone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.ralvelix.hhone.events.BusProvider;
import si.ralvelix.hhone.events.PhoneStatusEvent;

public class CallManager extends BroadcastReceiver {
    public static Logger logger = LoggerFactory.getLogger("CallManager");

    /**
     * Starts as idle, so a first broadcast reporting idle counts as no change and fires no hook.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Set when ringing starts, or when the phone goes off hook without ringing first; the end and
     * missed hooks report it.
     */
    private static Date callStartTime;
    /**
     * True after ringing and false after an off-hook step with no ringing before it; the idle
     * branch uses it to tell incoming from outgoing ends.
     */
    private static boolean isIncoming;
    /**
     * Filled by the outgoing-call broadcast, or replaced by the incoming number when ringing
     * starts.
     */
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {

        CallManager.logger.info("CallManager - onReceive");

        try
        {
            // A null action or missing extras throw here and reach the outer catch, which only
            // logs, so the broadcast is dropped.
            if(intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL"))
            {
                //An outgoing call
                try{
                    // If reading the number fails, savedNumber is set to an empty string so an
                    // older number is not reused.
                    savedNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");

                }
                catch(Exception e)
                {
                    savedNumber = "";
                }
            }
            else
            {
                //A phone state change
                String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // A state string that matches none of the three keeps 0, which is the value of
                // CALL_STATE_IDLE, so it is handled as going idle.
                int state = 0;
                if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                    state = TelephonyManager.CALL_STATE_IDLE;
                }
                else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                }
                else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                    state = TelephonyManager.CALL_STATE_RINGING;
                }

                onCallStateChanged(context, state, number);
            }
        }
        catch(Exception e)
        {
            CallManager.logger.info("CallManager - onReceive - Exception = " + e.getMessage());
        }

    }
    //Derived classes should override these to respond to specific events of interest
    protected void onIncomingCallStarted(Context ctx, String number, Date start){
        CallManager.logger.info("CallManager - onIncomingCallStarted");

        try {
            // Register CallManager on the bus
            BusProvider.getInstance().register(this);

            // True marks the start of a call; the register and unregister calls bracket only this
            // post.
            BusProvider.postOnMainThread(new PhoneStatusEvent(true));

            // Unregister CallManager from the bus
            BusProvider.getInstance().unregister(this);

        } catch (Exception e) {
            CallManager.logger.info("CallManager - onIncomingCallStarted - Exception = " + e.getMessage());
        }
    }
    protected void onOutgoingCallStarted(Context ctx, String number, Date start){
        CallManager.logger.info("CallManager - onOutgoingCallStarted");

        try {
            // Register CallManager on the bus
            BusProvider.getInstance().register(this);

            BusProvider.postOnMainThread(new PhoneStatusEvent(true));

            // Unregister CallManager from the bus
            BusProvider.getInstance().unregister(this);

        } catch (Exception e) {
            CallManager.logger.info("CallManager - onOutgoingCallStarted - Exception = " + e.getMessage());
        }
    }
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end){
        CallManager.logger.info("CallManager - onIncomingCallEnded");

        try {
            // Register CallManager on the bus
            BusProvider.getInstance().register(this);

            BusProvider.postOnMainThread(new PhoneStatusEvent(false));

            // Unregister CallManager from the bus
            BusProvider.getInstance().unregister(this);

        } catch (Exception e) {
            CallManager.logger.info("CallManager - onIncomingCallEnded - Exception = " + e.getMessage());
        }
    }
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end){
        CallManager.logger.info("CallManager - onOutgoingCallEnded");

        try {
            // Register CallManager on the bus
            BusProvider.getInstance().register(this);

            BusProvider.postOnMainThread(new PhoneStatusEvent(false));

            // Unregister CallManager from the bus
            BusProvider.getInstance().unregister(this);

        } catch (Exception e) {
            CallManager.logger.info("CallManager - onOutgoingCallEnded - Exception = " + e.getMessage());
        }
    }
    protected void onMissedCall(Context ctx, String number, Date start){
        CallManager.logger.info("CallManager - onMissedCall");

        try {
            // Register CallManager on the bus
            BusProvider.getInstance().register(this);

            BusProvider.postOnMainThread(new PhoneStatusEvent(false));

            // Unregister CallManager from the bus
            BusProvider.getInstance().unregister(this);

        } catch (Exception e) {
            CallManager.logger.info("CallManager - onMissedCall - Exception = " + e.getMessage());
        }
    }


    //Deals with actual events
    public void onCallStateChanged(Context context, int state, String number) {
        // Repeated broadcasts with an unchanged state return before lastState is updated, so each
        // real transition fires exactly one hook.
        if(lastState == state){
            //No change, debounce extras
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallStarted(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
                if(lastState != TelephonyManager.CALL_STATE_RINGING){
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                }

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if(lastState == TelephonyManager.CALL_STATE_RINGING){
                    //Ring but no pickup-  a miss
                    onMissedCall(context, savedNumber, callStartTime);
                }
                else if(isIncoming){
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                else{
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Updated only after the switch, because each branch reads the previous state to pick its
        // hook.
        lastState = state;
    }
}

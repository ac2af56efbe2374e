/*
 * Event posted by CallManager: true when a call starts, false when it ends or is missed.
 */
package si.ralvelix.hhone.events;

public class PhoneStatusEvent {
    public boolean isUserInCall;

    public PhoneStatusEvent(boolean value) {
        isUserInCall = value;
    }
}

/*
 * Bus event carrying a UserInterfaceEventType plus an optional message and duration; three
 * constructors give increasing detail.
 */
package si.ralvelix.hhone.events;

/**
 * BUS event.
 */
public class UserInterfaceEvent {
    public enum UserInterfaceEventType {
        LOAD_START_PAGE,
        LOAD_PASSCODE_PAGE,
        LOAD_SESSION_PLAYER_PAGE,
        SHOW_TOAST_MESSAGE,
        WRONG_PASSCODE,
        SHOW_WHITE_DOTS_NO_BKGD,
        SHOW_WHITE_DOTS_BLACK_BKGD
    ;}

    public UserInterfaceEventType userInterfaceEventType;
    public String message;
    public int duration;

    /**
     * Leaves message null and duration at the field default of 0.
     */
    public UserInterfaceEvent(UserInterfaceEventType eventType) {
        userInterfaceEventType = eventType;
    }

    /**
     * Sets duration to 0 explicitly, so only the three-argument constructor can give a nonzero
     * duration.
     */
    public UserInterfaceEvent(UserInterfaceEventType eventType, String msg) {
        userInterfaceEventType = eventType;
        message = msg;
        duration = 0;
    }

    public UserInterfaceEvent(UserInterfaceEventType eventType, String msg, int durat) {
        userInterfaceEventType = eventType;
        message = msg;
        duration = durat;
    }
}

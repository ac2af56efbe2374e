/*
 * Bus event carrying a MultipresentationNotificationEventType and, optionally, a session id; the
 * two constructors cover the case with an id and the case without.
 */
package si.ralvelix.hhone.events;

/**
 * BUS event.
 */
public class MultipresentationNotificationEvent {
    public enum MultipresentationNotificationEventType {
        REMOVE_PRESENTER,
        ADD_PRESENTER,
        REFRESH_UI
    };

    public MultipresentationNotificationEventType multipresentationNotificationEventType;
    public String sessionId;

    public MultipresentationNotificationEvent(MultipresentationNotificationEventType notificationEventType, String id) {
        multipresentationNotificationEventType = notificationEventType;
        sessionId = id;
    }

    /**
     * Leaves sessionId null, so any subscriber that reads the id must handle null.
     */
    public MultipresentationNotificationEvent(MultipresentationNotificationEventType notificationEventType) {
        multipresentationNotificationEventType = notificationEventType;
    }
}

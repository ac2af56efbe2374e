/*
 * Bus event carrying one UserInteractionEventType chosen at construction and no other payload, so
 * any extra detail a handler needs has to come from somewhere else.
 */
package si.ralvelix.hhone.events;

/**
 * BUS event.
 */
public class UserInteractionEvent {
    /**
     * Fifteen values, covering disconnect, seven presentation actions, two camera actions, and
     * activity, focus, settings, name and menu requests.
     */
    public enum UserInteractionEventType {
        DISCONNECT,
        PRESENTATION_ACQUIRE,
        PRESENTATION_ADD,
        PRESENTATION_PAUSE,
        PRESENTATION_RESUME,
        PRESENTATION_RELEASE,
        PRESENTATION_LOCK,
        PRESENTATION_UNLOCK,
        CAMERA_ADD,
        CAMERA_REMOVE,
        OPEN_ACTIVITY,
        FOCUS_REQUEST,
        SHOW_SETTINGS,
        SHOW_HIDE_OSD_NAME,
        SHOW_PRESENTERS_MENU
    }

    public UserInteractionEventType userInteractionEventType;

    public UserInteractionEvent(UserInteractionEventType interactionEventType) {
        userInteractionEventType = interactionEventType;
    }
}

package si.ralvelix.hhone.events;

/**
 * BUS event informing controller that the errors occurred while receiving presentation.
 */
public class ReceivePresentationErrorEvent {
    public enum ReceivePresentationErrorEventType {
        RESTART_RECEIVING,
        START_RETRY,
        END_RETRY
    }

    /**
     * Only the type is carried, with no error detail or exception attached.
     */
    public ReceivePresentationErrorEventType receivePresentationErrorEventType;

    public ReceivePresentationErrorEvent(ReceivePresentationErrorEventType eventType) {
        receivePresentationErrorEventType = eventType;
    }
}

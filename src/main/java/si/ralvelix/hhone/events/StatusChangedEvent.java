/*
 * Payload-free event whose type alone is the signal; it holds no fields.
 */
package si.ralvelix.hhone.events;

public class StatusChangedEvent {
    public StatusChangedEvent() {
    }
}

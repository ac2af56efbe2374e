/*
 * Payload-free event; subscribers react to its type alone and have no fields to read.
 */
package si.ralvelix.hhone.events;

public class PresenterAcquiredEvent {
    public PresenterAcquiredEvent() {
    }
}

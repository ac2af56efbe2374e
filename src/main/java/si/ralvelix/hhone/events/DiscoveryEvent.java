/*
 * Bus event carrying one DiscoveryEventType; the enum has a single value, DISCOVER_DONE.
 */
package si.ralvelix.hhone.events;

/**
 * BUS event.
 */
public class DiscoveryEvent {

    public enum DiscoveryEventType {
        DISCOVER_DONE
    };

    public DiscoveryEventType discoveryEventType;

    public DiscoveryEvent(DiscoveryEventType eventType) {
        discoveryEventType = eventType;
    }
}

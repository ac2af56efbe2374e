/*
 * Bus event carrying a service type string, set by its constructor.
 */
package si.ralvelix.hhone.events;

/**
 * BUS event.
 */
public class PipelineReadyEvent {

    public String serviceType;

    public PipelineReadyEvent(String serviceType) {
        this.serviceType = serviceType;
    }
}

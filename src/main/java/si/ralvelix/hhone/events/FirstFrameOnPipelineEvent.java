/*
 * Event object holding an integer pipeline type set by its constructor.
 */
package si.ralvelix.hhone.events;

public class FirstFrameOnPipelineEvent {
    public int pipelineType;

    public FirstFrameOnPipelineEvent(int pType)
    {
        pipelineType = pType;
    }
}

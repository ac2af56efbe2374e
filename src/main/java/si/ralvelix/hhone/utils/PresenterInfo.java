/*
 * Holds one presenter's state as plain public fields; OnScreenDisplayData.refresh reads paused
 * from the entry for the current session.
 */
package si.ralvelix.hhone.utils;

public class PresenterInfo {
	public String id = "";
	public String name = "";
    public boolean paused = false;
    public boolean streamAvailable = false;
    public boolean audioStreamAvailable = false;
    public int position = 0;
    /**
     * Defaults to Settings.DeviceType.WIN until it is set.
     */
    public String deviceType = Settings.DeviceType.WIN;

	@Override
	public String toString() {
		return "PresenterInfo{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", paused=" + paused +
				", streamAvailable=" + streamAvailable +
				", audioStreamAvailable=" + audioStreamAvailable +
				", position=" + position +
				", deviceType=" + deviceType +
				'}';
	}
}

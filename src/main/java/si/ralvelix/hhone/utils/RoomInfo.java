/*
 * Plain holder of hub and room details in public fields with no initial values, so object fields
 * start as null and numbers as zero.
 */
package si.ralvelix.hhone.utils;

public class RoomInfo {
	public enum HubIcon {
		NONE, WEBCAM, MULTICAM, AUDITORIUM
	}


	public String hubName;
	public String hubIP;
	public String hubVersion;
	public String roomRealm;
	public String roomName;
	public String privateRoomCode;
	public String localIP;
	public int accessPointAvailability;
	public int roomMaxUsers;
	public int roomUsers;
	public HubIcon icon;
	public boolean hdmi;
	public boolean auth;
	public boolean forcePassCodeAtStart;

}

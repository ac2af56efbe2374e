/*
 * Bus event carrying a RoomInfo; the constructor stores the given reference without copying it.
 */
package si.ralvelix.hhone.events;

import si.ralvelix.hhone.utils.RoomInfo;

/**
 * BUS event.
 */
public class SelectedRoomChangedEvent {
    public RoomInfo roomInfo;

    public SelectedRoomChangedEvent(RoomInfo roomInfo) {
        this.roomInfo = roomInfo;
    }
}

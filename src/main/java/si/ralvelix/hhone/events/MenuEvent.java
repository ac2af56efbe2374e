/*
 * Bus event carrying one of four MenuEventType values, set once at construction.
 */
package si.ralvelix.hhone.events;

/**
 * BUS event.
 */
public class MenuEvent {
    public enum MenuEventType {
        SHOW_ICON,
        HIDE_ICON,
        OPEN,
        CLOSE
    };

    public MenuEventType menuEventType;

    public MenuEvent(MenuEventType menuEventType) {
        this.menuEventType = menuEventType;
    }
}

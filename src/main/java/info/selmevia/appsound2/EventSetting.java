/*
 * Mutable settings for one sound event: title, slot, timestamp, enabled flag, volume and sound
 * path, with defaults and a field-by-field copy.
 */
package info.selmevia.appsound2;

public class EventSetting {
    String title;
    int slot;
    long timestamp;
    boolean enabled;
    float volume;
    String soundPath;

    public EventSetting() {
        title = "";
        slot = -1;
        timestamp = -1;
        enabled = true;
        volume = 50f;
        soundPath = "";
    }

    /**
     * The copy shares the same string references, which is harmless because strings are immutable.
     */
    public static EventSetting copy(EventSetting s) {
        EventSetting n = new EventSetting();
        n.title = s.title;
        n.slot = s.slot;
        n.timestamp = s.timestamp;
        n.enabled = s.enabled;
        n.volume = s.volume;
        n.soundPath = s.soundPath;

        return n;
    }
}

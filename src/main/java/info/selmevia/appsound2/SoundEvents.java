/*
 * The app's event list: the slots the fab can offer (getDefaultEvents), the rows stored in
 * SoundDbHelper as EventSetting objects (getEvents), and adding or updating a row.
 */
package info.selmevia.appsound2;

import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class SoundEvents {

    /**
     * Each pair is a slot number and a title string resource. The slot numbers skip some values,
     * so a slot is not its index in this array.
     */
    private static final int[][] DEFAULT_EVENTS = {
            {1, R.string.event_system_screen_on},
            {2, R.string.event_system_screen_off},
            {3, R.string.event_system_boot_completed},
            {4, R.string.event_system_shutdown},
            {5, R.string.event_system_headset_plugged},
            {6, R.string.event_system_headset_unplugged},
            {7, R.string.event_system_power_connected},
            {8, R.string.event_system_power_disconnected},
            {9, R.string.event_system_wifi_connected},
            {10, R.string.event_system_wifi_disconnected},
            {11, R.string.event_system_app_installed},
            {12, R.string.event_system_app_removed},
            {13, R.string.event_system_portrait},
            {14, R.string.event_system_landscape},
            {16, R.string.event_system_clipboard_changed},
            {17, R.string.event_system_bluetooth_on},
            {18, R.string.event_system_bluetooth_off},
            {21, R.string.event_system_outgoing_call_started},
            {22, R.string.event_system_outgoing_call_ended},
            {23, R.string.event_system_incoming_call_ringing},
            {24, R.string.event_system_call_answered},
            {25, R.string.event_system_incoming_call_ended},
            {26, R.string.event_system_missed_call},
            {29, R.string.event_system_user_present},
            {30, R.string.event_system_battery_low},
            {31, R.string.event_system_input_method_changed},
            {32, R.string.event_system_battery_full}
    };

    /**
     * Only slot and title are set. Every other EventSetting field keeps its default value.
     */
    public static ArrayList<EventSetting> getDefaultEvents(Context context) {
        ArrayList<EventSetting> list = new ArrayList<EventSetting>();
        for (int[] e : DEFAULT_EVENTS) {
            EventSetting s = new EventSetting();
            s.slot = e[0];
            s.title = context.getString(e[1]);
            list.add(s);
        }
        return list;
    }

    public static ArrayList<EventSetting> getEvents(Context context) {
        ArrayList<EventSetting> list = new ArrayList<EventSetting>();
        // Each call opens a new SoundDbHelper and reads every row. The list keeps the order that
        // getAllSounds returns.
        List<SoundItem> items = new SoundDbHelper(context).getAllSounds();
        for (SoundItem item : items) {
            EventSetting s = new EventSetting();
            s.title = item.getName();
            // The stored code is cast down to int to become the slot.
            s.slot = (int) item.getCodeNum();
            s.timestamp = item.getTimeNum();
            // Enabled only when the stored value is exactly 1. Any other number counts as
            // disabled.
            s.enabled = item.getEnableNum() == 1;
            s.volume = item.getVolNum();
            // A null URI becomes an empty string, so callers always get a non-null soundPath.
            s.soundPath = item.getSoundUri() == null ? "" : item.getSoundUri();
            list.add(s);
        }
        return list;
    }

    /**
     * Inserts a new row that is enabled, has volume 50 and timestamp -1. It does not look for an
     * existing row with the same slot, so adding a slot twice stores two rows.
     */
    public static void addRecord(Context context, String title, int slot, boolean useDefaultSound, String soundUri) {
        SoundDbHelper db = new SoundDbHelper(context);
        SoundItem item = new SoundItem();
        item.setName(title);
        item.setCodeNum(slot);
        item.setTimeNum(-1);
        item.setEnableNum(1);
        item.setVolNum(50);
        // When useDefaultSound is true, the soundUri argument is ignored.
        item.setSoundUri(useDefaultSound ? Settings.System.DEFAULT_NOTIFICATION_URI.toString() : soundUri);
        List<SoundItem> rows = db.getAllSounds();
        // The order is one more than that of the last row getAllSounds returns, or 0 for an empty
        // table. For example, a last order of 4 gives 5.
        item.setOrderNum(rows.isEmpty() ? 0 : rows.get(rows.size() - 1).getOrderNum() + 1);
        db.insertSound(item);
    }

    public static void addRecordFromResource(Context context, int titleResId, int slot, boolean useDefaultSound, String soundUri) {
        addRecord(context, context.getString(titleResId), slot, useDefaultSound, soundUri);
    }

    /**
     * Finds the row by slot and overwrites only enabled, volume, sound and timestamp. The name and
     * order of the row stay as they were.
     */
    public static void updateEvent(Context context, EventSetting setting) {
        SoundDbHelper db = new SoundDbHelper(context);
        SoundItem item = db.getSoundByCode(setting.slot);
        item.setEnableNum(setting.enabled ? 1 : 0);
        item.setVolNum((long) setting.volume);
        item.setSoundUri(setting.soundPath);
        item.setTimeNum(setting.timestamp);
        db.updateSound(item);
    }
}

package info.selmevia.appsound2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditDialogTest {

    /** Media store and document rows: _id, title, display name. */
    public static class Media extends ContentProvider {
        /**
         * Each row is id, title and display name, and query picks from these by projection name.
         * With three rows, an unfiltered listing yields the three entries the picker test expects.
         */
        static final Object[][] ROWS = {{1L, "Bell", "bell.ogg"}, {2L, "Chime", "chime.ogg"}, {7L, "Song", "song.mp3"}};

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            String last = uri.getLastPathSegment();
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] r : ROWS) {
                // For a URI ending in digits, such as .../audio/media/7, only the row with that id
                // is returned (Song). For any other last segment, such as .../audio/media, all
                // three rows are returned.
                if (last.matches("\\d+") && !last.equals(String.valueOf(r[0]))) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String p = projection[i];
                    // Unknown columns fall back to the title. Duration is fixed at 1000 and _size
                    // at 3, which matches the three-byte stream the picker test registers for the
                    // document.
                    row[i] = p.equals("_id") ? r[0] : p.equals("title") ? r[1] : p.equals("_display_name") ? r[2]
                            : p.equals("duration") ? 1000L : p.equals("_size") ? 3 : r[1];
                }
                c.addRow(row);
            }
            return c;
        }

        /**
         * Every URI reports the same MIME type, and the write methods below change nothing, so the
         * provider only serves reads.
         */
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        FreshApp.reset();
        // FreshApp does not touch SoundSelector, so its current ringtone and private preview
        // player are cleared here. All resets run before the activity is built, so it starts from
        // first-launch values.
        SoundSelector.currentRingtone = null;
        ReflectionHelpers.setStaticField(SoundSelector.class, "previewPlayer", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets tasks posted during activity setup finish before the list is looked up.
        idle();
        list = activity.findViewById(R.id.lvEvent);
    }

    private static void idle() {
        // Runs only tasks already due on the main looper; delayed ones stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the editor for one list position and returns its AlertDialog, failing the test if the
     * tagged fragment is absent or not showing.
     */
    private AlertDialog openEditor(int position) throws Exception {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Dialog shown = ShadowDialog.getLatestDialog();
        // Polls up to 50 times at 100 ms, about five seconds, idling between sleeps, until a
        // dialog newer than the one latest just after the click appears. On timeout the assertions
        // below decide the outcome.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == shown; i++) {
            Thread.sleep(100);
            idle();
        }
        SoundEditDialog f = (SoundEditDialog) activity.getSupportFragmentManager().findFragmentByTag("event_dialog_fragment");
        assertNotNull(f);
        assertTrue(f.getDialog().isShowing());
        return (AlertDialog) f.getDialog();
    }

    private AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Opens the sound-origin chooser from the editor and confirms one option. The tests use 0 for
     * the media list, 1 for any file and 2 for no sound.
     */
    private void chooseOrigin(AlertDialog editor, int option) {
        editor.findViewById(R.id.btnSelectSound).performClick();
        idle();
        AlertDialog origin = latest();
        // Marks the option checked in the chooser's list, as a tap would, before pressing OK.
        origin.getListView().setItemChecked(option, true);
        origin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String soundName(AlertDialog editor) {
        return ((TextView) editor.findViewById(R.id.tvSoundName)).getText().toString();
    }

    /**
     * Registers the URI with ShadowMediaPlayer as media of 1000 ms with no preparation delay, so a
     * player given it as data source can play it in the shadow.
     */
    private void playable(String uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void editEvent_okStoresVolumeAndEnabled_cancelKeepsThem() throws Exception {
        AlertDialog editor = openEditor(0);
        ((SeekBar) editor.findViewById(R.id.seekbarVol)).setProgress(20);
        ((SwitchCompat) editor.findViewById(R.id.switchEnable)).setChecked(false);
        // Cancel discards both edits: the stored row for code 1 keeps the first-launch volume 50
        // and enabled flag 1.
        editor.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        SoundItem stored = new SoundDbHelper(activity).getSoundByCode(1);
        assertEquals(50, stored.getVolNum());
        assertEquals(1, stored.getEnableNum());

        editor = openEditor(0);
        // The reopened seek bar shows 50, so it is loaded from storage and not from the discarded
        // edit.
        assertEquals(50, ((SeekBar) editor.findViewById(R.id.seekbarVol)).getProgress());
        ((SeekBar) editor.findViewById(R.id.seekbarVol)).setProgress(80);
        ((SwitchCompat) editor.findViewById(R.id.switchEnable)).setChecked(false);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(editor.isShowing());
        stored = new SoundDbHelper(activity).getSoundByCode(1);
        assertEquals(80, stored.getVolNum());
        assertEquals(0, stored.getEnableNum());
        // OK also updates, as a float, the in-memory event list that BGService keeps.
        assertEquals(80f, BGService.events.get(0).volume, 0f);
        View row = list.getAdapter().getView(0, null, list);
        assertFalse(((SwitchCompat) row.findViewById(R.id.switchSound)).isChecked());
        // A disabled event's row shows an unchecked switch and a light grey title.
        assertEquals(Color.LTGRAY, ((TextView) row.findViewById(R.id.tvName)).getCurrentTextColor());
        assertEquals(80, ((SeekBar) openEditor(0).findViewById(R.id.seekbarVol)).getProgress());
    }

    @Test
    public void chooseSound_mediaStoreAnyFileOrNone() throws Exception {
        Robolectric.buildContentProvider(Media.class).create("media");
        // Chime's URI, id 2, is made playable before it is picked below.
        playable("content://media/internal/audio/media/2");
        AlertDialog editor = openEditor(0);

        chooseOrigin(editor, 0);
        AlertDialog picker = latest();
        ListView ringtones = picker.findViewById(R.id.lvRingtone);
        assertEquals(3, ringtones.getAdapter().getCount());
        // Position 1 is Chime in the provider's row order; its title becomes the editor's sound
        // name after OK.
        ringtones.performItemClick(null, 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Chime", soundName(editor));

        // A free user choosing any file gets an upgrade message instead of a picker. The dialog is
        // dismissed so the next chooser becomes the latest dialog.
        chooseOrigin(editor, 1);
        TextView message = latest().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.please_upgrade_to_select_any_file), message.getText().toString());
        latest().dismiss();

        // With the full app bought, the same option starts an ACTION_OPEN_DOCUMENT request for a
        // result.
        AppPrefs.buyFullApp = true;
        chooseOrigin(editor, 1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri doc = Uri.parse("content://media/external/audio/media/7");
        // The returned document is read through the resolver and copied under the storage dir as
        // files/ plus its display name, song.mp3 for id 7. The three bytes registered here give
        // the copy's length.
        shadowOf(activity.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(doc));
        idle();
        File copy = new File(AppUtils.getStorageDir(activity), "files/song.mp3");
        assertEquals(3, Files.readAllBytes(copy.toPath()).length);
        assertEquals("song.mp3", soundName(editor));

        // Option 2 clears the sound, and the name falls back to the no_sound string.
        chooseOrigin(editor, 2);
        assertEquals(activity.getString(R.string.no_sound), soundName(editor));
    }

    @Test
    public void preview_dialogAndRowButton_refusedWhenSilentOrVibrate() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Collects every shadow player created, so the loop at the end can check each one's final
        // state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String path = BGService.events.get(0).soundPath;
        playable(path);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A non-zero notification stream volume is set before any preview is tried.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        AlertDialog editor = openEditor(0);
        ((SeekBar) editor.findViewById(R.id.seekbarVol)).setProgress(30);
        // Preview from the dialog uses the unsaved seek bar value: progress 30 gives player volume
        // 0.3. It also requests transient audio focus.
        editor.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(Uri.parse(path), shadowOf(BGService.mediaPlayer).getSourceUri());
        assertEquals(0.3f, shadowOf(BGService.mediaPlayer).getLeftVolume(), 0.001f);
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.durationHint);
        // A playback error drops the shared player reference and abandons focus with the same
        // listener that requested it.
        shadowOf(BGService.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertNull(BGService.mediaPlayer);
        assertSame(focus.listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
        editor.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // Uses the list's laid-out first child when there is one, otherwise a row view built from
        // the adapter.
        View row = list.getChildAt(0) != null ? list.getChildAt(0) : list.getAdapter().getView(0, null, list);
        ImageView play = row.findViewById(R.id.btnPlay);
        play.performClick();
        // An error during row preview resets the button, leaving no player and no tag.
        shadowOf(BGService.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertNull(BGService.mediaPlayer);
        assertNull(play.getTag());
        // A second click plays at the stored volume, 50 giving 0.5, tags the button play and swaps
        // in the stop icon. A third click stops playback, clears the tag and restores the play
        // icon.
        play.performClick();
        assertEquals("play", play.getTag());
        assertEquals(R.drawable.ic_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals(0.5f, shadowOf(BGService.mediaPlayer).getLeftVolume(), 0.001f);
        assertTrue(BGService.mediaPlayer.isPlaying());
        play.performClick();
        assertNull(play.getTag());
        assertEquals(R.drawable.ic_play_preview, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertNull(BGService.mediaPlayer);

        // In silent and in vibrate ringer modes, the row button only shows the matching toast and
        // starts no player.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        play.performClick();
        assertEquals(activity.getString(R.string.ringer_mode_slient), ShadowToast.getTextOfLatestToast());
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        play.performClick();
        assertEquals(activity.getString(R.string.ringer_mode_vibrate), ShadowToast.getTextOfLatestToast());
        assertNull(BGService.mediaPlayer);
        assertNull(play.getTag());
        for (ShadowMediaPlayer p : players) { // released, or left in ERROR by the shadow after an error
            assertTrue(p.getState() == ShadowMediaPlayer.State.END || p.getState() == ShadowMediaPlayer.State.ERROR);
        }
    }

    @Test
    public void soundEvents_mapRowsBothWays() {
        Context ctx = RuntimeEnvironment.getApplication();
        // setUp already launched the app, which stored two default events, so these three make
        // five rows. Their order numbers run 0 to 4 in insertion order.
        SoundEvents.addRecord(ctx, "A", 5, true, "ignored");
        SoundEvents.addRecord(ctx, "B", 7, false, "file:///b.wav");
        SoundEvents.addRecord(ctx, "C", 9, false, null);
        List<SoundItem> rows = new SoundDbHelper(ctx).getAllSounds();
        for (int i = 0; i < 5; i++) assertEquals(i, rows.get(i).getOrderNum());

        ArrayList<EventSetting> events = SoundEvents.getEvents(ctx);
        assertEquals(5, events.size());
        // Index 2 is A, the first record added here. Its path reads back as the default
        // notification URI rather than the string passed in. B keeps its file URI, C's null reads
        // back as an empty string, and new events start at volume 50 and timestamp -1.
        EventSetting a = events.get(2);
        assertEquals("A", a.title);
        assertEquals(5, a.slot);
        assertEquals(-1, a.timestamp);
        assertTrue(a.enabled);
        assertEquals(50f, a.volume, 0f);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), a.soundPath);
        assertEquals("file:///b.wav", events.get(3).soundPath);
        assertEquals("", events.get(4).soundPath);

        EventSetting b = events.get(3);
        b.enabled = false;
        b.volume = 75;
        b.soundPath = "content://media/internal/audio/media/2";
        b.timestamp = 1234;
        // updateEvent writes enabled, volume, sound URI and timestamp back to the row whose code
        // is the event's slot, 7 here. Row 5 stays as it was, and a fresh getEvents reads the new
        // values.
        SoundEvents.updateEvent(ctx, b);
        SoundItem stored = new SoundDbHelper(ctx).getSoundByCode(7);
        assertEquals(0, stored.getEnableNum());
        assertEquals(75, stored.getVolNum());
        assertEquals(b.soundPath, stored.getSoundUri());
        assertEquals(1234, stored.getTimeNum());
        assertEquals(1, new SoundDbHelper(ctx).getSoundByCode(5).getEnableNum());
        events = SoundEvents.getEvents(ctx);
        assertFalse(events.get(3).enabled);
        assertEquals(75f, events.get(3).volume, 0f);
        assertEquals(1234, events.get(3).timestamp);

        // Default events come in this slot order, which skips 15, 19, 20, 27 and 28. Indexes 0, 15
        // and 26 are slots 1, 21 and 32.
        int[] slots = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 21, 22, 23, 24, 25, 26, 29, 30, 31, 32};
        ArrayList<EventSetting> defaults = SoundEvents.getDefaultEvents(ctx);
        assertEquals(slots.length, defaults.size());
        for (int i = 0; i < slots.length; i++) assertEquals(slots[i], defaults.get(i).slot);
        assertEquals(ctx.getString(R.string.event_system_screen_on), defaults.get(0).title);
        assertEquals(ctx.getString(R.string.event_system_bluetooth_on), defaults.get(15).title);
        assertEquals(ctx.getString(R.string.event_system_battery_full), defaults.get(26).title);
    }
}

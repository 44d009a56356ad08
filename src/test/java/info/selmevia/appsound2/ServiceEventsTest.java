/*
 * Robolectric tests cover BGService's sounds, volumes and notification, the boot and restart
 * receivers, and the rules in isEventEnabled. assign gives a slot a media content URI with media
 * info, stores its volume and enabled flag, and reloads the service's event list. played() reports
 * the last player as "uri@volume", with the volume as a percentage, and clears the field so each
 * check sees only the newest sound. tearDown restores SDK_INT, which one test lowers.
 */
package info.selmevia.appsound2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServiceEventsTest {
    private Application app;
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        FreshApp.reset();
        app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String uri(int slot) {
        return "content://media/internal/audio/media/" + slot;
    }

    /**
     * Events are loaded once after adding the record so findEvent can return it, and again after
     * the update so the service sees the new volume and flag.
     */
    private void assign(int slot, int volume, boolean enabled) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri(slot))),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        SoundEvents.addRecord(app, "e" + slot, slot, false, uri(slot));
        BGService.loadEvents(app);
        EventSetting e = BGService.findEvent(slot);
        e.volume = volume;
        e.enabled = enabled;
        SoundEvents.updateEvent(app, e);
        BGService.loadEvents(app);
    }

    private String played() {
        if (BGService.mediaPlayer == null) return null;
        ShadowMediaPlayer p = shadowOf(BGService.mediaPlayer);
        BGService.mediaPlayer = null;
        // Left volume times 100, rounded: a slot stored at volume 20 is expected to play at 0.2
        // and print as "@20".
        return p.getSourceUri() + "@" + Math.round(p.getLeftVolume() * 100);
    }

    private BGService startService() {
        // startHighPriority only records the start request, so the service is then built from that
        // intent and given startCommand by hand.
        BGService.startHighPriority(app);
        Intent started = shadowOf(app).getNextStartedService();
        BGService s = Robolectric.buildService(BGService.class, started).create().startCommand(0, 1).get();
        idle();
        return s;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private void sendBattery(int level, int plugged) {
        // Sticky, so a receiver registered later still gets the last state; with scale 100, level
        // reads directly as a percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("scale", 100).putExtra("plugged", plugged)
                .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
        idle();
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(1234);
    }

    @Test
    public void eachListenedEventPlaysItsSoundAtItsVolume() {
        int[] slots = {5, 7, 11, 13, 14, 16, 17, 30, 32};
        // Volumes follow list position, 10 + index * 10; slot 7 at index 1 gets 20 and slot 32 at
        // index 8 gets 90.
        for (int i = 0; i < slots.length; i++) assign(slots[i], 10 + i * 10, true);
        BGService service = startService();
        // Moves the recorded start time back 5 s, so the 2 s quiet period after start that the
        // headset test shows has already passed.
        BGService.lastStartTime -= 5000;

        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(uri(7) + "@20", played());
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(uri(5) + "@10", played());
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(uri(17) + "@70", played());
        send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.x")));
        assertEquals(uri(11) + "@30", played());
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("l", "t"));
        idle();
        assertEquals(uri(16) + "@60", played());
        Configuration c = new Configuration(app.getResources().getConfiguration());
        c.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Configuration changes are delivered by calling the service directly; landscape plays 14
        // and portrait plays 13.
        service.onConfigurationChanged(c);
        assertEquals(uri(14) + "@50", played());
        c.orientation = Configuration.ORIENTATION_PORTRAIT;
        service.onConfigurationChanged(c);
        assertEquals(uri(13) + "@40", played());
        // Full charge is expected to play 32 when the level is 100 and the device is plugged in.
        sendBattery(100, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(uri(32) + "@90", played());
        send(new Intent(Intent.ACTION_BATTERY_LOW));
        assertEquals(uri(30) + "@80", played());
    }

    @Test
    public void notificationStopActionStopsSoundAndDismissRepostsOnAndroid14() throws Exception {
        assign(7, 50, true);
        startService();
        // Before anything plays, the notification has no actions.
        assertEquals(0, notification().actions == null ? 0 : notification().actions.length);
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(BGService.mediaPlayer.isPlaying());
        Notification n = notification();
        assertEquals(app.getString(R.string.stop), n.actions[0].title.toString());

        // Firing the stop action is expected to drop the player, show the stopped toast and post
        // the notification again without actions.
        n.actions[0].actionIntent.send();
        idle();
        assertNull(BGService.mediaPlayer);
        assertEquals(app.getString(R.string.sound_stopped), ShadowToast.getTextOfLatestToast());
        Notification after = notification();
        assertTrue(after.actions == null || after.actions.length == 0);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the notification is cancelled, firing its delete intent is expected to post it
        // again.
        nm.cancel(1234);
        assertNull(notification());
        after.deleteIntent.send();
        idle();
        assertNotNull(notification());

        BGService.playEnabledEvent(7); // a playback error is followed by the completion callback
        // An error on the player is expected to clear it and leave no stop action.
        shadowOf(BGService.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertNull(BGService.mediaPlayer);
        assertTrue(notification().actions == null || notification().actions.length == 0);
    }

    @Test
    public void bootReceiverStartsServiceOnBootAndPlaysEvent3() {
        assign(3, 40, true);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        // The boot receiver is expected to start the service with onboot set and leave exit false;
        // the start then plays slot 3 at 40.
        assertTrue(started.getBooleanExtra("onboot", false));
        assertFalse(AppPrefs.exit);
        Robolectric.buildService(BGService.class, started).create().startCommand(0, 1);
        idle();
        assertTrue(BGService.startedOnBoot);
        assertEquals(uri(3) + "@40", played());
    }

    @Test
    public void bootReceiver_autoStartOrIndicatorOff_marksExitWithoutStarting() {
        // With auto start off, and separately with the indicator off, boot starts nothing and
        // stores the exit flag as true.
        AppPrefs.saveBoolean(app, AppPrefs.keyAutoStart, false);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(AppPrefs.getInstance(app).getExit());

        AppPrefs.saveBoolean(app, AppPrefs.keyAutoStart, true);
        AppPrefs.saveBoolean(app, AppPrefs.keyIndicator, false);
        AppPrefs.getInstance(app).setExit(false);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(AppPrefs.getInstance(app).getExit());
    }

    @Test
    public void restartReceiver44RestartsServiceBeforeOreoOnly() {
        // SDK_INT is lowered to 23 only for the first broadcast, which restarts BGService. At the
        // test's own SDK level the second user-present broadcast starts nothing.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        send(new Intent(Intent.ACTION_USER_PRESENT));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BGService.class.getName(), started.getComponent().getClassName());

        send(new Intent(Intent.ACTION_USER_PRESENT));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void isEventEnabled_indicatorDisabledCallAndKeyguardRules() {
        assign(7, 50, true);
        assign(8, 50, false);
        assign(13, 50, true);
        assign(14, 50, true);
        assign(23, 50, true);
        assertTrue(BGService.isEventEnabled(app, 7));
        assertFalse(BGService.isEventEnabled(app, 8));
        // Slot 9 was never assigned, so it counts as not enabled, the same as the disabled slot 8.
        assertFalse(BGService.isEventEnabled(app, 9));

        // During a call, only call events such as 23 stay enabled.
        PhoneCallListener.inCall = true;
        assertFalse(BGService.isEventEnabled(app, 7));
        assertTrue(BGService.isEventEnabled(app, 23));
        PhoneCallListener.inCall = false;

        // In restricted input mode, orientation slots 13 and 14 are blocked while slot 7 is still
        // allowed.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        assertFalse(BGService.isEventEnabled(app, 13));
        assertFalse(BGService.isEventEnabled(app, 14));
        assertTrue(BGService.isEventEnabled(app, 7));

        // With the indicator off, every slot is reported disabled, including call slot 23.
        AppPrefs.indicator = false;
        assertFalse(BGService.isEventEnabled(app, 7));
        assertFalse(BGService.isEventEnabled(app, 23));
    }

    @Test
    public void batteryFull_firesOncePer15MinutesAndResetsOnDropOrUnplug() {
        assign(32, 60, true);
        startService();
        sendBattery(100, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(uri(32) + "@60", played());
        // A second full-charge report while still plugged in plays nothing.
        sendBattery(100, BatteryManager.BATTERY_PLUGGED_USB);
        assertNull(played());

        // A drop to 89 is silent but resets the full state, so the next 100 plays again;
        // unplugging, reported as plugged 0, resets it the same way.
        sendBattery(89, BatteryManager.BATTERY_PLUGGED_USB);
        assertNull(played());
        sendBattery(100, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(uri(32) + "@60", played());

        sendBattery(100, 0);
        assertNull(played());
        sendBattery(100, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(uri(32) + "@60", played());
    }

    @Test
    public void headsetPlug_silentWithin2SecondsOfStart() {
        assign(5, 70, true);
        startService();
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1);
        // A plug within 2 s of start is silent but still sets headsetConnected.
        send(plug);
        assertNull(played());
        assertTrue(BGService.headsetConnected);

        // Moving the start time back 3 s ends the quiet period; the unplug, state 0, stays silent
        // and the next plug plays slot 5 at 70.
        BGService.lastStartTime -= 3000;
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertNull(played());
        send(plug);
        assertEquals(uri(5) + "@70", played());
    }
}

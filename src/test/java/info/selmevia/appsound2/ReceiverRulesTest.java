/*
 * Robolectric tests check which sound slot plays for each broadcast the service reacts to,
 * including screen, power, connectivity and phone call events, and the timing rules that hold some
 * of them back. setUp gives every slot in SLOTS a file sound and matching media info. startService
 * then brings BGService up from a broadcast or a direct start. send broadcasts an intent and maps
 * the player's source URI back to its slot, with 0 meaning nothing played. The app package is
 * instrumented, so Robolectric also redirects its System.currentTimeMillis calls to the looper
 * clock that later() advances.
 */
package info.selmevia.appsound2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "info.selmevia.appsound2")
public class ReceiverRulesTest {
    /**
     * Slots with a sound assigned; a source URI matching none of them fails the test instead of
     * returning a slot.
     */
    private static final int[] SLOTS = {1, 2, 7, 8, 9, 10, 21, 22, 23, 24, 25, 26, 29};
    private Application app;

    @Before
    public void setUp() {
        FreshApp.reset();
        app = RuntimeEnvironment.getApplication();
        for (int slot : SLOTS) {
            // Each slot gets a record named "e" plus the slot. Media info of 1000 ms with no
            // preparation delay lets the player prepare that URI.
            SoundEvents.addRecord(app, "e" + slot, slot, false, uri(slot));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri(slot))),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    private static String uri(int slot) {
        return "file:///sounds/s" + slot + ".ogg";
    }

    /**
     * With null, the service is started through startHighPriority instead of a broadcast. Either
     * way, the recorded start intent is used to create the service and run startCommand. The
     * player is then cleared so a sound played at start is not mistaken for an event.
     */
    private void startService(Intent trigger) {
        if (trigger != null) {
            app.sendBroadcast(trigger);
        } else {
            BGService.startHighPriority(app);
        }
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(BGService.class, started).create().startCommand(0, 1);
        idle();
        BGService.mediaPlayer = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Sends the broadcast and returns the slot whose sound then plays, 0 for none. */
    private int send(Intent intent) {
        // Cleared first so a player left over from an earlier event does not count as this
        // broadcast's sound.
        BGService.mediaPlayer = null;
        app.sendBroadcast(intent);
        idle();
        if (BGService.mediaPlayer == null) {
            return 0;
        }
        String source = shadowOf(BGService.mediaPlayer).getSourceUri().toString();
        for (int slot : SLOTS) {
            if (source.equals(uri(slot))) {
                return slot;
            }
        }
        throw new AssertionError("unknown source " + source);
    }

    private int send(String action) {
        return send(new Intent(action));
    }

    /**
     * The in-memory setting is changed, stored, and reloaded, so the service's event list reflects
     * the disabled slot.
     */
    private void disable(int slot) {
        EventSetting setting = BGService.findEvent(slot);
        setting.enabled = false;
        SoundEvents.updateEvent(app, setting);
        BGService.loadEvents(app);
    }

    @Test
    public void screenOnAfterBootStartIsSkippedOnceThenPlaysEvent1() {
        startService(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(BGService.startedOnBoot);

        // The first screen-on after a boot start plays nothing and clears startedOnBoot; the next
        // one plays slot 1 and records a time for it.
        assertEquals(0, send(Intent.ACTION_SCREEN_ON));
        assertFalse(BGService.startedOnBoot);
        assertEquals(1, send(Intent.ACTION_SCREEN_ON));
        assertTrue(BGService.getEventTime(1) > 0);
    }

    @Test
    public void screenOffPlays2AndUserPresentPlays29() {
        startService(null);
        assertEquals(2, send(Intent.ACTION_SCREEN_OFF));
        assertEquals(29, send(Intent.ACTION_USER_PRESENT));
        assertTrue(BGService.getEventTime(2) > 0);
        assertTrue(BGService.getEventTime(29) > 0);
    }

    @Test
    public void exitFlagSilencesScreenEvents() {
        startService(null);
        // With the exit flag set, all three screen events stay silent, and slot 1 keeps the time
        // -1 it has when it has not played.
        AppPrefs.getInstance(app).setExit(true);
        assertEquals(0, send(Intent.ACTION_SCREEN_ON));
        assertEquals(0, send(Intent.ACTION_SCREEN_OFF));
        assertEquals(0, send(Intent.ACTION_USER_PRESENT));
        assertEquals(-1, BGService.getEventTime(1));
    }

    @Test
    public void screenOnWithinOneSecondOfPowerConnectIsHeldBackUnlessEvent7Disabled() {
        startService(null);
        // A screen-on right after power connect is held back. Once slot 7 is disabled, power
        // connect plays nothing and screen-on plays slot 1 again, so the hold-back depends on slot
        // 7 being enabled.
        assertEquals(7, send(Intent.ACTION_POWER_CONNECTED));
        assertEquals(0, send(Intent.ACTION_SCREEN_ON));

        disable(7);
        assertEquals(0, send(Intent.ACTION_POWER_CONNECTED));
        assertEquals(1, send(Intent.ACTION_SCREEN_ON));
    }

    @Test
    public void screenOnWithinOneSecondOfPowerDisconnectIsHeldBackUnlessEvent8Disabled() {
        startService(null);
        assertEquals(8, send(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(0, send(Intent.ACTION_SCREEN_ON));

        disable(8);
        assertEquals(0, send(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(1, send(Intent.ACTION_SCREEN_ON));
    }

    @Test
    public void screenOnPlaysWhenPowerEventsAreLongAgo() {
        startService(null);
        send(Intent.ACTION_POWER_CONNECTED);
        // Five seconds is past the one-second hold-back window, so screen-on plays slot 1.
        later(5);
        assertEquals(1, send(Intent.ACTION_SCREEN_ON));

        send(Intent.ACTION_POWER_DISCONNECTED);
        later(5);
        assertEquals(1, send(Intent.ACTION_SCREEN_ON));

        // A power event time of -1 also counts as long ago.
        BGService.findEvent(7).timestamp = -1;
        assertEquals(1, send(Intent.ACTION_SCREEN_ON));
    }

    private void network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * Builds a network info of the given type with subtype 0, marked available, in the connected
     * or disconnected state.
     */
    private static NetworkInfo net(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void wifiConnectedPlays9NotSoonAfterStartNorWithin5sOfLast() {
        network(net(ConnectivityManager.TYPE_MOBILE, true));
        startService(null);
        network(net(ConnectivityManager.TYPE_WIFI, true));

        // Wi-Fi seen right after start plays nothing but still sets wifiConnected. Four seconds
        // later it plays 9. Two seconds after that it is silent, within 5 s of the last play. Four
        // more seconds make 6 s since the last play, so 9 plays again; the window counts from the
        // last play, not from the last broadcast.
        assertEquals(0, send(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(BGService.wifiConnected);
        later(4);
        assertEquals(9, send(ConnectivityManager.CONNECTIVITY_ACTION));
        later(2);
        assertEquals(0, send(ConnectivityManager.CONNECTIVITY_ACTION));
        later(4);
        assertEquals(9, send(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void leavingWifiPlays10NotWithin5sOfLast() {
        network(net(ConnectivityManager.TYPE_MOBILE, true));
        startService(null);
        later(4);

        // Mobile to Wi-Fi plays 9 and Wi-Fi back to mobile plays 10.
        assertEquals(0, send(ConnectivityManager.CONNECTIVITY_ACTION));
        network(net(ConnectivityManager.TYPE_WIFI, true));
        assertEquals(9, send(ConnectivityManager.CONNECTIVITY_ACTION));
        network(net(ConnectivityManager.TYPE_MOBILE, true));
        assertEquals(10, send(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(BGService.wifiConnected);

        network(net(ConnectivityManager.TYPE_WIFI, true));
        send(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(BGService.wifiConnected);
        // With no active network, wifiConnected is cleared, but the sound stays silent because it
        // falls within 5 s of the previous play.
        network(null);
        assertEquals(0, send(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(BGService.wifiConnected);

        later(6);
        network(net(ConnectivityManager.TYPE_WIFI, true));
        assertEquals(9, send(ConnectivityManager.CONNECTIVITY_ACTION));
        // After 6 s, a Wi-Fi network reported as disconnected counts as leaving Wi-Fi and plays
        // 10.
        network(net(ConnectivityManager.TYPE_WIFI, false));
        assertEquals(10, send(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void startCallService() {
        // Phone-state permission is granted before the service starts, and the call tests rely on
        // it being present.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        startService(null);
    }

    private int phone(String state) {
        Intent intent = new Intent("android.intent.action.PHONE_STATE");
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        // Each call broadcast carries a state and a caller number, as the platform's phone-state
        // broadcast does.
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234");
        return send(intent);
    }

    @Test
    public void answeredIncomingCallPlays23Then24Then25AndSilencesOtherEvents() {
        startCallService();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the call state on the telephony shadow is expected to flip
        // PhoneCallListener.inCall, which shows the service registered its listener.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(PhoneCallListener.inCall);

        assertEquals(23, phone(TelephonyManager.EXTRA_STATE_RINGING));
        // During a call, other events such as screen-off stay silent until the call state returns
        // to idle.
        assertEquals(0, send(Intent.ACTION_SCREEN_OFF));
        assertEquals(24, phone(TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertEquals(25, phone(TelephonyManager.EXTRA_STATE_IDLE));

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(PhoneCallListener.inCall);
        assertEquals(2, send(Intent.ACTION_SCREEN_OFF));
    }

    @Test
    public void unansweredRingingEndsAsMissedCall26() {
        startCallService();
        // Ringing that ends in idle with no off-hook in between plays the missed-call slot 26
        // instead of 25.
        assertEquals(23, phone(TelephonyManager.EXTRA_STATE_RINGING));
        assertEquals(26, phone(TelephonyManager.EXTRA_STATE_IDLE));
    }

    @Test
    public void outgoingCallPlays21Then22() {
        startCallService();
        Intent out = new Intent("android.intent.action.NEW_OUTGOING_CALL");
        out.putExtra(Intent.EXTRA_PHONE_NUMBER, "5556789");
        // The outgoing-call broadcast is silent; the off-hook and idle that follow play 21 and 22.
        assertEquals(0, send(out));
        assertEquals(21, phone(TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertEquals(22, phone(TelephonyManager.EXTRA_STATE_IDLE));
    }
}

/*
 * Robolectric tests of the main screen. They cover first launch seeding two default events and
 * starting BGService with its status notification, the add button's event chooser, long-press
 * delete, row switches for free and paying users, the global indicator switch, and free-user event
 * limits. setUp resets static state, and tearDown restores SDK_INT, which one test overrides
 * through reflection. The helpers advance the looper, run the service MainActivity started, read
 * the notification title and lay out the list so rows can be inspected.
 */
package info.selmevia.appsound2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    /**
     * Captured when the test object is built, before any test overrides SDK_INT, so tearDown can
     * put the real level back.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        FreshApp.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static void idle() {
        // Unlike a plain idle, advances the clock 500 ms so tasks posted with short delays also
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private MainActivity launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    private void startService() {
        // Robolectric records a started service without running it. This checks that the recorded
        // intent targets BGService, then creates the service and calls onStartCommand with flags 0
        // and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BGService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BGService.class, started).create().startCommand(0, 1);
        idle();
    }

    private String notice() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the title of the notification with id 1234, or null when none is posted.
        Notification n = shadowOf(nm).getNotification(1234);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static ListView list(MainActivity a) {
        return a.findViewById(R.id.lvEvent);
    }

    private static View row(MainActivity a, int i) {
        ListView list = list(a);
        // A ListView has no child views until it is measured and laid out. Laying it out at 480 by
        // 2000 pixels lets getChildAt return row views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(i);
    }

    private static String title(MainActivity a, int i) {
        return ((TextView) row(a, i).findViewById(R.id.tvName)).getText().toString();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Adds an enabled record with an empty sound path for each default event whose slot lies in
     * the closed range. For example, addSlots(3, 6) adds slots 3 to 6, which makes six rows with
     * the two launch defaults.
     */
    private void addSlots(int from, int to) {
        for (EventSetting e : SoundEvents.getDefaultEvents(app)) {
            if (e.slot >= from && e.slot <= to) SoundEvents.addRecord(app, e.title, e.slot, true, "");
        }
    }

    /**
     * Sets the package's first install time to 1 December of the given year; the limit test varies
     * this date.
     */
    private void installedIn(int year) {
        Calendar c = Calendar.getInstance();
        c.set(year, Calendar.DECEMBER, 1);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = c.getTimeInMillis();
    }

    @Test
    public void startLoadsDefaultEventsStartsServiceAndChecksConsent() {
        // First launch seeds exactly two events, codes 1 and 2, for screen on and screen off.
        MainActivity a = launch();

        assertTrue(app instanceof App);
        assertTrue(AppLovinSetup.sdkInitialized);
        assertFalse(AppPrefs.getInstance(a).getFirstLaunch());
        List<SoundItem> rows = new SoundDbHelper(a).getAllSounds();
        assertEquals(2, rows.size());
        assertEquals(1, rows.get(0).getCodeNum());
        assertEquals(2, rows.get(1).getCodeNum());
        assertEquals(a.getString(R.string.event_system_screen_on), title(a, 0));
        assertEquals(a.getString(R.string.event_system_screen_off), title(a, 1));
        // Footer views are subtracted so only event rows count.
        assertEquals(2, list(a).getCount() - list(a).getFooterViewsCount());

        startService();
        // The title shows enabled and total events; the buyer test sees it drop to 1 / 2 after one
        // switch is turned off.
        assertEquals("Sound: 2 / 2", notice());
        assertTrue(GdprConsent.consentHandled);
        assertTrue(AppPrefs.getInstance(a).getOutsideEea());
    }

    @Test
    public void fabOffersFreeEventsAndOkAddsItWithBundledSound() {
        MainActivity a = launch();
        a.findViewById(R.id.fabMain).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter choices = d.getListView().getAdapter();
        // The chooser lists each default event except the two already assigned, and its first
        // choice is boot completed.
        assertEquals(SoundEvents.getDefaultEvents(a).size() - 2, choices.getCount());
        String first = String.valueOf(choices.getItem(0));
        assertEquals(a.getString(R.string.event_system_boot_completed), first);
        for (int i = 0; i < choices.getCount(); i++) {
            assertFalse(choices.getItem(i).equals(a.getString(R.string.event_system_screen_on)));
            assertFalse(choices.getItem(i).equals(a.getString(R.string.event_system_screen_off)));
        }

        // OK with no item tapped adds the first choice as code 3, copies a bundled effect.wav into
        // a files directory and stores its file URI. It also opens the editor for the new event.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        SoundItem added = new SoundDbHelper(a).getSoundByCode(3);
        assertNotNull(added);
        String uri = added.getSoundUri();
        assertTrue(uri, uri.startsWith("file:") && uri.endsWith("/files/effect.wav"));
        File copy = new File(URI.create(uri));
        assertTrue(copy.isFile() && copy.length() > 0);
        assertEquals(first, title(a, 2));
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("event_dialog_fragment"));

        // With both defaults deleted and BGService's event list reloaded, the chooser offers
        // screen on again. The new event lands in row 1, after the code 3 event.
        SoundDbHelper db = new SoundDbHelper(a);
        db.deleteSound(db.getSoundByCode(1));
        db.deleteSound(db.getSoundByCode(2));
        BGService.loadEvents(a);
        a.findViewById(R.id.fabMain).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(a.getString(R.string.event_system_screen_on), title(a, 1));
    }

    @Test
    public void longPressDeleteConfirmRemovesEvent() {
        MainActivity a = launch();
        ListView list = list(a);
        View first = row(a, 0);
        // Calls the long-click listener directly; the row menu opens as a PopupWindow whose first
        // item is Delete.
        list.getOnItemLongClickListener().onItemLongClick(list, first, 0, 0);

        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull(popup);
        ListView menu = findList(popup.getContentView());
        assertEquals(a.getString(R.string.delete), menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        idle();

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation names the event. OK removes code 1 from the database and the list,
        // leaving screen off as the only row.
        assertTrue(message(confirm).contains(a.getString(R.string.event_system_screen_on)));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(new SoundDbHelper(a).getSoundByCode(1));
        assertEquals(1, new SoundDbHelper(a).getSoundCount());
        assertEquals(1, list.getCount() - list.getFooterViewsCount());
        assertEquals(a.getString(R.string.event_system_screen_off), title(a, 0));
    }

    /**
     * Depth-first search of a view tree for its first ListView; returns null when there is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void freeUserRowSwitchShowsUpgradeAndReturns() {
        MainActivity a = launch();
        SwitchCompat sw = row(a, 0).findViewById(R.id.switchSound);
        assertTrue(sw.isChecked());
        // For a free user, toggling a row switch shows the buy message. The stored flag stays 1
        // and the rebuilt row's switch is checked again.
        sw.performClick();
        idle();

        assertEquals(a.getString(R.string.please_buy_full_version), message(ShadowDialog.getLatestDialog()));
        assertEquals(1L, new SoundDbHelper(a).getSoundByCode(1).getEnableNum());
        SwitchCompat again = row(a, 0).findViewById(R.id.switchSound);
        assertTrue(again.isChecked());
    }

    @Test
    public void buyerRowSwitchStoresAndUpdatesNotification() {
        // Bought before launch through the preferences setter, so the row switch is active from
        // the start.
        AppPrefs.getInstance(app).setBuyFullApp(true);
        MainActivity a = launch();
        startService();
        assertEquals("Sound: 2 / 2", notice());

        SwitchCompat sw = row(a, 0).findViewById(R.id.switchSound);
        assertEquals(View.VISIBLE, sw.getVisibility());
        // Toggling stores 0 for code 1 and the notification drops to 1 / 2.
        sw.performClick();
        idle();

        assertEquals(0L, new SoundDbHelper(a).getSoundByCode(1).getEnableNum());
        assertFalse(((SwitchCompat) row(a, 0).findViewById(R.id.switchSound)).isChecked());
        assertEquals("Sound: 1 / 2", notice());
    }

    @Test
    public void indicatorOffSilencesGreysAndExitsOnPause() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        idle();
        startService();
        SwitchCompat indicator = a.findViewById(R.id.switchEnable);
        View fab = a.findViewById(R.id.fabMain);

        // Turning the indicator off changes the notification title to disabled, hides the add
        // button, greys and disables the rows, and makes isEventEnabled false for both events.
        // Turning it on again restores them.
        indicator.performClick();
        idle();
        assertEquals(a.getString(R.string.disabled), notice());
        assertFalse(AppPrefs.getInstance(a).getIndicator());
        assertEquals(View.GONE, fab.getVisibility());
        View r = row(a, 0);
        assertEquals(Color.LTGRAY, ((TextView) r.findViewById(R.id.tvName)).getCurrentTextColor());
        assertFalse(r.findViewById(R.id.switchSound).isEnabled());
        assertFalse(BGService.isEventEnabled(a, 1));
        assertFalse(BGService.isEventEnabled(a, 2));

        indicator.performClick();
        idle();
        assertEquals("Sound: 2 / 2", notice());
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertTrue(row(a, 0).findViewById(R.id.switchSound).isEnabled());
        assertTrue(BGService.isEventEnabled(a, 1));

        indicator.performClick();
        idle();
        // Any System.exit call during the pauses throws instead of ending the test JVM, and every
        // other permission check passes.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit"); }
            @Override public void checkPermission(java.security.Permission p) { }
        });
        try {
            a.findViewById(R.id.globalPermissionRow).performClick(); // the permission prompt pauses
            // This first pause is not treated as leaving: exit stays false and the activity keeps
            // running.
            c.pause();
            assertFalse(AppPrefs.getInstance(app).getExit());
            assertFalse(a.isFinishing());
            c.resume();
            // An ordinary pause with the indicator off sets exit, stops BGService, removes the
            // notification and finishes the activity.
            c.pause();
        } finally {
            System.setSecurityManager(old);
        }
        assertTrue(AppPrefs.getInstance(app).getExit());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(BGService.class.getName(), stopped.getComponent().getClassName());
        assertNull(notice());
        assertTrue(a.isFinishing());
    }

    @Test
    public void freeUserLimitByInstallDateAndVersion_fabShowsUpgradeAtLimit() {
        // The free limit is 8 for installs in 2018 and 2020, 6 when SDK_INT is set to N_MR1, and 6
        // for a 2023 install.
        installedIn(2018);
        launch();
        assertEquals(8, MainActivity.maxEventCount);
        installedIn(2020);
        launch();
        assertEquals(8, MainActivity.maxEventCount);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        launch();
        assertEquals(6, MainActivity.maxEventCount);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);

        installedIn(2023);
        // Slots 3 to 6 bring a 2023 install to its limit of six events. The add button then shows
        // the upgrade message with 6 and adds nothing.
        addSlots(3, 6);
        MainActivity a = launch();
        assertEquals(6, MainActivity.maxEventCount);
        assertEquals(6, BGService.events.size());
        a.findViewById(R.id.fabMain).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.please_upgrade_to_add_more, 6), message(d));
        assertEquals(6, new SoundDbHelper(a).getSoundCount());
    }

    @Test
    public void allEventsAssignedFabShowsNoMoreEventToast() {
        AppPrefs.getInstance(app).setBuyFullApp(true);
        // A buyer holding every default event gets only the no_more_event toast, and the latest
        // dialog stays the same object.
        addSlots(3, 99);
        MainActivity a = launch();
        assertEquals(SoundEvents.getDefaultEvents(a).size(), BGService.events.size());
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.fabMain).performClick();
        idle();
        assertEquals(a.getString(R.string.no_more_event), ShadowToast.getTextOfLatestToast());
        assertTrue(before == ShadowDialog.getLatestDialog());
    }
}

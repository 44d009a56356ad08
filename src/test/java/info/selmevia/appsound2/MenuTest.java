/*
 * Robolectric tests drive MainActivity's options menu and the screens it opens: settings, about,
 * store, share, vendor special permissions, sound settings, demo video and exit. They also cover
 * the permission rows on the main screen and purchase signature checks. Most tests build a fresh
 * MainActivity through main() and click a menu item through its shadow. They then check the next
 * started intent, the latest dialog or the static and persisted AppPrefs flags. Tests that
 * overwrite Build.BRAND depend on tearDown to put back the value captured when the test instance
 * was made.
 */
package info.selmevia.appsound2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.applovin.mediation.ads.MaxAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Permission;
import java.security.Signature;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Read when JUnit creates the test instance, before any test overwrites Build.BRAND, so
     * tearDown can restore the real value.
     */
    private final String brand = Build.BRAND;
    private Application app;

    @Before
    public void setUp() {
        FreshApp.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        // Turns off the activity resolve check that the special permissions test switches on, so a
        // later startActivity with no registered handler is recorded instead of failing.
        shadowOf(app).checkActivities(false);
    }

    private MainActivity main() {
        // setup() runs create, start, postCreate, resume and visible, so the options menu and the
        // permission rows exist before a test touches them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Idling the main looper lets work the menu handler posted run before the started intent is
     * read; the result is null if no activity was started.
     */
    private Intent menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Throws if the id is absent or the view is not a TextView, so a layout change fails the test
     * at this point instead of in a later assertion.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowsPrefMainAndChangeReturnsOkAndReloadsPrefs() {
        MainActivity main = main();
        // Settings is expected to be launched for a result, so the intent is taken from the
        // for-result queue and the result code is checked after the screen finishes.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AppPreferenceActivity.class.getName(), started.intent.getComponent().getClassName());

        // Built from the exact intent MainActivity sent, so any extras it passes reach the
        // preference screen.
        AppPreferenceActivity settings = Robolectric.buildActivity(AppPreferenceActivity.class, started.intent).setup().get();
        AppPreferenceActivity.PrefsFragment fragment = (AppPreferenceActivity.PrefsFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.content);
        assertNotNull(fragment.findPreference("sp_warning_title"));
        assertTrue(fragment.findPreference("ad_preference") instanceof AdPreference);
        SwitchPreferenceCompat autoStart = fragment.findPreference("sp_auto_start");
        assertTrue(autoStart.isChecked());

        // Toggling the switch and idling the looper lets the change listener run; the static
        // AppPrefs.autoStart field is expected to follow the switch from true to false.
        autoStart.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPrefs.autoStart);
        settings.finish();
        // After a changed preference, finishing the screen is expected to leave RESULT_OK for
        // MainActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        GdprConsent.consentHandled = true; // an EEA user who chose the paid version: no ad request
        GdprConsent.needsConsent = true;
        // visible() attaches the window; isShown only returns true when the view and all its
        // ancestors are attached and visible, so the false result really reflects the hidden ad
        // row.
        View rows = ((AppPreferenceActivity.PrefsFragment) Robolectric.buildActivity(AppPreferenceActivity.class,
                started.intent).setup().visible().get().getSupportFragmentManager().findFragmentById(R.id.content)).getListView();
        assertFalse(rows.findViewById(R.id.tvAdText).isShown());

        GdprConsent.needsConsent = false; // the ad shows; a rebound row keeps one ad view
        ActivityController<AppPreferenceActivity> ads = Robolectric.buildActivity(AppPreferenceActivity.class,
                started.intent).setup().visible();
        RecyclerView list = ((AppPreferenceActivity.PrefsFragment) ads.get().getSupportFragmentManager()
                .findFragmentById(R.id.content)).getListView();
        // adViews counts over the whole list subtree, so an ad view added a second time when the
        // row is rebound would make the count 2.
        assertEquals(1, adViews(list));
        list.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adViews(list));
        ads.get().finish();
        // Finishing and then running the full pause, stop and destroy sequence is expected to
        // clear the static appContext, which is read by reflection.
        ads.pause().stop().destroy();
        assertNull(ReflectionHelpers.getStaticField(AppPreferenceActivity.class, "appContext"));

        // With remove-ads bought, the fragment is expected to leave out the ad preference entirely
        // instead of hiding it.
        AppPrefs.getInstance(app).setBuyRemoveAd(true);
        AppPreferenceActivity buyer = Robolectric.buildActivity(AppPreferenceActivity.class, started.intent).setup().get();
        assertNull(((AppPreferenceActivity.PrefsFragment) buyer.getSupportFragmentManager()
                .findFragmentById(R.id.content)).findPreference("ad_preference"));
    }

    /**
     * Counts MaxAdView instances in a view tree by depth-first recursion; for example, a group
     * holding one ad view and one TextView returns 0 + 1 + 0 = 1. The loop condition checks
     * ViewGroup first, so leaf views are never cast.
     */
    private static int adViews(View v) {
        int n = v instanceof MaxAdView ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += adViews(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }

    @Test
    public void aboutShowsVersionCopyrightLicenceAndPrivacyLink() {
        Intent intent = menu(main(), R.id.action_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        String version = text(about.getWindow().getDecorView(), R.id.tvVersionName);
        // The version text is passed as the failure message so a mismatch shows the actual text;
        // it must begin with a "1.0" line and name the device SDK level.
        assertTrue(version, version.startsWith("1.0\n") && version.contains("Device: " + Build.VERSION.SDK_INT));
        // The expected year is read from the current calendar, so the check holds in any year.
        assertEquals("Copyright " + Calendar.getInstance().get(Calendar.YEAR), text(about.getWindow().getDecorView(), R.id.tvBy));

        // Clicking the licence text is expected to open a dialog whose standard message view lists
        // the open source components.
        about.findViewById(R.id.tvLicense).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.getWindow().getDecorView(), android.R.id.message)
                .startsWith("This app uses the following open source components"));

        about.findViewById(R.id.tvPrivacyPolicy).performClick();
        // The privacy link must open an ACTION_VIEW intent whose data is the URL taken from string
        // resources.
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(about.getString(R.string.privacy_policy_url)), view.getData());
    }

    @Test
    public void storeListsProductsAndUnpaidBuyUnlocksNothing() {
        Intent intent = menu(main(), R.id.action_store);
        assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
        LinearLayout rows = upgrade.findViewById(R.id.llProducts);
        // Two product rows are expected in fixed order: remove-ads first, full app second.
        assertEquals(2, rows.getChildCount());
        assertEquals("Remove ads", text(rows.getChildAt(0), R.id.tvProductTitle));
        assertEquals("Full app", text(rows.getChildAt(1), R.id.tvProductTitle));
        assertEquals("Buy", text(rows.getChildAt(0), R.id.btnBuy));

        // Tapping Buy on the full-app row with no billing connection shows the unavailable toast.
        // It must leave both the static and the persisted full-app flags false and keep the button
        // label "Buy".
        rows.getChildAt(1).findViewById(R.id.btnBuy).performClick();
        assertEquals(upgrade.getString(R.string.upgrade_billing_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(AppPrefs.buyFullApp);
        assertFalse(AppPrefs.getInstance(upgrade).getBuyFullApp());
        assertEquals("Buy", text(rows.getChildAt(1), R.id.btnBuy));
    }

    @Test
    public void shareStartsChooserWithLabelAndStoreLink() {
        // Sharing wraps an ACTION_SEND intent in a chooser; the subject is the app label and the
        // text is the store URL built from the package name.
        Intent chooser = menu(main(), R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Event Sound Player", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://play.google.com/store/apps/details?id=info.selmevia.appsound2",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void specialPermissionsMenuOpensVendorScreensWithFallback() {
        // The brand is set before the activity is built, so onCreateOptionsMenu sees it when
        // deciding whether to show the item.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "xiaomi");
        MainActivity main = main();
        // A RoboMenu lets the test call onCreateOptionsMenu itself and read the item's visibility
        // and title, which clickMenuItem does not expose.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_special_permission);
        assertTrue(item.isVisible());
        assertEquals("Special permissions (Xiaomi)", item.getTitle().toString());

        main.onOptionsItemSelected(item);
        // Selecting the item shows a dialog with a two-row list; each row's name comes from the
        // adapter's own getView.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lvPermission);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Auto start", text(list.getAdapter().getView(0, null, list), R.id.tvName));
        assertEquals("Protected app", text(list.getAdapter().getView(1, null, list), R.id.tvName));

        // The resolve check is still off here, so starting the explicit vendor component is
        // recorded even though no such app is installed.
        list.performItemClick(null, 0, 0);
        assertEquals(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                shadowOf(main).getNextStartedActivity().getComponent());

        // A handler is registered for this app's details-settings intent and then the resolve
        // check is turned on. The vendor component for row 1 then cannot resolve, and the click is
        // expected to fall back to the app details screen for this package.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.getPackageName(), null));
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "com.android.settings.AppDetails";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settingsApp);
        shadowOf(app).checkActivities(true);
        list.performItemClick(null, 1, 1);
        Intent fallback = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fallback.getAction());
        assertEquals(details.getData(), fallback.getData());

        // A brand without vendor permission screens must hide the menu item when the menu is built
        // again.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "samsung");
        menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_special_permission).isVisible());
    }

    @Test
    public void firstDayDialogShowsSpecialPermissionsOnCreate() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "huawei");
        // Setting firstInstallTime to now makes the app appear installed today. With a brand that
        // has vendor screens, the permissions dialog is then expected to open during onCreate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis();
        main();
        ListView list = null;
        // Every shown dialog is scanned, since other dialogs may appear at startup; the list is
        // taken from any dialog that holds one.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.lvPermission) != null) list = d.findViewById(R.id.lvPermission);
        }
        assertNotNull(list);
        assertEquals(2, list.getAdapter().getCount());
        // Showing the dialog is expected to leave the persisted first-warning flag false.
        assertFalse(AppPrefs.getInstance(app).getFirstExtraWarning());
    }

    @Test
    public void soundSettingsDemoVideoAndExit() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_system_sound_settings);
        // System sound settings are launched for a result, with ACTION_SOUND_SETTINGS as the
        // action.
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        Intent video = menu(main, R.id.action_demo);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("vnd.youtube", video.getData().getScheme());

        // MainActivity asked for BGService during setup; building it from that intent and running
        // startCommand posts the notification that exit must later remove.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(BGService.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
        MediaPlayer player = new MediaPlayer();
        // ShadowMediaPlayer needs media info registered for a data source before prepare succeeds;
        // here the duration is 1000 ms and the preparation delay is 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("demo.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        try {
            player.setDataSource("demo.wav");
            player.prepare();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        player.start();
        // A playing player is put in the service's static field so the test can check that exit
        // releases it.
        BGService.mediaPlayer = player;

        SecurityManager old = System.getSecurityManager();
        final Integer[] exitCode = {null};
        // checkExit records the status and throws, so System.exit does not end the test JVM; the
        // empty checkPermission overrides let every other check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) {
                exitCode[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            shadowOf(main).clickMenuItem(R.id.action_exit);
        } finally {
            // The previous security manager is restored in finally, whether or not the click
            // throws.
            System.setSecurityManager(old);
        }
        // Exit is expected to call System.exit with status -1, and only after that is the
        // remaining state checked.
        assertEquals(Integer.valueOf(-1), exitCode[0]);
        // Exit must set the flag both statically and in stored prefs, drop the player, stop
        // BGService, remove every notification and finish the activity.
        assertTrue(AppPrefs.exit && AppPrefs.getInstance(app).getExit());
        assertNull(BGService.mediaPlayer);
        assertEquals(BGService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(main.isFinishing());
    }

    @Test
    public void permissionRowsRequestAndRefreshPhoneListener() {
        // The controller is kept so the activity can later be paused and resumed to refresh the
        // permission rows.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Runs the service that MainActivity started, so the state it sets up is in place when the
        // permission result arrives.
        Robolectric.buildService(BGService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        View row = main.findViewById(R.id.globalPermissionRow);
        assertEquals(View.VISIBLE, row.getVisibility());
        // The message variant is expected to name only the phone-state permission.
        assertEquals(main.getString(R.string.require_global_permission_message_phone_state_only), text(row, R.id.tvMessage));

        row.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The row requests READ_PHONE_STATE alone, with request code 1, which is passed back
        // unchanged in the result below.
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(request.requestedPermissions));
        assertFalse(hasCallReceiver());

        // Robolectric does not call onRequestPermissionsResult itself, so the grant is made on the
        // shadow and the result is delivered by hand. consentHandled is cleared first so the final
        // assertion shows the result handler sets it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        GdprConsent.consentHandled = false;
        main.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hasCallReceiver());
        assertTrue(GdprConsent.consentHandled);

        View notifRow = main.findViewById(R.id.postNotificationPermissionRow);
        assertEquals(View.VISIBLE, notifRow.getVisibility());
        // Granting POST_NOTIFICATIONS and then pausing and resuming is expected to hide both rows,
        // since the check runs again on resume.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller.pause().resume();
        assertEquals(View.GONE, notifRow.getVisibility());
        assertEquals(View.GONE, row.getVisibility());
    }

    /**
     * True only when a CallReceiver is registered with a filter for the phone-state broadcast
     * action.
     */
    private boolean hasCallReceiver() {
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof CallReceiver && w.intentFilter.hasAction("android.intent.action.PHONE_STATE")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void purchaseRecordedOnlyWithVerifiedSignature() throws Exception {
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        // A purchase whose signature does not verify must record neither product, statically or in
        // prefs, and must leave the full-app button reading "Buy".
        upgrade.handlePurchases(Arrays.asList(new Purchase("{\"productId\":\"full_app\"}", "c2lnbmF0dXJl",
                Arrays.asList(UpgradeActivity.SKU_FULL_APP, UpgradeActivity.SKU_REMOVE_ADS), true)));
        assertFalse(AppPrefs.buyFullApp || AppPrefs.buyRemoveAd);
        assertFalse(AppPrefs.getInstance(upgrade).getBuyFullApp() || AppPrefs.getInstance(upgrade).getBuyRemoveAd());
        LinearLayout rows = upgrade.findViewById(R.id.llProducts);
        assertEquals("Buy", text(rows.getChildAt(1), R.id.btnBuy));

        // A fresh 2048-bit RSA pair signs the purchase JSON with SHA1withRSA over the platform
        // default charset bytes. The public key is passed as its encoded form in Base64 without
        // line breaks.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"full_app\",\"purchaseState\":0}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(AppUtils.verifySignature(key, data, signature));
        // Swapping the product id in the data must break verification.
        assertFalse(AppUtils.verifySignature(key, data.replace("full_app", "remove_ads"), signature));
        // A signature of 256 zero bytes, the length of a 2048-bit RSA signature, is rejected as
        // well.
        assertFalse(AppUtils.verifySignature(key, data, Base64.encodeToString(new byte[256], Base64.NO_WRAP)));
    }
}

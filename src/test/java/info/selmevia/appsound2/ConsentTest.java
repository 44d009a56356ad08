/*
 * Robolectric tests of the consent and age-gate flow that MainActivity starts, and of several
 * AppUtils helpers. Each test resets the app and clears the AppLovin consent flag first. The SIM
 * country decides which dialog the activity opens: a GDPR AlertDialog for "de" and an age-gate
 * BottomSheetDialog for "us". Later assertions read static fields in GdprConsent, AppPrefs and
 * App, as well as the AppLovin settings.
 */
package info.selmevia.appsound2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.michaelflisar.gdprdialog.GDPRConsent;
import com.michaelflisar.gdprdialog.GDPRConsentState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    private BottomSheetDialog sheet;

    @Before
    public void setUp() {
        // Clears the state left by the previous test before each one runs.
        FreshApp.reset();
        AppLovinPrivacySettings.setHasUserConsent(false, null);
    }

    private MainActivity start(String simCountry) {
        Application app = RuntimeEnvironment.getApplication();
        // The SIM country ISO is the only input that decides which first dialog the tests expect.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(simCountry);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void consentDialogResultReachesAppLovin() {
        MainActivity a = start("de");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button gives consent. Idling the main looper lets the queued callbacks
        // reach GdprConsent before the assertions run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppLovinPrivacySettings.hasUserConsent(a));
        assertTrue(GdprConsent.consentHandled);
        assertTrue(GdprConsent.personalizedAdsAllowed);
        assertFalse(GdprConsent.needsConsent);
    }

    /**
     * Fills all three fields and taps OK, then returns the visible error message, or "" when none
     * is shown.
     */
    private String submit(String m, String d, String y) {
        ((TextView) sheet.findViewById(R.id.txtMonth)).setText(m);
        ((TextView) sheet.findViewById(R.id.txtDay)).setText(d);
        ((TextView) sheet.findViewById(R.id.txtYear)).setText(y);
        sheet.findViewById(R.id.btnAgeOk).performClick();
        return error();
    }

    private String error() {
        TextView tv = sheet.findViewById(R.id.tvErrorMessage);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
    }

    /**
     * Clears month and day, sends IME_ACTION_DONE from the year field, and returns the three
     * fields as month/day/year followed by any error.
     */
    private String yearDone(String y) {
        TextView year = sheet.findViewById(R.id.txtYear);
        ((TextView) sheet.findViewById(R.id.txtMonth)).setText("");
        ((TextView) sheet.findViewById(R.id.txtDay)).setText("");
        year.setText(y);
        year.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return ((TextView) sheet.findViewById(R.id.txtMonth)).getText() + "/"
                + ((TextView) sheet.findViewById(R.id.txtDay)).getText() + "/" + year.getText() + error();
    }

    @Test
    public void ageGate_validationMessagesShortYearsAnd365DayRule() {
        MainActivity a = start("us");
        sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        String validDate = a.getString(R.string.please_enter_valid_date);
        String yearError = a.getString(R.string.year_error);
        String real = a.getString(R.string.please_enter_your_real_birthday);

        // Expected errors: all fields empty shows nothing, a missing day or month gives validDate,
        // and a three-digit year gives yearError.
        assertEquals("", submit("", "", ""));
        assertEquals(validDate, submit("03", "", "1990"));
        assertEquals(validDate, submit("", "15", "1990"));
        assertEquals(yearError, submit("03", "15", "199"));
        // February 31 gives the 'real birthday' message. So do 1 January two years ago and a date
        // 200 days back, and none of the three stores a birthdate.
        assertEquals(real, submit("02", "31", "1990"));
        Calendar c = Calendar.getInstance();
        assertEquals(real, submit("01", "01", String.valueOf(c.get(Calendar.YEAR) - 2)));
        c.add(Calendar.DATE, -200);
        assertEquals(real, submit(String.valueOf(c.get(Calendar.MONTH) + 1),
                String.valueOf(c.get(Calendar.DATE)), String.valueOf(c.get(Calendar.YEAR))));
        assertFalse(AppPrefs.isBirthdateSet());

        // Blank month and day become 01. The two-digit year 85 is expanded to 1985, and the
        // one-digit 7 to 2007.
        assertEquals("01/01/1985", yearDone("85"));
        TextView month = sheet.findViewById(R.id.txtMonth);
        month.requestFocus();
        month.setText("");
        month.setText("3");
        // Typing a single "3" in the month field is expected to move focus to the day field.
        assertTrue(sheet.findViewById(R.id.txtDay).isFocused());
        assertEquals("01/01/2007", yearDone("7"));
        // Unlike 85 and 7, the year 30 is left as it is and yearError is shown.
        assertEquals("01/01/30" + yearError, yearDone("30"));

        assertEquals("", submit("3", "5", "1990"));
        assertFalse(sheet.isShowing());
        // The expected value is local midnight on 5 March 1990, because clear() resets every field
        // before set().
        Calendar birth = Calendar.getInstance();
        birth.clear();
        birth.set(1990, Calendar.MARCH, 5);
        assertEquals(birth.getTimeInMillis(), AppPrefs.birthdateTimestamp);
        assertEquals(birth.getTimeInMillis(), AppPrefs.getPrefs(a).getLong(AppPrefs.keyAgeCheckBirthdateTimestamp, 0));
        // A successful age entry also stores keyOutsideEea as true.
        assertTrue(AppPrefs.getPrefs(a).getBoolean(AppPrefs.keyOutsideEea, false));

        long now = System.currentTimeMillis();
        // The test expects a year to be exactly 365 days and the comparison to be strict. Exactly
        // 18*365 = 6570 days is not older than 18, but 6571 days is.
        AppPrefs.birthdateTimestamp = now - TimeUnit.DAYS.toMillis(18 * 365);
        assertFalse(AgeGate.isOlderThanYears(18));
        AppPrefs.birthdateTimestamp = now - TimeUnit.DAYS.toMillis(18 * 365 + 1);
        assertTrue(AgeGate.isOlderThanYears(18));
        AppPrefs.birthdateTimestamp = now - TimeUnit.DAYS.toMillis(364);
        assertFalse(AgeGate.isOlderThanYears(1));
        // A birthdate of Long.MAX_VALUE lies in the future, so it is not older than even 0 years.
        AppPrefs.birthdateTimestamp = Long.MAX_VALUE;
        assertFalse(AgeGate.isOlderThanYears(0));
    }

    /**
     * Calls GdprConsent.onConsentResult directly with a chosen consent, always with
     * needsAppLovinConsent true. The activity is passed as both the context and the activity
     * argument.
     */
    private void route(MainActivity a, GDPRConsent consent, boolean fromDialog, Runnable ageGate,
                       Runnable offline, boolean needsAgeGate) {
        GdprConsent.onConsentResult(new GDPRConsentState(consent), fromDialog, a,
                GdprConsent.createGdprSetup("https://example.org"), a, ageGate, offline, true, needsAgeGate);
    }

    @Test
    public void gdprConsent_fourRoutes() {
        MainActivity a = start("de");
        AtomicInteger ran = new AtomicInteger();
        // One counter is shared by both runnables, so ran counts every run of either. Each route
        // passes null for the runnable it expects to stay unused, so running that one would throw
        // a NullPointerException and fail the test.
        Runnable count = ran::incrementAndGet;

        // Personal consent from the dialog grants AppLovin consent, keeps outsideEea false and
        // runs the age-gate runnable once.
        route(a, GDPRConsent.PERSONAL_CONSENT, true, count, null, true);
        assertTrue(AppLovinPrivacySettings.hasUserConsent(a));
        assertTrue(GdprConsent.personalizedAdsAllowed);
        assertFalse(GdprConsent.needsConsent);
        assertFalse(AppPrefs.outsideEea);
        assertEquals(1, ran.get());

        // Non-personal consent revokes AppLovin consent and runs nothing (ran stays 1). The latest
        // dialog is then expected to be a BottomSheetDialog.
        route(a, GDPRConsent.NON_PERSONAL_CONSENT_ONLY, true, count, null, false);
        assertFalse(AppLovinPrivacySettings.hasUserConsent(a));
        assertFalse(GdprConsent.personalizedAdsAllowed);
        assertFalse(GdprConsent.needsConsent);
        assertEquals(1, ran.get());
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);

        // Automatic personal consent sets outsideEea and runs the age-gate runnable, although
        // needsAgeGate is false (ran becomes 2).
        route(a, GDPRConsent.AUTOMATIC_PERSONAL_CONSENT, true, count, null, false);
        assertTrue(AppLovinPrivacySettings.hasUserConsent(a));
        assertTrue(GdprConsent.personalizedAdsAllowed);
        assertTrue(AppPrefs.outsideEea);
        assertEquals(2, ran.get());

        // Refused consent from the dialog runs the offline runnable (ran becomes 3), sets
        // needsConsent and starts UpgradeActivity.
        route(a, GDPRConsent.NO_CONSENT, true, null, count, true);
        assertFalse(AppLovinPrivacySettings.hasUserConsent(a));
        assertTrue(GdprConsent.needsConsent);
        assertFalse(GdprConsent.personalizedAdsAllowed);
        assertEquals(3, ran.get());
        Intent upgrade = shadowOf(a).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());

        int shown = ShadowDialog.getShownDialogs().size();
        // Refused consent that does not come from the dialog also runs the offline runnable (ran
        // becomes 4). It starts no activity and shows exactly one more AlertDialog.
        route(a, GDPRConsent.NO_CONSENT, false, null, count, true);
        assertEquals(4, ran.get());
        assertTrue(GdprConsent.needsConsent);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(App.sdkReady);
    }

    @Test
    public void appUtils_durationNumericAndWithinSeconds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File wav = new File(app.getFilesDir(), "effect.wav");
        AppUtils.copyStreamToFile(app.getAssets().open("effect.wav"), wav);
        String path = wav.toURI().toString();
        // Registers a length of 65000 ms for the copied file, which AppUtils.getAudioDuration
        // formats as "01:05".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        assertEquals("01:05", AppUtils.getAudioDuration(path, app));
        String missing = new File(app.getFilesDir(), "gone.wav").toURI().toString();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With the same missing file, the result depends on the permission: "cannot_read_file"
        // when it is granted and "no_permission" when it is denied.
        assertEquals("cannot_read_file", AppUtils.getAudioDuration(missing, app));
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals("no_permission", AppUtils.getAudioDuration(missing, app));

        assertEquals("02:05", AppUtils.formatMinutesSeconds(125000));
        // 3700000 ms is 3700 s, or 61 min 40 s. Minutes are not folded into hours.
        assertEquals("61:40", AppUtils.formatMinutesSeconds(3700000));

        assertTrue(AppUtils.isNumeric("7"));
        // A leading minus and a decimal part are accepted, but a trailing dot, a leading plus and
        // an empty string are not.
        assertTrue(AppUtils.isNumeric("-12.5"));
        assertFalse(AppUtils.isNumeric("1."));
        assertFalse(AppUtils.isNumeric("+1"));
        assertFalse(AppUtils.isNumeric(""));

        // The gap is checked in both directions and must be strictly under the limit: 2999 ms
        // passes for 3 s, while 3000 ms does not.
        assertTrue(AppUtils.isWithinSeconds(1000, 3999, 3));
        assertTrue(AppUtils.isWithinSeconds(3999, 1000, 3));
        assertFalse(AppUtils.isWithinSeconds(1000, 4000, 3));
        assertFalse(AppUtils.isWithinSeconds(4000, 1000, 3));
    }
}

/*
 * Keeps the app's settings in the default SharedPreferences and mirrors each one in a public
 * static field that holds its default until it is loaded. Call getInstance before any instance
 * method, since it sets the shared appContext that the setters write through. Each setter commits
 * the value to storage, then updates its static field. Each getter reads storage and falls back to
 * the matching static field. loadSettings copies every stored value into the statics, records
 * whether the locale is Chinese, and on first launch registers default screen on/off sounds before
 * clearing the first-launch flag.
 */
package info.selmevia.appsound2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AppPrefs {
    /**
     * Application context captured by the constructor; the instance setters write through it, so
     * they need getInstance to have run first.
     */
    private static Context appContext;

    private static AppPrefs instance;
    /**
     * Default shared preferences, read by every getter below.
     */
    private SharedPreferences prefs;

    private AppPrefs(Context context) {
        appContext = context.getApplicationContext();
        prefs = AppPrefs.getPrefs(context);
    }

    /**
     * Lazy singleton: only the first caller's context is used, and later calls ignore their
     * argument.
     */
    public static AppPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * commit() writes synchronously, so the value is on disk when this returns; saveLong below
     * works the same way.
     */
    public static void saveBoolean(Context context, String key, boolean isOn) {
        getPrefs(context).edit().putBoolean(key, isOn).commit();
    }

    public static void saveLong(Context context, String key, long timestamp) {
        getPrefs(context).edit().putLong(key, timestamp).commit();
    }

    /**
     * Starts false and is set by detectLocale, usually through loadSettings.
     */
    public static boolean isChineseLocale = false;
    public static void detectLocale(Context context)
    {
        try
        {
            // Only the language code "zh" sets the flag to true. Every other language, including
            // ja, ru and es, and any exception while reading the configuration leave it false.
            Configuration config = context.getResources().getConfiguration();
            Locale locale = config.locale;
            String language = locale.getLanguage();
            if ( language.equals("zh")) {
                isChineseLocale = true;
            }
            else if ( language.equals("ja")) {
                isChineseLocale = false;
            }
            else if ( language.equals("ru")) {
                isChineseLocale = false;
            }
            else if ( language.equals("es")) {
                isChineseLocale = false;
            }
            else {
                isChineseLocale = false;
            }
        }   catch(Exception e){
            e.printStackTrace();
            isChineseLocale = false;
        }
    }

    /**
     * Registers the default sounds for the screen-on (id 1) and screen-off (id 2) events through
     * SoundEvents.addRecordFromResource. Does nothing when context is null.
     */
    private void setupScreenEventSounds(Context context) {
        if (null != context) {

            try {

                // With scoped storage, the bundled asset effect.wav is copied into app storage and
                // its file URI is passed with flag false. Otherwise both events get an empty path
                // with flag true.
                if (AppUtils.isScopedStorage(context)) {
                    File mediaStorageDir = AppUtils.getStorageDir(context);
                    // The mkdirs result is not checked; if the folder can't be made, the copy
                    // below throws IOException and takes the fallback path.
                    String path = mediaStorageDir.getAbsolutePath() + "/files";

                    File dirFile = new File(path);
                    if (! dirFile.exists()){
                        dirFile.mkdirs();
                    }

                    String dataPath = path+"/effect.wav";

                    File effectFile = new File(dataPath);

                    InputStream inp = context.getAssets().open("effect.wav");
                    // Below KITKAT the copy is skipped, yet the file URI is still registered.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        AppUtils.copyStreamToFile(inp, effectFile);
                    }

                    String uri = effectFile.toURI().toString();

                    SoundEvents.addRecordFromResource(context, R.string.event_system_screen_on,
                            1, false, uri);
                    SoundEvents.addRecordFromResource(context, R.string.event_system_screen_off,
                            2, false, uri);
                } else {
                    SoundEvents.addRecordFromResource(context, R.string.event_system_screen_on,
                            1, true, "");
                    SoundEvents.addRecordFromResource(context, R.string.event_system_screen_off,
                            2, true, "");
                }
            } catch (IOException e) {

                e.printStackTrace();
                // Any IOException while opening or copying the asset falls back to the same
                // registration used without scoped storage.
                SoundEvents.addRecordFromResource(context, R.string.event_system_screen_on,
                        1, true, "");
                SoundEvents.addRecordFromResource(context, R.string.event_system_screen_off,
                        2, true, "");
            }
        }
    }

    /**
     * Preference keys, one for each setting below. keyAutoStart and keyAccountName are only read
     * in this class.
     */
    public static String keyFirstLaunch = "sp_first_launch";
    public static String keyAskRate = "sp_ask_rate";
    public static String keyBuyRemoveAd = "sp_buy_remove_ad";
    public static String keyBuyFullApp = "sp_buy_full_app";
    public static String keyAccountName = "sp_account_name";
    public static String keyAskUpgrade = "sp_ask_upgrade1";
    public static String keyExit = "sp_exit";
    public static String keyIndicator = "sp_indicator";
    public static String keyAutoStart = "sp_auto_start";
    public static String keyFirstExtraWarning = "sp_first_extra_warning";
    public static String keyOutsideEea = "sp_outside_eea";
    public static String keyAgeCheckBirthdateTimestamp = "sp_age_check_birthdate_timestamp_num";

    /**
     * In-memory values that start as defaults, are replaced by loadSettings, and are kept current
     * by the setters. The getters also use them as fallbacks.
     */
    public static boolean firstLaunch = true;
    public static boolean buyRemoveAd = false;
    public static boolean buyFullApp = false;

    public static boolean askRate = true;
    public static boolean askUpgrade = true;
    public static String accountName = "";
    public static boolean exit = false;
    public static boolean indicator = true;
    public static boolean autoStart = true;
    /**
     * Long.MAX_VALUE means no birthdate has been stored; the two checks below test for it.
     */
    public static long birthdateTimestamp = Long.MAX_VALUE;
    public static boolean firstExtraWarning = true;
    public static boolean outsideEea = true;

    /**
     * Each setter commits to storage first, then updates the static field, so storage and memory
     * agree once it returns.
     */
    public void setFirstLaunch(boolean firstLaunch) {
        saveBoolean(appContext, keyFirstLaunch, firstLaunch);
        this.firstLaunch = firstLaunch;
    }

    public void setAskRate(boolean isAskRate) {
        saveBoolean(appContext, keyAskRate, isAskRate);
        AppPrefs.askRate = isAskRate;
    }

    public void setBuyRemoveAd(boolean buyRemoveAd) {
        saveBoolean(appContext, keyBuyRemoveAd, buyRemoveAd);
        AppPrefs.buyRemoveAd = buyRemoveAd;
    }

    public void setBuyFullApp(boolean buyFullApp) {
        saveBoolean(appContext, keyBuyFullApp, buyFullApp);
        AppPrefs.buyFullApp = buyFullApp;
    }

    public void setAskUpgrade(boolean askUpgrade) {
        saveBoolean(appContext, keyAskUpgrade, askUpgrade);
        AppPrefs.askUpgrade = askUpgrade;
    }

    public void setExit(boolean exit) {
        saveBoolean(appContext, keyExit, exit);
        AppPrefs.exit = exit;
    }

    public void setIndicator(boolean indicator) {
        saveBoolean(appContext, keyIndicator, indicator);
        AppPrefs.indicator = indicator;
    }

    public static boolean hasBirthdateTimestamp() {
        // For example, a stored timestamp of 0 counts as set, and only MAX_VALUE counts as unset.
        return !(birthdateTimestamp == Long.MAX_VALUE);
    }

    public static boolean isBirthdateSet() {
        return !(birthdateTimestamp == Long.MAX_VALUE);
    }

    public void setBirthdateTimestamp(long timestamp) {
        saveLong(appContext, keyAgeCheckBirthdateTimestamp, timestamp);
        AppPrefs.birthdateTimestamp = timestamp;
    }

    public void setFirstExtraWarning(boolean isFirstExtraWarning) {
        saveBoolean(appContext, keyFirstExtraWarning, isFirstExtraWarning);
        AppPrefs.firstExtraWarning = isFirstExtraWarning;
    }

    public void setOutsideEea(boolean isOutsideEea) {
        saveBoolean(appContext, keyOutsideEea, isOutsideEea);
        AppPrefs.outsideEea = isOutsideEea;
    }

    /// Getters ///

    public String getAccountName() {
        // The fallback is the current static value, so a missing key returns whatever is in
        // memory, which before loading is the declared default.
        return prefs.getString(keyAccountName, AppPrefs.accountName);
    }

    public long getBirthdateTimestamp() {
        return prefs.getLong(keyAgeCheckBirthdateTimestamp, AppPrefs.birthdateTimestamp);
    }

    public boolean getAskRate() {
        return prefs.getBoolean(keyAskRate, AppPrefs.askRate);
    }

    public boolean getAskUpgrade() {
        return prefs.getBoolean(keyAskUpgrade, AppPrefs.askUpgrade);
    }

    public boolean getAutoStart() {
        return prefs.getBoolean(keyAutoStart, AppPrefs.autoStart);
    }

    public boolean getBuyFullApp() {
        return prefs.getBoolean(keyBuyFullApp, AppPrefs.buyFullApp);
    }

    public boolean getBuyRemoveAd() {
        return prefs.getBoolean(keyBuyRemoveAd, AppPrefs.buyRemoveAd);
    }

    public boolean getExit() {
        return prefs.getBoolean(keyExit, AppPrefs.exit);
    }

    public boolean getFirstExtraWarning() {
        return prefs.getBoolean(keyFirstExtraWarning, AppPrefs.firstExtraWarning);
    }

    public boolean getFirstLaunch() {
        return prefs.getBoolean(keyFirstLaunch, AppPrefs.firstLaunch);
    }

    public boolean getIndicator() {
        return prefs.getBoolean(keyIndicator, AppPrefs.indicator);
    }

    public boolean getOutsideEea() {
        return prefs.getBoolean(keyOutsideEea, AppPrefs.outsideEea);
    }

    /**
     * Call once at startup, after getInstance. The order matters: every static must be loaded
     * before the firstLaunch test below reads its stored value.
     */
    public void loadSettings() {

        AppPrefs.firstLaunch = getFirstLaunch();
        AppPrefs.askRate = getAskRate();
        AppPrefs.accountName = getAccountName();
        AppPrefs.askUpgrade = getAskUpgrade();
        AppPrefs.exit = getExit();
        AppPrefs.indicator = getIndicator();
        AppPrefs.autoStart = getAutoStart();
        AppPrefs.firstExtraWarning = getFirstExtraWarning();
        AppPrefs.outsideEea = getOutsideEea();
        AppPrefs.birthdateTimestamp = getBirthdateTimestamp();
        AppPrefs.buyRemoveAd = getBuyRemoveAd();
        AppPrefs.buyFullApp = getBuyFullApp();

        // Uses appContext, so detection follows the application's resource configuration.
        detectLocale(appContext);

        // True only when no stored value exists, or when false was never committed.
        if (firstLaunch)
        {
            //first launch, set up the default screen on/off event sounds
            setupScreenEventSounds(appContext);
            // Setting the flag to false after seeding makes the default sounds register only once
            // across launches.
            AppPrefs.getInstance(appContext).setFirstLaunch(false);
        }
    }

}

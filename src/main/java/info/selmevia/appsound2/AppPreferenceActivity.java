/*
 * Runs the settings screen. onCreate stores the activity in the static appContext, inflates the
 * layout and registers a listener that marks any shared-preference change. It then sets up the Up
 * button and places a PrefsFragment into R.id.content. The fragment loads pref_main, adjusts the
 * warning category to the device brand, drops the ad entry when ads are off or there is no
 * network, and reloads AppPrefs on every change. The static appContext is shared with the
 * fragment, which closes the screen when it is null. finish returns RESULT_OK only when some
 * preference changed during the visit.
 */
package info.selmevia.appsound2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class AppPreferenceActivity extends AppCompatActivity  {
    /**
     * Set in onCreate and read by the nested static fragment. Cleared in onDestroy when the screen
     * is finishing, so the static field does not keep a closed screen alive; a recreated screen
     * keeps it until its own onCreate, because a restored fragment reads it before that.
     */
    private static Context appContext;
    private SharedPreferences prefs;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so a local
     * listener could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    /**
     * Starts false and only becomes true through prefListener. finish turns it into the result
     * code.
     */
    private boolean prefChanged = false;

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            setTitle(appContext.getString(R.string.action_settings));
        }
    }

    /**
     * Listens on the default shared preferences, the same store the fragment's preferences write
     * to, so any edit made on this screen sets prefChanged.
     */
    private void registerPrefListener() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // for checking preference changes
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                prefChanged = true;
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    /**
     * Every path that ends the activity through finish, including the Up button and back
     * navigation, sets the result here. setResult has to come before super.finish for the caller
     * to receive it.
     */
    @Override
    public void finish() {
        // send result code
        if (prefChanged)
        {
            setResult(RESULT_OK);
        }
        else
        {
            setResult(RESULT_CANCELED);
        }

        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be assigned before the fragment is created, because PrefsFragment.onCreate finishes
        // the activity when appContext is null.
        appContext = this;

        AppUtils.checkUpgradeActivity(this, this);

        setContentView(R.layout.activity_pref);

        registerPrefListener();

        setupActionBar();

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        PrefsFragment prefFragment = new PrefsFragment();
        prefFragment.activity = this;
        // replace rather than add, so that a fragment restored by the system after recreation is
        // swapped for a new one whose activity field is set.
        transaction.replace(R.id.content, prefFragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // android.R.id.home is the Up button enabled in setupActionBar. It closes the screen
        // through finish so that the result code is set.
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Reloads AppPrefs each time the screen leaves the foreground, so the rest of the app sees
        // values edited here once the screen is left.
        AppPrefs.getInstance(appContext).loadSettings();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (isFinishing())
        {
            appContext = null;
        }
    }

    public static class PrefsFragment extends PreferenceFragmentCompat
    {
        private SharedPreferences.OnSharedPreferenceChangeListener changeListener;
        public AppPreferenceActivity activity;
        private SharedPreferences sharedPrefs = null;
        private AdPreference adPreference;

        /**
         * Keeps the ad entry only when neither purchase flag is set and the network is connected.
         * For example, buyRemoveAd true makes bAdEnabled false, so the entry is removed even when
         * online. If the screen has no ad_preference, adPreference stays null and the lifecycle
         * hooks skip it.
         */
        private void removeAdIfDisabled()
        {
            adPreference = this.getPreferenceScreen().findPreference("ad_preference");

            if (adPreference == null)
            {
                return;
            }

            boolean bAdEnabled = (!AppPrefs.buyFullApp) && (!AppPrefs.buyRemoveAd);

            boolean connected = AppUtils.isNetworkConnected(appContext);

            boolean bShowAd = bAdEnabled && connected;

            if (!bShowAd)
            {
                this.getPreferenceScreen().removePreference(adPreference);
            }
        }

        /**
         * Chooses brand-specific text for the warning category. Google or Samsung removes the
         * whole category. Sony keeps only the long-running warning, with Sony text. MIUI and
         * Huawei get their own text for both entries. Any other brand keeps the text from
         * pref_main. The checks run in that order, so a device that reports both Sony and MIUI
         * gets the Sony text.
         */
        private void updateWarnings()
        {
            PreferenceCategory spWarningTitle = getPreferenceScreen().findPreference("sp_warning_title");

            Preference spWarningLongRunning = getPreferenceScreen().findPreference("sp_warning_long_running");
            Preference spWarningAutoStart = getPreferenceScreen().findPreference("sp_warning_autostart");

            boolean isMiui = AppUtils.isMiui();
            boolean isGoogleDevice = AppUtils.isGoogleBrand();
            boolean isHuaweiDevice = AppUtils.isHuaweiDevice();
            boolean isSonyDevice = AppUtils.isSonyDevice();
            boolean isSamsungDevice = AppUtils.isSamsungDevice();

            if (isGoogleDevice || isSamsungDevice)
            {
                // hide all warnings on Google or Samsung devices
                spWarningTitle.removePreference(spWarningLongRunning);
                spWarningTitle.removePreference(spWarningAutoStart);

                this.getPreferenceScreen().removePreference(spWarningTitle);

                return;
            }

            if (isSonyDevice)
            {
                // Sony devices get no auto start warning
                spWarningTitle.setTitle(getString(R.string.attention_sy));

                spWarningLongRunning.setSummary(getString(R.string.long_running_warning_sy));

                spWarningTitle.removePreference(spWarningAutoStart);
            }
            else if (isMiui)
            {
                spWarningTitle.setTitle(getString(R.string.attention_mi));

                spWarningLongRunning.setSummary(getString(R.string.long_running_warning_mi));

                spWarningAutoStart.setSummary(getString(R.string.autostart_warning_mi));
            }
            else if (isHuaweiDevice)
            {
                spWarningTitle.setTitle(getString(R.string.attention_hw));

                spWarningLongRunning.setSummary(getString(R.string.long_running_warning_hw));

                spWarningAutoStart.setSummary(getString(R.string.autostart_warning_hw));
            }
        }

        /**
         * Each change reloads AppPrefs so its static fields match storage while the screen is
         * open. The listener is held in a field because SharedPreferences keeps listeners only
         * weakly.
         */
        private void registerChangeListener()
        {
            if (appContext != null)
            {
                sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);

                changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
                        AppPrefs.getInstance(appContext).loadSettings();
                    }
                };

                sharedPrefs.registerOnSharedPreferenceChangeListener(changeListener);
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        /**
         * The order matters. Defaults are written before the XML is inflated, updateWarnings and
         * removeAdIfDisabled both need the inflated screen, and the change listener is registered
         * last.
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // close the screen if the settings activity context is gone
            try
            {
                if (appContext == null)
                {
                    if (getActivity() != null)
                    {
                        getActivity().finish();
                    }

                    // Returning here leaves the screen empty and skips all later setup, so
                    // adPreference stays null.
                    return;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // With readAgain false, the XML defaults are written only the first time, which leaves
            // values the user already chose untouched.
            PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_main, false);

            this.addPreferencesFromResource(R.xml.pref_main);

            updateWarnings();

            removeAdIfDisabled();

            registerChangeListener();
        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();

            // Forwards the fragment lifecycle to the ad entry. adPreference is null when the
            // screen has no ad_preference or when onCreate returned early.
            if (adPreference != null)
            {
                adPreference.destroyAds();
            }
        }

        @Override
        public void onPause()
        {
            super.onPause();

            if (adPreference != null)
            {
                adPreference.pauseAds();
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();

            if (adPreference != null)
            {
                adPreference.resumeAds();
            }
        }
    }
}

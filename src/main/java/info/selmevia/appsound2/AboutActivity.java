package info.selmevia.appsound2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class AboutActivity extends AppCompatActivity {
    /**
     * The activity itself, kept as a field for helpers that need a Context.
     */
    private Context context = this;
    private TextView versionText;
    private TextView licenseView;
    private TextView privacyView;
    private TextView byView;
    /**
     * Stays empty if the package lookup fails.
     */
    private String versionName = "";

    private void setupViews() {
        setContentView(R.layout.activity_about);

        String deviceInfo = AppUtils.getDeviceInfo(this);
        versionText = findViewById(R.id.tvVersionName);
        versionText.setText(versionName + "\n" + deviceInfo);

        licenseView = findViewById(R.id.tvLicense);
        privacyView = findViewById(R.id.tvPrivacyPolicy);

        byView = findViewById(R.id.tvBy);
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        String builtBy = getString(R.string.copyright_notice, year);
        byView.setText(builtBy);

        String licenseStr = readLicenseText();

        AppUtils.setUnderline(licenseView);
        AppUtils.bindClickToDialog(licenseView, context.getString(R.string.component_license), licenseStr, context, 13);
        AppUtils.bindViewLink(privacyView, getString(R.string.privacy_policy_url), context);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(context.getString(R.string.about));
        }
    }

    private void loadVersionName() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "";
        }
    }


    /**
     * Copies the asset one byte at a time and decodes it with the platform default charset. If a
     * read fails part way, the bytes already read are returned; if the asset can't be opened, the
     * result is empty.
     */
    private String readLicenseText() {
        String licenseText = "";
        try {
            InputStream is = context.getAssets().open("license.txt");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                int i = is.read();
                while (i != -1) {
                    baos.write(i);
                    i = is.read();
                }

                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            licenseText = baos.toString();
        } catch (IOException ex) {
            ex.printStackTrace();
            licenseText = "";
        }
        return licenseText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.checkUpgradeActivity(context, this);
        // Must come before setupViews, which writes versionName into the version text.
        loadVersionName();
        setupViews();

        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button finishes the activity, and the item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

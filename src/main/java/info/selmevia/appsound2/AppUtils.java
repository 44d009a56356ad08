/*
 * Static helpers used across the app for audio files, notifications, dialogs, device and version
 * checks, install-time checks and purchase signature checks. Sound handling runs from
 * getAudioDuration through MediaPlayer; when a URI cannot be opened it falls back to
 * resolveDefaultSound, which copies a bundled asset with copyStreamToFile and exposes it through
 * getFileUri. Every activity launch here goes through the single startActivityLogged wrapper. The
 * class holds some static state: getTargetSdkInfo sets packageManager, and
 * createNotificationChannel sets channel, whose id getChannelId hands out.
 * createNotificationChannel must run before notifications are posted with that id on API 26 and
 * later.
 */
package info.selmevia.appsound2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.safedk.android.utils.Logger;

import info.selmevia.appsound2.billing.SignatureVerifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static members and keeps no per-instance state, so callers never construct it.
 */
public class AppUtils {

    /**
     * Set as a side effect of getTargetSdkInfo and read only there; getAppLabel uses its own local
     * variable of the same name.
     */
    private static PackageManager packageManager;
    /**
     * Fixed id shared by createNotificationChannel, which registers it, and getChannelId, which
     * notification builders read, so the two always agree.
     */
    private static String channelId = "default2";
    /**
     * Filled only by createNotificationChannel on API 26 and later; it stays null on older
     * devices.
     */
    private static NotificationChannel channel;

    /**
     * Rewrites only the system notification-sound settings URI and returns every other URI
     * unchanged. For that one URI, the bundled effect.wav asset is copied once into "<external
     * files dir>/files/effect.wav" and a FileProvider content URI to the copy is returned. Any
     * exception, such as a null external files dir, is printed and the original URI is returned.
     */
    public static Uri resolveDefaultSound(Context context, Uri sUri) {
        try {
            if (sUri != null && context != null) {
                if (sUri.toString()
                        .equals("content://settings/system/notification_sound")) {
                    String filePath = context.getExternalFilesDir(null)
                            .getAbsolutePath() + "/files";

                    String sCacheFileName = "/effect.wav";

                    File dir = new File(filePath);
                    // Creates the cache directory before the file is written, because
                    // FileOutputStream cannot create missing parent directories.
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    filePath = filePath + sCacheFileName;
                    File f = new File(filePath);
                    // The asset is copied only when the cached file is missing, so later calls
                    // reuse the existing copy without reading the asset again.
                    if (!f.exists()) {
                        try (InputStream in = context.getAssets().open("effect.wav")) {
                            copyStreamToFile(in, f);
                        }
                    }

                    return getFileUri(context, f);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return sUri;
    }

    /**
     * Formats a millisecond count as minutes and seconds with no hour field, so minutes can go
     * past 59. For example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, which is "02:05",
     * and 3700000 ms gives "61:40".
     */
    public static String formatMinutesSeconds(long millies) {
        String dSecs = String.format(Locale.US, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millies),
                TimeUnit.MILLISECONDS.toSeconds(millies) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millies))
        );
        return dSecs;
    }

    /**
     * Returns the absolute whole minutes between now and the first install time, or 0 when the
     * context is null. The long result is narrowed to int.
     */
    public static int getMinutesSinceInstall(Context context) {
        int lMinutes = 0;
        if (context != null) {
            long firstInstall = getFirstInstallTime(context);

            Calendar curDateCal = Calendar.getInstance();

            Calendar installDateCal = Calendar.getInstance();
            installDateCal.setTimeInMillis(firstInstall);

            lMinutes = (int) minutesBetween(curDateCal.getTime(),
                    installDateCal.getTime());
        }
        return lMinutes;
    }

    /**
     * Returns the whole days between now and the first install time, or 0 when the context is
     * null.
     */
    public static int getDaysSinceInstall(Context context) {
        int lDays = 0;
        if (context != null) {
            long firstInstall = getFirstInstallTime(context);

            Calendar curDateCal = Calendar.getInstance();

            Calendar installDateCal = Calendar.getInstance();
            installDateCal.setTimeInMillis(firstInstall);

            lDays = (int) daysBetween(curDateCal.getTime(),
                    installDateCal.getTime());
        }
        return lDays;
    }

    /**
     * Takes the difference in milliseconds, truncates it to whole minutes, then takes the absolute
     * value, so the order of the arguments does not matter. For example, 150 s in either direction
     * gives 2.
     */
    public static long minutesBetween(Date startDate, Date endDate) {
        long sd = startDate.getTime();
        long ed = endDate.getTime();
        long diff = ed - sd;

        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
        return Math.abs(minutes);
    }

    /**
     * Queries the content resolver for the display name and size columns and returns the display
     * name from the first row. It returns null when the query yields no cursor or no rows. The
     * cursor is closed in finally even if reading a column throws.
     */
    public static String getFileName(final Context context, final Uri uri) {
        String fileName = null;
        final String[] projection = new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE};
        final ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The column indexes follow the projection order: 0 is DISPLAY_NAME and 1 is
                    // SIZE.
                    fileName = cursor.getString(0);
                    int fileSize = cursor.getInt(1);
                }
            } finally {
                cursor.close();
            }
        }
        return fileName;
    }

    /**
     * Returns the AudioManager ringer mode. It returns -999 when the context or the audio service
     * is missing, so callers must treat -999 as unknown rather than as a real mode.
     */
    public static int getRingerMode(Context context) {
        int ringerMode = -999;
        if (context != null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                ringerMode = am.getRingerMode();
            }
        }
        return ringerMode;
    }

    /**
     * Builds a three-line text block of the storage model, the device SDK level and the target
     * SDK. For example, a scoped-storage device on API 33 with target 33 gives "Storage Model =
     * SCOPED\nDevice: 33\nTarget: 33". The target line is empty when the package lookup fails.
     */
    public static String getDeviceInfo(Context context) {
        String sTargetSDK = getTargetSdkInfo(context);

        String sInfo = "Device: " + Build.VERSION.SDK_INT;
        String str = "Storage Model = Lagacy";

        // Scoped storage is reported only on API 29 and later when the app is not running in
        // legacy external storage mode; isExternalStorageLegacy does not exist below 29, so the
        // version test must run first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
            str = "Storage Model = SCOPED";
        }

        str += "\n" + sInfo + "\n" + sTargetSDK;

        return str;
    }

    /**
     * Returns the length of the audio at the given URI string as "mm:ss" or "hh:mm:ss". If
     * MediaPlayer cannot open the URI, it retries once with resolveDefaultSound. If that also
     * fails, it returns "no_permission" when READ_EXTERNAL_STORAGE is not granted and
     * "cannot_read_file" otherwise. It returns "" if an exception is thrown, including a parse
     * failure on a null string.
     */
    public static String getAudioDuration(final String sUri, Context context) {
        String fileDuration = "";
        try {
            // Permission is checked up front only to choose the failure string later; playback is
            // attempted whatever the result.
            boolean bHasPermission = (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            Uri uri = Uri.parse(sUri);
            MediaPlayer mediaPlayer = MediaPlayer.create(context, uri);

            if (mediaPlayer != null) {
                int millSecond = mediaPlayer.getDuration();
                fileDuration = formatMillisDuration(millSecond);
                mediaPlayer.release();

            } else {

                // The fallback matters only for the system notification-sound URI; any other URI
                // comes back unchanged and fails again the same way.
                uri = resolveDefaultSound(context, uri);

                mediaPlayer = MediaPlayer.create(context, uri);
                if (mediaPlayer != null) {
                    int millSecond = mediaPlayer.getDuration();
                    fileDuration = formatMillisDuration(millSecond);
                    mediaPlayer.release();
                } else {
                    if (!bHasPermission) {
                        fileDuration = "no_permission";
                    } else {
                        fileDuration = "cannot_read_file";
                    }
                }
            }
        } catch (SecurityException ee) {
            ee.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileDuration;
    }

    /**
     * Returns "Target: <targetSdkVersion>" for this app's own package, or "" when the context is
     * null or the lookup fails. As a side effect it stores the context's PackageManager in the
     * static field.
     */
    private static String getTargetSdkInfo(Context context) {
        String sTargetSDK = "";
        if (context != null) {
            packageManager = context.getPackageManager();
            if (packageManager != null) {
                try {
                    ApplicationInfo applicationInfo = null;
                    try {
                        applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                    } catch (final PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (applicationInfo != null) {
                        sTargetSDK = "Target: " + applicationInfo.targetSdkVersion;
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        return sTargetSDK;
    }

    /**
     * The authority string must match a FileProvider declared in the manifest. FileProvider throws
     * IllegalArgumentException for an unknown authority or for a file outside its configured
     * paths, and resolveDefaultSound catches that.
     */
    public static Uri getFileUri(Context context, File file) {
        String sAuthority = "selmevia.appsound2.provider";
        Uri originUri = FileProvider.getUriForFile(context, sAuthority, file);
        return originUri;
    }

    /**
     * Lower-cases Build.BRAND with Locale.US before the substring test, so the match ignores case
     * and does not depend on the device locale.
     */
    public static boolean isGoogleBrand() {
        boolean ret = false;
        try {
            String brand = Build.BRAND.toLowerCase(Locale.US);
            ret = brand.contains("google");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Runs the property check only when isXiaomiDevice is true. It then reads the version-name
     * system property through reflection on the hidden SystemProperties class and reports true for
     * any non-empty value. Reflection failures are printed and give false.
     */
    public static boolean isMiui() {
        boolean result = false;
        try {
            if (isXiaomiDevice()) {
                Class<?> spClz = Class.forName("android.os.SystemProperties");
                Method method = spClz.getMethod("get", String.class);
                // SystemProperties.get is static, so the receiver passed to invoke is ignored.
                String miuiV = (String) method.invoke(spClz, "ro.miui.ui.version.name");
                if (miuiV != null && !miuiV.equals("")) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reports true when an active network exists and is connected or still connecting. A null
     * context throws here, unlike most helpers in this class.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) {
            return false;
        }

        return (null != connectivityManager.getActiveNetworkInfo() && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting());
    }

    /**
     * Accepts an optional leading minus, one or more digits, and an optional fraction with at
     * least one digit. For example, "-12.5" and "7" match, but "1.", ".5" and "+1" do not. A null
     * string throws NullPointerException.
     */
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Looks only at the network of TYPE_WIFI and returns false when the connectivity service or
     * that network info is missing.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiInfo;
        if (connectivityManager != null) {
            wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } else {
            wifiInfo = null;
        }

        if (wifiInfo == null) {
            return false;
        } else {
            return wifiInfo.isConnected();
        }
    }

    /**
     * Matches the lower-cased brand against three substrings in turn and stops at the first hit.
     * Any exception gives false.
     */
    public static boolean isXiaomiDevice() {
        boolean result = false;
        try {
            String brand = Build.BRAND.toLowerCase(Locale.US);
            result = brand.contains("xiaomi");
            if (!result) {
                result = brand.contains("poco");
                if (!result) {
                    result = brand.contains("redmi");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same brand test as isSonyDevice, for Huawei and Honor.
     */
    public static boolean isHuaweiDevice() {
        boolean result = false;
        try {
            String brand = Build.BRAND.toLowerCase(Locale.US);
            result = brand.contains("huawei");
            if (!result) {
                result = brand.contains("honor");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same brand test as isXiaomiDevice, but with two substrings.
     */
    public static boolean isSonyDevice() {
        boolean result = false;
        try {
            String brand = Build.BRAND.toLowerCase(Locale.US);
            result = brand.contains("sony");
            if (!result) {
                result = brand.contains("xperia");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Pads only a single-character string, so "7" becomes "07" while "", "12" and "123" come back
     * unchanged. A null argument throws.
     */
    public static final String padTwoDigits(String number) {
        if (number.length() == 1) {
            number = "0" + number;
        }
        return number;
    }

    /**
     * The resource must be a bitmap drawable, or the cast throws ClassCastException. The bitmap is
     * scaled to a square of rDp converted to pixels, so the aspect ratio is not kept.
     */
    public static Drawable getScaledDrawable(Context context, int resId, int rDp) {
        BitmapDrawable bmD = (BitmapDrawable) context.getResources().getDrawable(resId);
        Bitmap bitmap = bmD.getBitmap();

        // Scale it to n dp x n dp
        int rPx = dpToPx(context, rDp);
        Drawable d = new BitmapDrawable(context.getResources(),
                Bitmap.createScaledBitmap(bitmap, rPx, rPx, true)
        );

        return d;
    }

    /**
     * Only loads the settings into the AppPrefs singleton; the Activity argument is not used.
     */
    public static void checkUpgrade(final Context context, Activity a) {
        AppPrefs appPrefs = AppPrefs.getInstance(context);
        appPrefs.loadSettings();
    }

    /**
     * Sets a click listener on the text view that opens a message dialog with a single OK button.
     * The button listener is empty, so pressing OK only closes the dialog. iSize is passed on as
     * the message text size.
     */
    public static void bindClickToDialog(TextView t, final String title, final String message, final Context context, final int iSize) {


        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };

                AppUtils.showMessageDialog(context, title, message, context.getString(R.string.ok),
                        dialogClickListener, iSize);
            }
        });
    }

    /**
     * Delegates directly to checkUpgrade.
     */
    public static void checkUpgradeActivity(Context context, AppCompatActivity a) {
        AppUtils.checkUpgrade(context, a);
    }

    /**
     * Underlines the text view, then opens the URL with ACTION_VIEW on click. A failure to start
     * the activity is printed rather than thrown, so a missing handler leaves the click with no
     * effect.
     */
    public static void bindViewLink(final TextView v, final String url, final Context context) {
        try {
            setUnderline(v);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivityLogged(context, i);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            });
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * On API 9 and later, opens the system app-details screen for the package. Older levels target
     * the legacy settings activity, and the extra key is "pkg" on API 8 and the longer key below
     * that.
     */
    public static void openAppSettings(Context context, String sPackage) {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", sPackage, null));
        } else {
            final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? "pkg"
                    : "com.android.settings.ApplicationPkgName");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, sPackage);
        }

        startActivityLogged(context, intent);
    }

    // A debug log hook; it writes nothing.
    public static void debugLog(Context context, String message) {
    }

    /**
     * Uses toggleSoftInput, so the keyboard is shown when hidden and hidden when shown. The caller
     * must know the current state to get the wanted result.
     */
    public static void toggleKeyboard(Context context) {
        if (context != null) {
            try {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);

                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Shows a two-button dialog. The positive button's listener comes before the negative
     * button's in the arguments, so callers must pass the listeners in that order.
     */
    public static void showConfirmDialog(Context context, final String sTitle, final String sMessage, final String sPositive, final String sNegative,
                                         DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(sTitle);
        builder.setMessage(sMessage);
        builder.setNegativeButton(sNegative, negativeListener);
        builder.setPositiveButton(sPositive, positiveListener);

        builder.show();
    }

    /**
     * On API 29 and later, returns the app-specific external files dir under scoped storage. It
     * returns the shared external storage root in legacy mode, when the context is null, and on
     * all older levels. getExternalFilesDir can itself return null when storage is not available.
     */
    public static File getStorageDir(Context context) {
        File targetDir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Environment.isExternalStorageLegacy() || context == null) {
                targetDir = Environment.getExternalStorageDirectory();
            } else {
                targetDir = context.getExternalFilesDir(null);
            }
        } else {
            targetDir = Environment.getExternalStorageDirectory();
        }

        return targetDir;
    }

    /**
     * The first item starts checked and no item listener is attached, so the choice can only be
     * read from the dialog's list view in a button listener. sMessage is not passed to the
     * builder; a message would conflict with the item list in AlertDialog.
     */
    public static void showSingleChoiceDialog(Context context, final String sTitle, final String sMessage,
                                              final String sPositive, final String sNegative,
                                              DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
                                              String[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(sTitle);
        builder.setNegativeButton(sNegative, negativeListener);
        builder.setPositiveButton(sPositive, positiveListener);

        builder.setSingleChoiceItems(items, 0, null);

        builder.show();
    }

    /**
     * Integer division drops the remainder before the comparison, assuming millisecond inputs. For
     * example, with seconds = 3, a gap of 2999 ms gives 2 < 3, which is true, and a gap of 3000 ms
     * gives 3 < 3, which is false.
     */
    public static boolean isWithinSeconds(long l1, long l2, int seconds) {
        long diff = Math.abs(l1 - l2);
        return Math.abs(diff / 1000) < seconds;
    }

    /**
     * The same as showSingleChoiceDialog, except that setCancelable(false) stops the back key and
     * outside taps from closing it, so the user has to press a button.
     */
    public static void showNonCancelableChoiceDialog(Context context, final String sTitle, final String sMessage,
                                                     final String sPositive, final String sNegative,
                                                     DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
                                                     String[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(sTitle);
        builder.setNegativeButton(sNegative, negativeListener);
        builder.setPositiveButton(sPositive, positiveListener);

        builder.setCancelable(false);
        builder.setSingleChoiceItems(items, 0, null);

        builder.show();
    }

    /**
     * Version checks use SDK_INT against the named version codes.
     */
    public static boolean isAndroid13OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Puts the caller's view into the dialog body and returns the shown dialog so the caller can
     * read fields from it or dismiss it. The dismiss listener is attached only on API 17 and
     * later.
     */
    public static AlertDialog showCustomViewDialog(Context context, final String sTitle,
                                                   final String sPositive, final String sNegative,
                                                   DialogInterface.OnClickListener positiveListener,
                                                   DialogInterface.OnClickListener negativeListener,
                                                   DialogInterface.OnDismissListener dismissListener,
                                                   View customView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(sTitle);
        builder.setView(customView);

        builder.setNegativeButton(sNegative, negativeListener);
        builder.setPositiveButton(sPositive, positiveListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setOnDismissListener(dismissListener);
        }

        AlertDialog dlg = builder.show();
        return dlg;
    }

    public static boolean isAndroid14OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    /**
     * Does nothing when the context is null. Otherwise it matches showConfirmDialog and adds a
     * dismiss listener on API 17 and later.
     */
    public static void showDismissDialog(Context context, final String sTitle, final String sMessage,
                                         final String sPositive, final String sNegative,
                                         DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnClickListener negativeListener,
                                         DialogInterface.OnDismissListener dismissListener) {
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(sTitle);
            builder.setMessage(sMessage);

            builder.setNegativeButton(sNegative, negativeListener);
            builder.setPositiveButton(sPositive, positiveListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setOnDismissListener(dismissListener);
            }
            builder.show();
        }
    }

    public static boolean isAndroid5OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Shows the dialog first and then resizes the message text, because the message TextView
     * exists only once the dialog is shown. setTextSize(float) treats iSize as scaled pixels (sp).
     * A missing view is caught and printed, and the dialog stays at the default size.
     */
    public static void showMessageDialog(Context context, final String sTitle, final String sMessage, final String sPositive,
                                         DialogInterface.OnClickListener positiveListener, final int iSize) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(sTitle);
        builder.setMessage(sMessage);
        builder.setPositiveButton(sPositive, positiveListener);
        AppCompatDialog dialog = builder.show();

        try {
            {
                int id = android.R.id.message;
                TextView messageText = dialog.findViewById(id);
                messageText.setTextSize(iSize);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public static boolean isAndroid7OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Starts UpgradeActivity through the wrapper with no extra flags, and does nothing for a null
     * context.
     */
    public static void startUpgradeActivity(Context context) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setClass(context, UpgradeActivity.class);
            startActivityLogged(context, intent);
        }
    }

    /**
     * Also reports true for a build whose codename is "O" even when SDK_INT is still lower, and
     * falls back to the plain SDK test if reading the codename throws.
     */
    public static boolean isAndroidOreoOrLater() {
        boolean result = false;
        try {
            result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) || "O".equals(Build.VERSION.CODENAME);
        } catch (Exception e) {

            result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        }
        return result;
    }

    /**
     * First tries the app-specific video URI scheme. Only an ActivityNotFoundException, meaning no
     * handler is installed, leads to a retry with the web watch URL. Other failures of either
     * attempt are printed.
     */
    public static void openYoutubeVideo(Context context, String videoId) {
        if (context != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("vnd.youtube:" + videoId));

            Intent webIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://www.youtube.com/watch?v="
                            + videoId));

            try {
                startActivityLogged(context, intent);
            } catch (ActivityNotFoundException e) {
                try {
                    startActivityLogged(context, webIntent);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            } catch (Exception eee) {
                eee.printStackTrace();
            }
        }
    }

    public static boolean isAndroid9OrLater() {
        boolean result = false;
        try {
            result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns false, with a log line, for null purchase data or an empty signature. Otherwise it
     * builds a public key from the Base64 string and returns SignatureVerifier's result, logging
     * when that result is false.
     */
    public static boolean verifySignature(String base64RSA, String purchaseData,
                                          String signature) {
        if (purchaseData == null) {
            Log.e(MainActivity.LOG_TAG, "data is null");
            return false;
        }

        if (TextUtils.isEmpty(signature)) {
            Log.w(MainActivity.LOG_TAG, "Signature is empty.");
            return false;
        }

        boolean verified = SignatureVerifier.verify(SignatureVerifier.generatePublicKey(base64RSA), purchaseData, signature);
        if (!verified) {
            Log.w(MainActivity.LOG_TAG, "Signature verification failed.");
            return false;
        }

        return true;
    }

    /**
     * True only when Play services reports ConnectionResult.SUCCESS; a null context, any other
     * status or an exception gives false.
     */
    public static boolean isGooglePlayAvailable(Context context) {
        if (context != null) {
            try {
                GoogleApiAvailabilityLight availability = GoogleApiAvailabilityLight.getInstance();
                int status = availability.isGooglePlayServicesAvailable(context);
                if (status == ConnectionResult.SUCCESS) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Base64-decodes the first argument, then XORs byte i with the key byte at index i % (key
     * length - 1) and builds a String from the result with the default charset.
     */
    public static String decodeXor(String b64, String st) {
        byte[] barray = Base64.decode(b64, Base64.DEFAULT);
        int longueur = barray.length;
        byte[] stArray = st.getBytes();
        int longueurSt = stArray.length - 1;
        byte[] newArray = new byte[longueur];
        for (int i = 0; i < longueur; i++)
            newArray[i] = (byte) (barray[i] ^ stArray[i % longueurSt]);
        return new String(newArray);
    }

    /**
     * Returns true only when the first install time falls strictly after a fixed cutoff at local
     * midnight, built from the current time with its fields overwritten. A failed install-time
     * lookup returns -1, which is never after the cutoff, so it gives false.
     */
    public static boolean isAfterSep2019(Context context) {
        if (context != null) {
            try {
                long firstInstall = getFirstInstallTime(context);

                Calendar installDateCal = Calendar.getInstance();
                installDateCal.setTimeInMillis(firstInstall);

                Calendar cal = Calendar.getInstance();
                // Every field down to milliseconds is set, so the cutoff does not keep any part of
                // the current time from Calendar.getInstance().
                cal.set(Calendar.YEAR, 2019);

                cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
                cal.set(Calendar.DATE, 1);

                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                if (installDateCal.after(cal)) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The same comparison as isAfterSep2019, against a later cutoff.
     */
    public static boolean isAfterSep2022(Context context) {
        if (context != null) {
            try {
                long firstInstall = getFirstInstallTime(context);

                Calendar installDateCal = Calendar.getInstance();
                installDateCal.setTimeInMillis(firstInstall);

                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, 2022);

                cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
                cal.set(Calendar.DATE, 1);

                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                if (installDateCal.after(cal)) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Compares the current configuration's orientation; a null context gives false.
     */
    public static boolean isPortrait(Context context) {
        return (context != null && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Reads Build.MANUFACTURER rather than BRAND, lower-cased with Locale.US.
     */
    public static boolean isSamsungDevice() {
        boolean result = false;
        try {
            String brand = Build.MANUFACTURER.toLowerCase(Locale.US);
            result = brand.contains("samsung");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The same test as getDeviceInfo, with an extra check that the context is not null.
     */
    public static boolean isScopedStorage(Context context) {
        return (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy());
    }

    /**
     * Treats both a null from MediaPlayer.create and any thrown exception as unplayable.
     */
    public static boolean cannotPlay(Context context, Uri sUri) {
        boolean result = false;
        try {
            MediaPlayer mediaPlayer = MediaPlayer.create(context, sUri);
            result = null == mediaPlayer;
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (Exception eee) {
            eee.printStackTrace();
            result = true;
        }
        return result;
    }

    /**
     * ORs the underline flag into the existing paint flags, so other flags such as bold are kept.
     */
    public static void setUnderline(TextView textView) {
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Truncates and overwrites outFile, copying in 8 KiB chunks until read returns -1.
     * try-with-resources closes only the output stream; the input stream stays open and belongs to
     * the caller.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static void copyStreamToFile(InputStream in, File outFile) throws IOException {
        try (OutputStream out = new FileOutputStream(outFile, false)) {
            byte[] buffer = new byte[8 * 1024];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * Only on API 26 and later, and only with a non-null context, builds a silent,
     * minimum-importance channel with no lights, vibration or badge that is hidden on the lock
     * screen, and stores it in the static field. The channel id comes from channelId.
     */
    public static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_MIN;
            String name = context.getString(R.string.app_name);

            channel = new NotificationChannel(channelId,
                    context.getString(R.string.notification_channel_default_name), importance);
            channel.setDescription(name);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.enableLights(false);
            channel.enableVibration(false);

            channel.setBypassDnd(true);
            channel.setShowBadge(false);

            try {
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                notificationManager.createNotificationChannel(channel);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Multiplies by the display density and adds 0.5 before truncating, so the result rounds to
     * the nearest pixel. For example, at density 2.625, 24 dp gives 63.5, which becomes 63, and 10
     * dp gives 26.75, which becomes 26.
     */
    public static int dpToPx(Context context, float dp) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = (int) ((dp * displayMetrics.density) + 0.5f);
        return px;
    }

    // Marks the notification as using a customized icon on MIUI; ignored elsewhere
    public static void applyMiuiNotificationIcon(Notification notification) {
        // Builds an instance of the device-specific notification class by reflection, sets its
        // private customizedIcon flag to true, and stores it in the notification's public
        // extraNotification field. Any missing class or field leaves the notification unchanged.
        try {
            final Class miuiNotificationClass = Class.forName("android.app.MiuiNotification");
            Object miuiNotification = miuiNotificationClass.newInstance();
            final Field customizedIcon = miuiNotification.getClass().getDeclaredField("customizedIcon");
            customizedIcon.setAccessible(true);
            customizedIcon.set(miuiNotification, true);
            final Field extraNotification = notification.getClass().getField("extraNotification");
            extraNotification.setAccessible(true);
            extraNotification.set(notification, miuiNotification);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Uses "hh:mm:ss" when the duration reaches an hour and "mm:ss" otherwise. For example,
     * 3725000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, which is
     * "01:02:05", and 65000 ms gives "01:05". These format calls use the default locale, unlike
     * formatMinutesSeconds.
     */
    private static String formatMillisDuration(int millisDuration) {
        String fileDuration;
        if (TimeUnit.MILLISECONDS.toHours(millisDuration) > 0) {
            fileDuration = String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(millisDuration),
                            TimeUnit.MILLISECONDS.toMinutes(millisDuration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisDuration)),
                            TimeUnit.MILLISECONDS.toSeconds(millisDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisDuration))
            );
        } else {
            fileDuration = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millisDuration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisDuration)),
                    TimeUnit.MILLISECONDS.toSeconds(millisDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisDuration))
            );
        }
        return fileDuration;
    }

    /**
     * Returns the package's first install time in epoch milliseconds. It returns -1 when the
     * context is null, the level is below 9, or the package is not found.
     */
    @SuppressLint("NewApi")
    public static long getFirstInstallTime(Context context) {
        long firstInstall = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                String packageName = context.getPackageName();
                int flags = 0;
                PackageInfo packageInfo = pm.getPackageInfo(packageName,
                        flags);
                firstInstall = packageInfo.firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return firstInstall;
    }

    /**
     * Returns the package's display label, or the package name itself when the package is not
     * installed or has no label.
     */
    public static String getAppLabel(String packageName, Context context) {
        String name = packageName;
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(name, 0);
            CharSequence label = applicationInfo.loadLabel(packageManager);
            if (label != null) {
                name = label.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return name;
    }

    /**
     * Truncates the absolute difference to whole days, so 47 hours in either direction gives 1.
     */
    public static long daysBetween(Date startDate, Date endDate) {
        long sd = startDate.getTime();
        long ed = endDate.getTime();
        long diff = ed - sd;

        long days = TimeUnit.MILLISECONDS.toDays(diff);
        return Math.abs(days);
    }

    /**
     * The id is fixed and is returned even when createNotificationChannel has not run.
     */
    public static String getChannelId() {
        return channelId;
    }

    /**
     * Logs the call through Logger and then starts the activity. A null intent is ignored, but a
     * null context throws. No flags are added, so a caller passing a non-Activity context must set
     * any new-task flag on the intent itself.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        context.startActivity(intent);
    }
}

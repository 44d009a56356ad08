/*
 * Runtime permission checks, and running an action only once its permissions are held.
 */
package info.selmevia.appsound2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

    public static boolean hasPermissions(Context context, String... permissions) {
        if (context == null) {
            return false;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasRuntimePermissions(Context context, String[] permissions) {
        return hasPermissions(context, permissions);
    }

    /**
     * Runs the action when every permission is held. Otherwise the message is shown in a confirm
     * dialog whose Grant button opens the app's settings screen.
     */
    public static void runWithPermissions(final Activity activity, Runnable action, String message, int requestCode, String... permissions) {
        if (hasPermissions(activity, permissions)) {
            action.run();
            return;
        }

        DialogInterface.OnClickListener grantListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.openAppSettings(activity, activity.getPackageName());
            }
        };

        AppUtils.showConfirmDialog(activity,
                activity.getString(R.string.app_name),
                message,
                activity.getString(R.string.grant),
                activity.getString(R.string.cancel), grantListener, null);
    }
}

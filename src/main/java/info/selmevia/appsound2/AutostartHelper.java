/*
 * Opens the vendor's autostart screen (MIUI security centre, Huawei phone manager). Without such a
 * screen, the app's details in the system settings open instead.
 */
package info.selmevia.appsound2;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class AutostartHelper {

    public static void openAutostartSettings(Context context) {
        Intent intent = new Intent();
        if (AppUtils.isXiaomiDevice()) {
            intent.setComponent(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        } else if (AppUtils.isHuaweiDevice()) {
            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        } else {
            AppUtils.openAppSettings(context, context.getPackageName());
            return;
        }

        openVendorScreen(context, intent);
    }

    /**
     * Starts the vendor's screen, or the app's details in the system settings when the device has
     * no such screen.
     */
    static void openVendorScreen(Context context, Intent intent) {
        try {
            AppUtils.startActivityLogged(context, intent);
        } catch (ActivityNotFoundException e) {
            AppUtils.openAppSettings(context, context.getPackageName());
        }
    }
}

/*
 * Opens the vendor's protected-apps / battery screen (MIUI battery saver, Huawei phone manager).
 * Without such a screen, the app's details in the system settings open instead.
 */
package info.selmevia.appsound2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ProtectedAppHelper {

    public static void openProtectedAppSettings(Context context) {
        Intent intent = new Intent();
        if (AppUtils.isXiaomiDevice()) {
            intent.setComponent(new ComponentName("com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
            intent.putExtra("package_name", context.getPackageName());
            intent.putExtra("package_label", context.getString(R.string.app_name));
        } else if (AppUtils.isHuaweiDevice()) {
            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        } else {
            AppUtils.openAppSettings(context, context.getPackageName());
            return;
        }

        AutostartHelper.openVendorScreen(context, intent);
    }
}

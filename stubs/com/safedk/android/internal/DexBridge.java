/*
 * Stand-in for the SafeDK SDK (com.safedk.android.internal.DexBridge): SafeDK watches the ad SDKs;
 * here there is nothing to watch.
 */
package com.safedk.android.internal;

import android.content.Context;

public class DexBridge {

    public static void appClassOnCreateBefore(Context context) {
    }
}

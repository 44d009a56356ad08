/*
 * Installs MultiDex when the base context is attached, then in onCreate logs and runs the
 * DexBridge hook before Application.onCreate and AppLovinSetup.init are called, in that order.
 */
package info.selmevia.appsound2;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class App extends Application {
    public static boolean sdkReady = false;

    /**
     * Runs the framework's onCreate first, so the application is set up before the SDK setup
     * starts.
     */
    public static void performOnCreate(App app) {
        app.superOnCreate();
        AppLovinSetup.init(app);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Linfo/selmevia/appsound2/App;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        performOnCreate(this);
    }

    /**
     * Gives the static performOnCreate access to Application.onCreate, which it cannot call
     * through super.
     */
    private void superOnCreate() {
        super.onCreate();
    }
}

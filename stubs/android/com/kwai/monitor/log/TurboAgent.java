/* Stand-in for Kuaishou TurboAgent (com.kwai.monitor.log): not served by any registry; logs what it is given. */
package com.kwai.monitor.log;

import android.app.Activity;
import android.util.Log;

/**
 * Kuaishou ad events: keeps the config, logs each event.
 */
public class TurboAgent {
    private static final String TAG = "TurboAgent";
    private static TurboConfig sConfig;

    public static void init(TurboConfig config) {
        sConfig = config;
        Log.d(TAG, "init: " + config);
    }

    public static void onRegister() {
        Log.d(TAG, "onRegister");
    }

    public static void onGameCreateRole(String roleName) {
        Log.d(TAG, "onGameCreateRole: " + roleName);
    }

    public static void onGameUpgradeRole(int level) {
        Log.d(TAG, "onGameUpgradeRole: " + level);
    }

    public static void onPay(double amount) {
        Log.d(TAG, "onPay: " + amount);
    }

    public static void onPagePause(Activity activity) {
        Log.d(TAG, "onPagePause: " + activity);
    }

    public static void onPageResume(Activity activity) {
        Log.d(TAG, "onPageResume: " + activity);
    }
}

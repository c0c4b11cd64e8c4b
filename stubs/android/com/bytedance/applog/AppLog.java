/* Stand-in for ByteDance AppLog (com.bytedance.applog): not served by any registry; logs what it is given. */
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

/**
 * Toutiao event log: keeps the config and user id, logs page events.
 */
public class AppLog {
    private static final String TAG = "AppLog";
    private static InitConfig sConfig;
    private static String sUserUniqueId;

    public static void init(Context context, InitConfig config) {
        sConfig = config;
        Log.d(TAG, "init: " + config);
    }

    public static void setUserUniqueID(String id) {
        sUserUniqueId = id;
        Log.d(TAG, "setUserUniqueID: " + id);
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause: " + context);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume: " + context);
    }
}

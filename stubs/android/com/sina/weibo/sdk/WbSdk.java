/* Stand-in for Weibo SDK's WbSdk (com.sina.weibo.sdk): not served by any registry; checks the installed app and logs what it is given. */
package com.sina.weibo.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;

/**
 * Weibo SDK set-up and the installed-client check.
 */
public class WbSdk {
    private static final String TAG = "WbSdk";
    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private static AuthInfo sAuthInfo;

    /**
     * True when the Weibo app is installed on the device.
     */
    public static boolean isWbInstall(Context context) {
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            Log.w(TAG, "isWbInstall: " + e);
            return false;
        }
    }

    public static void install(Context context, AuthInfo authInfo) {
        sAuthInfo = authInfo;
        Log.d(TAG, "install: " + authInfo);
    }
}

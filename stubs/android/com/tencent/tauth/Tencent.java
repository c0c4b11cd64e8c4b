/* Stand-in for Tencent QQ's Tencent entry (com.tencent.tauth): not served by any registry; logs what it is given. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * QQ share entry for one app id.
 */
public class Tencent {
    private static final String TAG = "Tencent";
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        Log.d(TAG, "createInstance: appId=" + appId);
        return new Tencent(appId);
    }

    /**
     * Logs the app id and every key/value of the share; the listener is not called.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        StringBuilder sb = new StringBuilder("shareToQQ: appId=").append(appId);
        if (params != null) {
            for (String key : params.keySet()) {
                sb.append(", ").append(key).append('=').append(params.get(key));
            }
        }
        Log.d(TAG, sb.toString());
    }
}

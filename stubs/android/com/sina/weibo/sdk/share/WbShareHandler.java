/* Stand-in for Weibo SDK's WbShareHandler (com.sina.weibo.sdk.share): not served by any registry; logs what it is given. */
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.util.Log;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

/**
 * Hands a share to the Weibo client (here: logs it).
 */
public class WbShareHandler {
    private static final String TAG = "WbShareHandler";
    private final Activity activity;
    private boolean registered;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public void registerApp() {
        registered = true;
        Log.d(TAG, "registerApp: " + activity);
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        Log.d(TAG, "shareMessage: registered=" + registered + ", clientOnly=" + clientOnly + ", message=" + message);
    }
}

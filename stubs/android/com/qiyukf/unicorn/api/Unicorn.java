/* Stand-in for QiYu Unicorn (com.qiyukf.unicorn.api): not served by any registry; keeps what it is given and logs each call. */
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Customer-service entry points. init keeps the appkey, options and image loader; the service is
 * available after init with a non-empty appkey.
 */
public class Unicorn {
    private static final String TAG = "Unicorn";
    private static String sAppKey;
    private static YSFOptions sOptions;
    private static UnicornImageLoader sImageLoader;
    private static YSFUserInfo sUserInfo;
    private static final List<UnreadCountChangeListener> sListeners = new ArrayList<UnreadCountChangeListener>();

    /**
     * Unlike the real SDK, which sets itself up here, this stub ignores the context, keeps the
     * arguments and always returns true.
     */
    public static boolean init(Context context, String appKey, YSFOptions options, UnicornImageLoader imageLoader) {
        sAppKey = appKey;
        sOptions = options;
        sImageLoader = imageLoader;
        Log.d(TAG, "init: appKey=" + appKey + ", options=" + (options != null) + ", imageLoader=" + imageLoader);
        return true;
    }

    /**
     * Keeps the listener when register is true, removes it otherwise.
     */
    public static void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean register) {
        // Listeners are only stored: nothing here calls onUnreadCountChange, so, unlike with the
        // real SDK, no count ever arrives.
        synchronized (sListeners) {
            if (register) {
                if (listener != null && !sListeners.contains(listener)) {
                    sListeners.add(listener);
                }
            } else {
                sListeners.remove(listener);
            }
            Log.d(TAG, "addUnreadCountChangeListener: register=" + register + ", listeners=" + sListeners.size());
        }
    }

    public static boolean isServiceAvailable() {
        return sAppKey != null && sAppKey.length() > 0;
    }

    /**
     * Only logs; unlike the real SDK, no chat screen opens.
     */
    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        StringBuilder sb = new StringBuilder("openServiceActivity: title=").append(title);
        if (source != null) {
            sb.append(", uri=").append(source.uri)
                    .append(", sourceTitle=").append(source.title)
                    .append(", robotId=").append(source.robotId)
                    .append(", staffId=").append(source.staffId)
                    .append(", groupId=").append(source.groupId);
            ProductDetail detail = source.productDetail;
            if (detail != null) {
                sb.append(", product.title=").append(detail.title)
                        .append(", product.desc=").append(detail.desc)
                        .append(", product.note=").append(detail.note);
            }
        }
        Log.d(TAG, sb.toString());
    }

    public static void setUserInfo(YSFUserInfo userInfo) {
        sUserInfo = userInfo;
        Log.d(TAG, "setUserInfo: userId=" + (userInfo == null ? null : userInfo.userId));
    }

    public static void logout() {
        sUserInfo = null;
        Log.d(TAG, "logout");
    }

    public static void clearCache() {
        Log.d(TAG, "clearCache");
    }
}

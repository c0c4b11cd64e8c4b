package com.belsano.helper;

import android.content.Context;
import android.util.Log;

/**
 * Holds the device's OAID. The OAID comes from the phone maker's identifier service through the
 * MSA SDK, which is not part of this build; without that service the OAID stays "", and the SDK
 * sends udid and imei beside it.
 */
public class NBMsa {
    private static final String TAG = "NBMsa";

    /**
     * The MSA SDK would be given the base context here; without it there is nothing to keep.
     */
    public static void attachBaseContext(Context base) {
    }

    /**
     * Only logs. The flag changes nothing else.
     */
    public static void MsaInit(Context context, boolean isSupportOaid) {
        Log.d(TAG, "MsaInit support oaid:" + isSupportOaid);
    }

    /**
     * Always "", so callers must not treat an empty OAID as an error.
     */
    public static String getOAID(Context context) {
        return "";
    }
}

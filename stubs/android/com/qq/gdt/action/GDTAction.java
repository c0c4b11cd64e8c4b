/* Stand-in for Tencent GDT user actions' GDTAction (com.qq.gdt.action): not served by any registry; logs what it is given. */
package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

/**
 * GDT start-up and named action reports.
 */
public class GDTAction {
    private static final String TAG = "GDTAction";
    private static String sActionSetId;

    public static void init(Context context, String actionSetId, String secretKey) {
        sActionSetId = actionSetId;
        Log.d(TAG, "init: id=" + actionSetId + ", key=" + secretKey);
    }

    public static void logAction(String action) {
        Log.d(TAG, "logAction: " + action + " (id=" + sActionSetId + ")");
    }
}

/* Stand-in for Tencent GDT user actions' ActionUtils (com.qq.gdt.action): not served by any registry; logs what it is given. */
package com.qq.gdt.action;

import android.util.Log;

/**
 * GDT game events: login, role, level and purchase.
 */
public class ActionUtils {
    private static final String TAG = "ActionUtils";

    public static void onLogin(String method, boolean isSuccess) {
        Log.d(TAG, "onLogin: method=" + method + ", success=" + isSuccess);
    }

    public static void onCreateRole(String role) {
        Log.d(TAG, "onCreateRole: " + role);
    }

    public static void onUpdateLevel(int level) {
        Log.d(TAG, "onUpdateLevel: " + level);
    }

    public static void onPurchase(String type, String name, String id, int num,
                                  String channel, String currency, int value, boolean isSuccess) {
        Log.d(TAG, "onPurchase: type=" + type + ", name=" + name + ", id=" + id + ", num=" + num
                + ", channel=" + channel + ", currency=" + currency + ", value=" + value
                + ", success=" + isSuccess);
    }
}

/*
 * Requests runtime permissions through the XXPermissions library, but only when at least one of
 * the given permissions is still missing. The outcome is only logged, so callers get no result and
 * cannot wait on it.
 */
package com.belsano.helper;

import android.app.Activity;
import android.util.Log;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;

import java.util.List;

/**
 * Asks for runtime permissions that are missing.
 */
public class NBPermission {
    private static final String TAG = "NBPermission";

    public static void getPermission(Activity activity, boolean isConstant, String... permissions) {
        // True only when every permission is already held; the method then returns before any
        // dialog appears or the listener runs.
        if (XXPermissions.hasPermission(activity, permissions)) {
            return;
        }
        OnPermission listener = new OnPermission() {
            @Override
            public void hasPermission(List<String> granted, boolean isAll) {
                Log.d(TAG, "granted:" + granted + " all:" + isAll);
            }

            @Override
            public void noPermission(List<String> denied, boolean quick) {
                Log.d(TAG, "denied:" + denied + " forever:" + quick);
            }
        };
        // isConstant adds the library's constantRequest() step; both branches share the same
        // listener.
        if (isConstant) {
            XXPermissions.with(activity).constantRequest().permission(permissions).request(listener);
        } else {
            XXPermissions.with(activity).permission(permissions).request(listener);
        }
    }
}

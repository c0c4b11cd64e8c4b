/* Stand-in for XXPermissions (com.hjq.permissions): not served by any registry; a small working replacement over Android's runtime permissions. */
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permission check and request. with(activity).permission(...).request(callback) asks for
 * the missing permissions through a headless fragment and reports granted and refused ones.
 */
public class XXPermissions {
    private static final String TAG = "XXPermissions";
    private static final String FRAGMENT_TAG = "com.hjq.permissions.PermissionFragment";

    private final Activity mActivity;
    private final List<String> mPermissions = new ArrayList<String>();
    private boolean mConstant;

    private XXPermissions(Activity activity) {
        mActivity = activity;
    }

    /**
     * True when every given permission is granted to the app.
     */
    public static boolean hasPermission(Context context, String... permissions) {
        if (context == null || permissions == null) {
            return false;
        }
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    /**
     * Ask again for permissions refused without "don't ask again".
     */
    public XXPermissions constantRequest() {
        mConstant = true;
        return this;
    }

    public XXPermissions permission(String... permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                if (permission != null && !mPermissions.contains(permission)) {
                    mPermissions.add(permission);
                }
            }
        }
        return this;
    }

    /**
     * Reports at once when all are granted; otherwise asks for the missing ones.
     */
    public void request(OnPermission callback) {
        List<String> missing = new ArrayList<String>();
        for (String permission : mPermissions) {
            if (!isGranted(mActivity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.hasPermission(new ArrayList<String>(mPermissions), true);
            }
            return;
        }
        if (mActivity == null || mActivity.isFinishing() || Build.VERSION.SDK_INT < 23) {
            // Nothing can be asked: below API 23 a missing permission is not in the manifest.
            deliver(mActivity, mPermissions, callback);
            return;
        }
        try {
            PermissionFragment fragment = new PermissionFragment();
            fragment.setup(new ArrayList<String>(mPermissions), missing, mConstant, callback);
            FragmentManager manager = mActivity.getFragmentManager();
            manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        } catch (Exception e) {
            Log.w(TAG, "request failed: " + e);
            deliver(mActivity, mPermissions, callback);
        }
    }

    static boolean isGranted(Context context, String permission) {
        if (context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean isPermanentlyDenied(Activity activity, String permission) {
        return Build.VERSION.SDK_INT < 23 || activity == null
                || !activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Splits the asked permissions into granted and refused and tells the callback.
     */
    static void deliver(Activity activity, List<String> all, OnPermission callback) {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        boolean quick = false;
        for (String permission : all) {
            if (isGranted(activity, permission)) {
                granted.add(permission);
            } else {
                denied.add(permission);
                if (isPermanentlyDenied(activity, permission)) {
                    quick = true;
                }
            }
        }
        Log.d(TAG, "granted=" + granted + ", denied=" + denied + ", quick=" + quick);
        if (callback == null) {
            return;
        }
        if (!granted.isEmpty()) {
            callback.hasPermission(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            callback.noPermission(denied, quick);
        }
    }

    /**
     * Headless fragment that asks the system and removes itself when done.
     */
    public static class PermissionFragment extends Fragment {
        private static final int REQUEST_CODE = 0x2A;
        private static final int MAX_ROUNDS = 5;

        private List<String> mAll;
        private List<String> mMissing;
        private boolean mConstant;
        private OnPermission mCallback;
        private boolean mAsked;
        private int mRounds;

        public PermissionFragment() {
        }

        void setup(List<String> all, List<String> missing, boolean constant, OnPermission callback) {
            mAll = all;
            mMissing = missing;
            mConstant = constant;
            mCallback = callback;
        }

        @Override
        public void onResume() {
            super.onResume();
            if (mAll == null) {
                // Re-created by the system without its request: nothing to do.
                remove();
                return;
            }
            if (!mAsked) {
                mAsked = true;
                requestPermissions(mMissing.toArray(new String[0]), REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || mAll == null) {
                return;
            }
            Activity activity = getActivity();
            if (mConstant && activity != null && ++mRounds < MAX_ROUNDS) {
                List<String> again = new ArrayList<String>();
                for (String permission : mAll) {
                    if (!isGranted(activity, permission) && !isPermanentlyDenied(activity, permission)) {
                        again.add(permission);
                    }
                }
                if (!again.isEmpty()) {
                    Log.d(TAG, "asking again: " + Arrays.toString(again.toArray()));
                    mMissing = again;
                    requestPermissions(again.toArray(new String[0]), REQUEST_CODE);
                    return;
                }
            }
            OnPermission callback = mCallback;
            List<String> all = mAll;
            mCallback = null;
            remove();
            deliver(activity, all, callback);
        }

        private void remove() {
            try {
                FragmentManager manager = getFragmentManager();
                if (manager != null) {
                    manager.beginTransaction().remove(this).commitAllowingStateLoss();
                }
            } catch (Exception e) {
                Log.w(TAG, "remove failed: " + e);
            }
        }
    }
}

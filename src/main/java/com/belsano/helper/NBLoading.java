package com.belsano.helper;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The one progress dialog of the SDK, on the activity NB was started with.
 */
public class NBLoading {
    private static NBLoading sInstance;
    private Activity mActivity;
    private ProgressDialog mDialog;
    private String mLabel = "";

    private NBLoading() {
    }

    public static synchronized NBLoading getInstance() {
        if (sInstance == null) {
            sInstance = new NBLoading();
        }
        return sInstance;
    }

    /**
     * The activity the dialog shows on; set by NB, on the main thread, when the SDK starts. A
     * dialog of an earlier activity is closed.
     */
    public void init(Activity activity) {
        // When the activity changes, the old dialog is closed so it is not left tied to the
        // earlier window.
        if (mActivity != activity && mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mActivity = activity;
    }

    public NBLoading setLabel(String label) {
        mLabel = label;
        return this;
    }

    public void show() {
        if (mActivity == null) {
            return;
        }
        // The label is read when this runs on the UI thread, so the last setLabel before that
        // wins.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog == null) {
                    mDialog = new ProgressDialog(mActivity);
                    // Not cancelable, so only hide closes it.
                    mDialog.setCancelable(false);
                }
                mDialog.setMessage(mLabel);
                // Not shown on a finishing activity, whose window can no longer take a dialog.
                if (!mDialog.isShowing() && !mActivity.isFinishing()) {
                    mDialog.show();
                }
            }
        });
    }

    public void hide() {
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        });
    }
}

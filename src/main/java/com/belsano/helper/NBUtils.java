/*
 * Static helpers whose only shared state is the private SharedPreferences file PREF, which holds
 * the install's uuid and its first-start flag. Each device, package and telephony lookup catches
 * its own failures and answers "" (packageInfo and the image download answer null), so callers get
 * a value instead of an exception.
 */
package com.belsano.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belsano.main.BELSANOApplicationMethods;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Small device, app and image helpers of the SDK.
 */
public class NBUtils {
    private static final String PREF = "NB_UTILS";

    /**
     * Prints only when IS_OPEN_NBLOG is switched on in the config.
     */
    public static void log(String tag, String msg) {
        // The flag is read on every call, so changing it at runtime takes effect at once.
        if (BELSANOApplicationMethods.IS_OPEN_NBLOG) {
            Log.d(tag, msg);
        }
    }

    /**
     * The name of this process, as the kernel gives it ("com.game:core" for a ":core" process).
     */
    public static String getProcessName() {
        try (InputStream in = new FileInputStream("/proc/self/cmdline")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            // cmdline holds the arguments separated by NUL bytes; reading stops at the first 0 or
            // at -1, so only the first argument, the process name, is kept.
            while ((b = in.read()) > 0) {
                out.write(b);
            }
            return out.toString("UTF-8").trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A random id made on the first call and kept for this install.
     */
    public static String getSPUuid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", "");
        // An absent key or a stored "" both lead to a new UUID. commit() writes synchronously, so
        // the id is on disk before it is returned and later calls read it back.
        if (uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    /**
     * True only on the first call of this install.
     */
    public static boolean isFirstStart(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        boolean first = sp.getBoolean("firstStart", true);
        // The flag defaults to true and is written false on the first call, so every later call
        // returns false until the app's data is cleared.
        if (first) {
            sp.edit().putBoolean("firstStart", false).commit();
        }
        return first;
    }

    public static void hiddenKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With no focused view, the decor view's window token is used so that the keyboard can
            // still be hidden.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Downloads an image; null when it can't be had. The download runs off the calling thread,
     * which may be the main thread.
     */
    public static Bitmap returnBitMap(final String url) {
        FutureTask<Bitmap> task = new FutureTask<Bitmap>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                try (InputStream in = conn.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
            }
        });
        new Thread(task).start();
        try {
            // The caller blocks here for at most 45 s, which covers the 15 s connect plus 30 s
            // read timeouts. A timeout, an interrupt or any failure gives null, and decodeStream
            // also gives null for undecodable data. The task is not cancelled, so on a timeout the
            // worker thread may still finish later.
            return task.get(45, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect. Compression runs before recycle
        // because a recycled bitmap can no longer be read.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            bmp.recycle();
        }
        return out.toByteArray();
    }

    public static String getImei1(Context context) {
        return telephonyId(context, 0);
    }

    public static String getImei2(Context context) {
        return telephonyId(context, 1);
    }

    public static String getMeid(Context context) {
        return telephonyId(context, -1);
    }

    /**
     * slot 0 and 1 give the IMEI of that slot, -1 the MEID; "" without the permission or the id.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String telephonyId(Context context, int slot) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without the phone-state permission, or on a platform lacking these methods, the call
            // throws; catching Throwable also covers NoSuchMethodError, and either way the result
            // is "".
            String id = slot < 0 ? tm.getMeid() : tm.getImei(slot);
            return id == null ? "" : id;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getVersion(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    /**
     * The channel id the app declares in its manifest meta-data "CHID", or "".
     */
    public static String getCHID(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none. A numeric value such as 1001 is
            // stored as an Integer, which is why get plus String.valueOf is used instead of
            // getString.
            Object chid = info.metaData == null ? null : info.metaData.get("CHID");
            return chid == null ? "" : String.valueOf(chid);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getBundleID(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
        } catch (Exception e) {
            return "";
        }
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            // A NameNotFoundException gives null, which both version getters turn into "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}

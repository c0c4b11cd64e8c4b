/*
 * Sends form-encoded POSTs on a fixed thread pool and parses each reply into a JSONObject, which
 * is handed to the callback on the main looper. post sends params exactly as given, so callers
 * must pass them through getCommonReqParams first to add the shared fields and the sign. sContext
 * must be set before that call, or udid, oaid and imei are sent empty. Any exception during the
 * request or the JSON parse becomes code 999, with the exception text as msg.
 */
package com.belsano.main;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBMsa;
import com.belsano.helper.NBUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Form POSTs to the SDK's servers on a small thread pool. The JSON answer is handed back on the
 * main thread: onSuccess for code 200, onFailed otherwise, and {"code":999} when there was no
 * usable answer.
 */
public class NBHTTP {
    private static final String TAG = "NBHTTP";
    private static NBHTTP sInstance;
    /**
     * Set by NB when the SDK starts; the device ids of the common params come from it.
     */
    static Context sContext;

    /**
     * Each post occupies one pool thread; at most HTTP_THREAD_POOL_SIZE requests run at once and
     * the rest wait in the queue.
     */
    private final ExecutorService mPool = Executors.newFixedThreadPool(ConstNB.HTTP_THREAD_POOL_SIZE);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private NBHTTP() {
    }

    public static synchronized NBHTTP getInstance() {
        if (sInstance == null) {
            sInstance = new NBHTTP();
        }
        return sInstance;
    }

    public void post(final String url, final Map<String, String> params, final NBHTTPResult nbHTTPResult) {
        mPool.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result;
                try {
                    // A non-JSON body, an HTTP status of 400 or above (getInputStream throws for
                    // these), or a timeout all end up in the catch.
                    result = new JSONObject(request(url, params));
                } catch (Exception e) {
                    result = new JSONObject();
                    try {
                        result.put("code", 999);
                        result.put("msg", e.toString());
                    } catch (Exception ignored) {
                    }
                }
                if (ConstNB.HTTP_DEBUG || ConstNB.DEBUG) {   // no params or data: they carry passwords and tokens
                    Log.d(TAG, url + " -> " + result.optInt("code", 999) + " " + result.optString("msg"));
                }
                final JSONObject answer = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A reply without a code field counts as 999 and goes to onFailed, so
                        // onSuccess means the body said 200, not merely that HTTP succeeded.
                        if (answer.optInt("code", 999) == 200) {
                            nbHTTPResult.onSuccess(answer);
                        } else {
                            nbHTTPResult.onFailed(answer);
                        }
                    }
                });
            }
        });
    }

    private String request(String url, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        // Keys and values are URL-encoded as UTF-8 and a null value is sent empty: {a="x y",
        // b=null} gives "a=x+y&b=". Pairs follow the map's iteration order.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(value(entry.getValue()), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(ConstNB.HTTP_CONNECT_TIMEOUT);
            conn.setReadTimeout(ConstNB.HTTP_READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    data.write(buf, 0, n);
                }
                return data.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Adds the game, device, SDK and time values every request carries, and the sign: the MD5 of
     * the sorted "k=v" pairs joined by "&", followed by GAME_KEY.
     */
    public static Map<String, String> getCommonReqParams(Map<String, String> params) {
        // Works on a copy, so the caller's map is left unchanged; any caller values under the keys
        // below are overwritten.
        Map<String, String> all = new HashMap<String, String>(params);
        all.put("game_id", ConstNB.GAME_ID);
        all.put("udid", sContext == null ? "" : NBUtils.getSPUuid(sContext));
        all.put("oaid", sContext == null ? "" : NBMsa.getOAID(sContext));
        all.put("imei", sContext == null ? "" : NBUtils.getImei1(sContext));
        all.put("sdk_ver", ConstNB.VERSION);
        all.put("chid", ConstSDK.PF_KEY_TO_BELSANO);
        // Unix time in whole seconds.
        all.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        // A sign supplied by the caller is dropped so that it is not part of the signed text.
        all.remove("sign");
        StringBuilder text = new StringBuilder();
        // TreeMap orders the keys by String order, and values are not URL-encoded here. For {b=2,
        // a=1} the text is "a=1&b=2" with GAME_KEY appended directly, with no separator.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(all).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(value(entry.getValue()));
        }
        all.put("sign", md5(text.append(ConstNB.GAME_KEY).toString()));
        return all;
    }

    private static String value(String value) {
        return value == null ? "" : value;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // Each digest byte becomes two lowercase hex digits, giving a 32-character sign;
                // masking with 0xff turns byte -1 into 255, which prints as "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the sign is empty.
            return "";
        }
    }
}

/*
 * Shows the bind-phone web page in a full-screen dialog and reports a successful bind to the
 * caller. Each call to start builds a fresh WebView and points it at the bind page with uid, token
 * and the current GAME_ID. A loading label stays up until the page finishes or fails. The page
 * ends the flow by navigating to a URL ending in a close or success marker, which the client
 * intercepts. On success the dialog is dismissed and the callback gets code 307.
 */
package com.belsano.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belsano.helper.NBLoading;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBResult;

public class NBBindPhone {

    private Dialog mBindPhoneDialog;
    private Activity sContext;

    protected NBBindPhone(Activity context) {
        sContext = context;
    }

    // 绑定手机页面
    @SuppressLint("SetJavaScriptEnabled")
    protected void start(String uid, String token, NBResult nbBindPhoneResult) {

        // The view is inflated on every call, so each call gets a new WebView whose client is
        // bound to that call's callback.
        LayoutInflater inflater = LayoutInflater.from(sContext);
        final View bindPhoneView = inflater.inflate(NBResFinder.getId(sContext, "layout", "nbbindphone_webview"), null);
        final WebView webview = bindPhoneView.findViewById(NBResFinder.getId(sContext, "id", "nbbindphone_webview"));
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setBackgroundColor(Color.TRANSPARENT);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("BELSANO", "BindPhone   url :" + url);
                // Returning true stops the WebView from loading the marker URL. Only the URL's
                // ending is compared, so the marker must be the last part of it.
                if (url.endsWith("belsano_e9jGvY8C_close")) { // 关闭网页
                    mBindPhoneDialog.dismiss();
                    return true;
                } else if (url.endsWith("belsano_e9jGvY8C_success")) {        //绑定成功
                    mBindPhoneDialog.dismiss();
                    nbBindPhoneResult.onResult(307, NBResult.DEFAULT_RESULT);
                    return true;
                } else {
                    // Other URLs get the default false, so they load inside this WebView.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Errors also hide the loading label, so it does not stay up over a failed page.
                NBLoading.getInstance().hide();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                NBLoading.getInstance().hide();
            }
        });

        // The first call creates the dialog at full display size. Later calls swap the content view
        // and show the same dialog again.
        if (mBindPhoneDialog == null) {
            DisplayMetrics metric = new DisplayMetrics();
            sContext.getWindowManager().getDefaultDisplay().getMetrics(metric);
            mBindPhoneDialog = new Dialog(sContext, NBResFinder.getId(sContext, "style", "FullScreenlucent"));
            mBindPhoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mBindPhoneDialog.setContentView(bindPhoneView);
            // Sized in pixels from the display metrics read when the dialog is first built.
            mBindPhoneDialog.getWindow().setLayout(metric.widthPixels, metric.heightPixels);
            mBindPhoneDialog.show();
        } else {
            mBindPhoneDialog.setContentView(bindPhoneView);
            mBindPhoneDialog.show();
        }

        try {
            // GAME_ID is read here, so the app start must already have set it. uid and token are
            // concatenated into the query without URL encoding.
            String url = ConstNB.API_HOST + ConstNB.API_BIND_PHONE_WEB + "?uid="
                    + uid + "&token=" + token + "&game_id=" + ConstNB.GAME_ID;
            NBLoading.getInstance().setLabel("加载中...").show();
            webview.loadUrl(url);
        } catch (Exception e) {
            // If building or loading the URL throws, the dialog is closed.
            mBindPhoneDialog.dismiss();
        }
    }

}

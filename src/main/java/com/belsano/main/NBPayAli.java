/*
 * Shows the Alipay web payment page in a full-screen dialog and reports the outcome to the
 * caller's NBResult. start inflates the webview layout and shows the dialog. It then loads
 * API_HOST + API_PAY_ALIPAY_WEB with the order id, URL-encoded goods name and description, and the
 * amount. Code 304 is reported when the page navigates to a URL ending in the success marker, 305
 * on the fail marker or a setup error, and 306 when the close button is pressed. The loading
 * indicator is shown before the load and hidden when a page finishes or fails.
 */
package com.belsano.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belsano.helper.NBLoading;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
class NBPayAli {
	private Activity sContext;
	private final String TAG = "NBAliPay";
	private Dialog mPayDialog;

	protected NBPayAli(Activity context) {
		this.sContext = context;
	}

	protected void start(NBPayInfo payInfo, JSONObject sdkPayInfo,
			final NBResult payResult) {
		NBUtils.log(TAG, getClass().getName() + "开始:"
				+ sdkPayInfo.optString("sdk_order_id"));
		LayoutInflater inflater = LayoutInflater.from(sContext);
		View payView = inflater.inflate(
				NBResFinder.getId(sContext, "layout", "nbpay_webview"), null);
		WebView webview = (WebView) payView.findViewById(NBResFinder.getId(
				sContext, "id", "nbpay_webview"));

		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {

			// Always returns true, so the WebView never follows a link by itself: only http(s)
			// URLs are reloaded explicitly below, and any other scheme is dropped. The "alipay"
			// prefix also covers "alipays:"; if no app handles the intent, the exception is
			// ignored.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("alipays:") || url.startsWith("alipay")) {
					try {
						sContext.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(url)));
					} catch (Exception e) {
						// 未安装支付宝时忽略
					}
				}

				// The markers are checked before the http test, so an http URL ending in a marker
				// both reports the result and still loads in the now-dismissed dialog.
				if (url.endsWith("belsano_e9jGvY8C_success")) {
					mPayDialog.dismiss();
					payResult.onResult(304,
							NBResult.DEFAULT_RESULT);
				} else if (url.endsWith("belsano_e9jGvY8C_fail")) {
					mPayDialog.dismiss();
					payResult.onResult(305,
							NBResult.DEFAULT_RESULT);
				} 
				if (url.startsWith("http://") || url.startsWith("https://")) {
					view.loadUrl(url);
				} 
				return true;
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
				NBLoading.getInstance().hide();
		     }
			
			
			 public void onPageFinished(WebView view, String url) {
				NBLoading.getInstance().hide();
	           }


		});

		View close = payView.findViewById(NBResFinder.getId(sContext, "id",
				"nbpay_webview_close"));
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPayDialog.dismiss();
				payResult.onResult(306,
						NBResult.DEFAULT_RESULT);
			}
		});

		// The dialog is created once per instance; a later start swaps the content view and shows
		// it again, so size and style come from the first call.
		if (mPayDialog == null) {
			DisplayMetrics metric = new DisplayMetrics();
			sContext.getWindowManager().getDefaultDisplay().getMetrics(metric);
			mPayDialog = new Dialog(sContext, NBResFinder.getId(sContext,
					"style", "FullScreen"));
			mPayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mPayDialog.setContentView(payView);
			mPayDialog.getWindow().setLayout(metric.widthPixels,
					metric.heightPixels);
			mPayDialog.show();
		} else {
			mPayDialog.setContentView(payView);
			mPayDialog.show();
		}
		try {
			// For example, order "A1" with amount "6" becomes API_HOST + API_PAY_ALIPAY_WEB +
			// "?sdk_order_id=A1&goods_name=...&goods_desc=...&order_amount=6".
			String url = String.format(
					"%s%s?sdk_order_id=%s&goods_name=%s&goods_desc=%s&order_amount=%s",
					ConstNB.API_HOST, ConstNB.API_PAY_ALIPAY_WEB,
					sdkPayInfo.optString("sdk_order_id"), URLEncoder.encode(payInfo.getGoodsName(), "UTF-8"),URLEncoder.encode(payInfo.getGoodsDesc(), "UTF-8"),
					sdkPayInfo.optString("sdk_order_amount"));
			NBLoading.getInstance().setLabel("加载中...").show();
			webview.loadUrl(url);
		} catch (Exception e) {
			// A null goods name or description makes URLEncoder.encode throw, which ends here with
			// result 305.
			mPayDialog.dismiss();
			payResult.onResult(305, NBResult.DEFAULT_RESULT);
		}	
	}
}

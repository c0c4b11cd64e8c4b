/*
 * Runs a WeChat payment in two steps. start posts the order to API_HOST + API_PAY_WEIXIN_ORDER
 * through NBHTTP. On success, webviewShow opens the returned pay_url in a full-screen dialog; on
 * failure the caller gets 305. Inside the page, "weixin:" links are handed to the system, URLs
 * ending in the success or fail marker dismiss the dialog and report 304 or 305, and the close
 * button reports 306. Unlike the Alipay flow, every other URL is left to the WebView's default
 * handling.
 */
package com.belsano.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
class NBPayWx {
	private final String TAG = "NBAliWx";
	private Activity sContext;
	private Dialog mPayDialog;

	protected NBPayWx(Activity context) {
		sContext = context;
	}

	protected void start(final NBPayInfo payInfo, final JSONObject sdkPayInfo,
			final NBResult payResult) {
		NBUtils.log(TAG, getClass().getName() + "开始:"
				+ sdkPayInfo.optString("sdk_order_id"));

		// The loading indicator is hidden in both callbacks; on failure a toast is shown and
		// payResult gets 305.
		NBLoading.getInstance().setLabel("加载中...").show();
		// The request carries only the order id, goods name and amount; NBHTTP.getCommonReqParams
		// adds its shared parameters.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sdk_order_id", sdkPayInfo.optString("sdk_order_id"));
		params.put("goods_name", payInfo.getGoodsName());
		params.put("order_amount", sdkPayInfo.optString("sdk_order_amount"));

		NBHTTP.getInstance().post(
				ConstNB.API_HOST + ConstNB.API_PAY_WEIXIN_ORDER,
				NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
					public void onSuccess(JSONObject result) {
						NBLoading.getInstance().hide();
						JSONObject data = result.optJSONObject("data");
						// optString returns "" when pay_url is missing, and that empty URL is
						// still passed on to webviewShow.
						final String url = data.optString("pay_url");
						webviewShow(url,payResult);
					}

					public void onFailed(JSONObject result) {
						NBLoading.getInstance().hide();
						Toast.makeText(sContext, "下单失败，请稍候再试", Toast.LENGTH_SHORT)
								.show();
						payResult.onResult(305, NBResult.DEFAULT_RESULT);
					}
				});
	}
	
	private void webviewShow(final String url, final NBResult payResult){
		LayoutInflater inflater = LayoutInflater.from(sContext);
		final View payView = inflater.inflate(
				NBResFinder.getId(sContext, "layout", "nbpay_webview"), null);
		final WebView webview = (WebView) payView.findViewById(NBResFinder.getId(
				sContext, "id", "nbpay_webview"));
		

		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("weixin:")) {
					try {
						sContext.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(url)));
					} catch (Exception e) {
						// 未安装微信时忽略
					}
					// The weixin URL is consumed here so the WebView never tries to load the
					// scheme itself.
					return true;
				}

				if (url.endsWith("belsano_e9jGvY8C_success")) {
					NBUtils.log(TAG, "belsano_e9jGvY8C_success");
					mPayDialog.dismiss();
					payResult.onResult(304,
							NBResult.DEFAULT_RESULT);
					return true;
				} else if (url.endsWith("belsano_e9jGvY8C_fail")) {
					mPayDialog.dismiss();
					payResult.onResult(305,
							NBResult.DEFAULT_RESULT);
					return true;
				}
				// The default WebViewClient returns false, so every other URL loads inside this
				// WebView.
				return super.shouldOverrideUrlLoading(view, url);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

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

		// Only the first call creates the dialog; later calls replace its content and show it
		// again.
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
		// The indicator is shown again for the page load and hidden in onPageFinished or
		// onReceivedError.
		NBLoading.getInstance().setLabel("加载中...").show();
		String osVer = android.os.Build.VERSION.RELEASE;
		// 4.4.3 / 4.4.4 上改用脚本跳转
	    if ("4.4.3".equals(osVer) || "4.4.4".equals(osVer)){
			String html = "<script>window.location.href=\""
					+ url + "\";</script>";
			webview.loadDataWithBaseURL(ConstNB.API_HOST, html, "text/html", "utf-8", null);
	     }else{
			Map<String, String> extraHeaders = new HashMap<String, String>();
	        // On other versions the pay page is requested directly, with its Referer header set to
	        // API_HOST.
	        extraHeaders.put("Referer", ConstNB.API_HOST);
	        webview.loadUrl(url,extraHeaders);
	    	
	    }
	}
}

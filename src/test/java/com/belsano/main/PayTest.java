/*
 * Runs payments through BELSANO.pay and the web pay page the SDK shows in a dialog, checking the
 * single callback each payment ends with. A test logs in, calls pay and finds the dialog's WebView
 * once it has loaded a URL. It then either fetches that page from the server and hands its link to
 * the page's WebViewClient, or clicks the close control. Marking the order paid on the server
 * before following the link gives 300; following it unpaid, or closing, gives 301. payEnds checks
 * the callback and the paying flag, then clears the recorded callbacks for the next payment.
 */
package com.belsano.main;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResFinder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayTest extends SdkTestBase {

    /** A guest registered through the guest screen (the stand-in's guest login mode). */
    private void startGuestLogin() throws Exception {
        server.set("login_mode", "guest");
        init();
        BELSANO.getInstance().login();
    }

    private void pay(int amount) {
        NBPayInfo info = new NBPayInfo();
        info.setCpOrderId("cp1");
        info.setGoodsId("g1");
        info.setGoodsName("60 Gems");
        // The & checks that goods_desc is URL-encoded in the page address.
        info.setGoodsDesc("a&b");
        info.setOrderAmount(amount);
        BELSANO.getInstance().pay(info);
    }

    /** The WebView of the pay page that is showing, once it has loaded a URL. */
    private WebView payPage() throws Exception {
        // The view id is looked up at runtime by its resource name.
        final int id = NBResFinder.getId(activity, "id", "nbpay_webview");
        // A one-element array, so the lambda can store the view it finds.
        final WebView[] found = new WebView[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Only showing dialogs count, and only once their WebView has a loaded URL, so
                // waitFor keeps polling while the page is being set up. The last such dialog wins.
                View v = d.isShowing() ? d.findViewById(id) : null;
                if (v != null && shadowOf((WebView) v).getLastLoadedUrl() != null) found[0] = (WebView) v;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Fetches the page the WebView loaded and hands the URL it leads to to the page's client. */
    private void follow(WebView w) throws Exception {
        // Robolectric's WebView only records the URL, so the page is fetched over HTTP from the
        // server. The first href in it is taken as where the page leads.
        try (InputStream in = new URL(shadowOf(w).getLastLoadedUrl()).openStream()) {
            Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), "UTF-8"));
            // Fails if the page holds no link.
            assertTrue(m.find());
            shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, m.group(1));
        }
    }

    private void payEnds(int code) throws Exception {
        waitForCode(code);
        // Exactly one callback, whose content holds only the cp order id.
        assertEquals(Collections.singletonList(code), codes);
        assertEquals(Collections.singletonMap("cpOrderId", "cp1"), contents.get(0));
        // The paying flag must be cleared; while it is set, a new pay is refused with a toast.
        assertFalse(NB.getInstance().isPaying());
        codes.clear();
        contents.clear();
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Throws if nothing was logged under that tag.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void weChatPaySucceedsWithPurchaseReportsFailsOrClosesAs301() throws Exception {
        startGuestLogin();
        waitForCode(200);
        // Sets the three private ad flags on the BELSANO instance by reflection, so the purchase
        // report logs can be checked without ad ids.
        for (String name : new String[]{"isOpenGDT", "isToutiao", "isOpenKS"}) {
            Field f = BELSANO.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(BELSANO.getInstance(), true);
        }
        codes.clear();
        contents.clear();

        pay(600);
        WebView w = payPage();
        // The SDK order id is read from the request the SDK sent and must then appear in the page
        // URL; the amount 600 reaches the order unchanged.
        String orderId = server.lastParams("/pf/weixin/order-info").get("sdk_order_id");
        assertEquals("600", server.lastParams("/pay/order").get("order_amount"));
        assertEquals(server.base() + "/pf/weixin/pay?sdk_order_id=" + orderId, shadowOf(w).getLastLoadedUrl());
        assertEquals(ConstNB.API_HOST, shadowOf(w).getLastAdditionalHttpHeaders().get("Referer"));
        // A second pay while one is open is refused with the expected toast. payEnds later
        // confirms it added no callback.
        pay(600);
        assertEquals("\u652f\u4ed8\u6b63\u5728\u8fdb\u884c", ShadowToast.getTextOfLatestToast());
        server.markPaid(orderId);
        follow(w);
        payEnds(300);
        // The reports carry the amount in two forms: ActionUtils gets 600 as given, while
        // GameReportHelper and TurboAgent get 600 / 100 = 6.
        assertTrue(lastLog("ActionUtils").contains("name=60 Gems, id=g1") && lastLog("ActionUtils").contains("value=600"));
        assertTrue(lastLog("GameReportHelper").contains("amount=6"));
        assertEquals("onPay: 6.0", lastLog("TurboAgent"));

        pay(600);
        follow(payPage());
        payEnds(301);

        pay(600);
        // The close control is outside the WebView, so it is found from the root view.
        payPage().getRootView().findViewById(NBResFinder.getId(activity, "id", "nbpay_webview_close")).performClick();
        payEnds(301);

        // an order the backend no longer knows: WeChat's order info is refused
        NBPayInfo info = new NBPayInfo();
        info.setGoodsName("60 Gems");
        // NBPayWx is started directly with order id nb0, which the server has no order for. The
        // refused order info ends in 305 with the expected toast.
        new NBPayWx(activity).start(info, new JSONObject().put("sdk_order_id", "nb0").put("sdk_order_amount", "600"), game);
        waitForCode(305);
        assertEquals("\u4e0b\u5355\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alipayPageCarriesOrderAndTestAmount() throws Exception {
        server.set("pay_type", "ali");
        startGuestLogin();
        waitForCode(200);
        codes.clear();
        contents.clear();
        // A test amount of 1 replaces the order amount 600 in both the order request and the page
        // URL. It is static, so it is reset in finally.
        ConstSDK.TEST_AMOUNT_CP = 1;
        try {
            pay(600);
            WebView w = payPage();
            // Takes the nb-number order id out of the page URL; for example,
            // "...sdk_order_id=nb12&..." gives nb12.
            String orderId = shadowOf(w).getLastLoadedUrl().replaceAll(".*sdk_order_id=(nb\\d+)&.*", "$1");
            // Form encoding turns the space in "60 Gems" into + and the & in "a&b" into %26.
            assertEquals(ConstNB.API_HOST + "/pf/alipay-new/?sdk_order_id=" + orderId
                    + "&goods_name=60+Gems&goods_desc=a%26b&order_amount=1", shadowOf(w).getLastLoadedUrl());
            assertEquals("1", server.lastParams("/pay/order").get("order_amount"));
            server.markPaid(orderId);
            follow(w);
            payEnds(300);

            pay(600);
            follow(payPage());
            payEnds(301);
        } finally {
            ConstSDK.TEST_AMOUNT_CP = 0;
        }
    }

    @Test
    public void payNeedsLoginAndEndsAs301OnPlatformTypeOrRefusedOrder() throws Exception {
        server.set("login_mode", "guest");
        init();
        // Before login, pay only shows the expected toast. No order request is made and no
        // callback comes, as the codes 100, 200 confirm.
        pay(600);
        assertEquals("\u8bf7\u5148\u767b\u5f55\u5e10\u53f7", ShadowToast.getTextOfLatestToast());
        BELSANO.getInstance().login();
        waitForCode(200);
        assertFalse(server.paths().contains("/pay/order"));
        assertEquals(Arrays.asList(100, 200), codes);
        codes.clear();

        // With this pay type, pay ends at once with 301 and a toast, and the paying flag is left
        // cleared.
        server.set("pay_type", "pf");
        pay(600);
        waitForCode(301);
        assertEquals("\u6682\u4e0d\u652f\u6301\u6b64\u652f\u4ed8\u65b9\u5f0f\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d.", ShadowToast.getTextOfLatestToast());
        assertFalse(NB.getInstance().isPaying());
        codes.clear();
        contents.clear();

        // An amount of 0 ends in 301 with the order failure toast.
        pay(0);
        payEnds(301);
        assertEquals("\u8ba2\u5355\u521b\u5efa\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void realNameHoldsPaymentUntilVerifiedAndClosingDropsGuestPayment() throws Exception {
        // real_auth 1 gives a closable verification prompt at login; it is closed here so login
        // ends with 200.
        server.set("real_auth", "1");
        startGuestLogin();
        click(waitForDialog(NBAuthentication.class), "go_Shutdown");
        waitForCode(200);
        codes.clear();
        contents.clear();

        pay(600);
        // pay opens the prompt again. Closing it drops the payment with no callback and no weixin
        // order info request.
        click(waitForDialog(NBAuthentication.class), "go_Shutdown");
        assertFalse(NB.getInstance().isPaying());
        assertTrue(codes.isEmpty() && !server.paths().contains("/pf/weixin/order-info"));

        pay(600);
        // Verifying instead lets the payment go on to the page; following that page unpaid gives
        // 301.
        NBAuthentication dialog = waitForDialog(NBAuthentication.class);
        ((EditText) dialog.findViewById(NBResFinder.getId(activity, "id", "nb_name"))).setText("Zhang San");
        ((EditText) dialog.findViewById(NBResFinder.getId(activity, "id", "IDnumber"))).setText("11010519491231002X");
        click(dialog, "commit");
        follow(payPage());
        payEnds(301);
    }
}

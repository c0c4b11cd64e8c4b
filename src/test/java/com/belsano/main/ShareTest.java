/*
 * Checks the share sheet from the game's side. Each test configures platform ids, asks for a share
 * through BELSANO, taps a row or cancel, and checks the result code and what each platform SDK was
 * handed. Requests to the WeChat SDK are captured by the ShadowWXApi shadow. The QQ, Qzone and
 * Weibo hand-offs are read back from their log tags. A local HTTP server serves the cover image
 * and counts how often it is fetched. JUnit runs the base class's @Before first, so the activity
 * exists before imageServer() calls init().
 */
package com.belsano.main;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;

import com.belsano.helper.NBResFinder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Share sheet: a game configures platforms, asks for a share and taps a platform or cancel.
 */
@Config(shadows = ShareTest.ShadowWXApi.class)
public class ShareTest extends SdkTestBase {
    private HttpServer images;
    private String imgUrl;
    private volatile int fetched;

    /** What the WeChat SDK is given (it must pass the SDK's own check), instead of handing it to the WeChat app. */
    @Implements(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10", isInAndroidSdk = false)
    public static class ShadowWXApi {
        /**
         * The id from the last registerApp call. It is copied into appIds on each sendReq, so each
         * sent request pairs with the id that was registered when it went out.
         */
        static String appId;
        static final List<String> appIds = new ArrayList<String>();
        static final List<SendMessageToWX.Req> sent = new ArrayList<SendMessageToWX.Req>();

        @Implementation
        protected boolean registerApp(String id) {
            appId = id;
            return true;
        }

        @Implementation
        protected boolean sendReq(BaseReq req) {
            // checkArgs() is the WeChat SDK's own validation, so a request it would reject fails
            // the test here.
            assertTrue("WeChat would refuse it", req.checkArgs());
            appIds.add(appId);
            sent.add((SendMessageToWX.Req) req);
            return true;
        }
    }

    /**
     * The share configs are static and survive between tests, so they are emptied here along with
     * the shadow's lists. Port 0 lets the system pick a free port, which is read back into imgUrl.
     */
    @Before
    public void imageServer() throws Exception {
        ((Map<?, ?>) field(NBShare.class, "sShareConfigs")).clear();
        ShadowWXApi.appIds.clear();
        ShadowWXApi.sent.clear();
        // A 120×80 PNG, so scaling of the thumbnail can be told apart from the source size.
        final byte[] png = png(120, 80);
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/cover.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                // The handler runs on the server's own thread, which is why fetched is volatile.
                fetched++;
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
                ex.close();
            }
        });
        images.start();
        imgUrl = "http://127.0.0.1:" + images.getAddress().getPort() + "/cover.png";
        init();
        // Clearing after init drops the init's code 100, leaving only the share results in the
        // lists.
        codes.clear();
        contents.clear();
    }

    @After
    public void stopImages() {
        images.stop(0);
    }

    private static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Asks for a share as a game does and returns the sheet. */
    private Dialog share(int type, String path) throws Exception {
        // In these tests, type 1 with an empty path gives a link share with imgUrl as the cover.
        // Type 0 with a file path gives an image share of that file.
        BELSANO.getInstance().NBShare(type, path, imgUrl, "Title", "Summary", "http://game/page");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private View row(Dialog d, String plat) {
        return d.findViewById(NBResFinder.getId(activity, "id", "layout_" + plat));
    }

    /** Taps a platform; the sheet closes and the game hears 420 {plat}. */
    private void tap(String plat, int type, String path) throws Exception {
        // Each tap opens a new sheet and clicks the first child of the platform's row.
        Dialog d = share(type, path);
        ((android.view.ViewGroup) row(d, plat)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!d.isShowing());
        assertEquals(420, (int) codes.get(codes.size() - 1));
        assertEquals(Collections.singletonMap("plat", plat), contents.get(contents.size() - 1));
    }

    private static Bitmap decode(byte[] b) {
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    @Test
    public void weChatLinkAndImageShares() throws Exception {
        // Only the two WeChat ids are set, so the qq, qzone and weibo rows must be GONE: "qq" and
        // "qzone" start with "q", and weibo is matched by name.
        BELSANO.getInstance().setNBShare("wx-id", "pyq-id", "", "", "");
        BELSANO.getInstance().shareInit(imgUrl);
        Dialog d = share(1, "");
        for (String plat : new String[]{"weixin", "pyq", "qq", "qzone", "weibo"}) {
            assertEquals(plat, plat.startsWith("q") || plat.equals("weibo") ? View.GONE : View.VISIBLE, row(d, plat).getVisibility());
        }
        d.dismiss();

        // Sharing to a chat goes out with the chat id, the page URL, the title and the summary.
        // The 120×80 cover becomes a 60×60 thumbnail.
        tap("weixin", 1, "");
        SendMessageToWX.Req req = ShadowWXApi.sent.get(0);
        assertEquals("wx-id", ShadowWXApi.appIds.get(0));
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("http://game/page", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("Title", req.message.title);
        assertEquals("Summary", req.message.description);
        Bitmap thumb = decode(req.message.thumbData);
        assertEquals(60, thumb.getWidth());
        assertEquals(60, thumb.getHeight());

        // The timeline share uses the timeline id, and its title is the summary. After shareInit
        // and both link shares, the image server has been asked exactly once.
        tap("pyq", 1, "");
        req = ShadowWXApi.sent.get(1);
        assertEquals("pyq-id", ShadowWXApi.appIds.get(1));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("Summary", req.message.title);
        assertEquals(1, fetched);

        File file = new File(activity.getCacheDir(), "shot.png");
        OutputStream out = new FileOutputStream(file);
        out.write(png(200, 100));
        out.close();
        // An image share keeps the file's full 200×100 picture and adds a thumbnail 60 pixels
        // wide.
        tap("weixin", 0, file.getPath());
        WXMediaMessage msg = ShadowWXApi.sent.get(2).message;
        Bitmap image = decode(((WXImageObject) msg.mediaObject).imageData);
        assertEquals(200, image.getWidth());
        assertEquals(100, image.getHeight());
        assertEquals(60, decode(msg.thumbData).getWidth());
    }

    @Test
    public void qqAndQzoneHandTheBundleToTencent() throws Exception {
        BELSANO.getInstance().setNBShare("", "", "qq-id", "qzone-id", "");
        tap("qq", 1, "");
        tap("qzone", 1, "");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tencent");
        // The qq hand-off is the third-newest "Tencent" entry and the qzone hand-off is the
        // newest. Both must carry the same app id and share fields, and differ only in
        // qq_share_ext_int, which is 21 for qq and 20 for qzone.
        String qq = logs.get(logs.size() - 3).msg, qzone = logs.get(logs.size() - 1).msg;
        for (String s : new String[]{"appId=qq-id", "qq_share_title=Title", "qq_share_summary=Summary",
                "qq_share_target_url=http://game/page", "qq_share_image_url=" + imgUrl, "qq_share_type=10"}) {
            assertTrue(qq, qq.contains(s));
            assertTrue(qzone, qzone.contains(s));
        }
        assertTrue(qq, qq.contains("qq_share_ext_int=21"));
        assertTrue(qzone, qzone.contains("qq_share_ext_int=20"));
    }

    @Test
    public void weiboNeedsItsAppAndCancelGives421() throws Exception {
        BELSANO.getInstance().setNBShare("", "", "", "", "wb-id");
        // Without the Weibo package installed, the share stops at the toast and nothing is logged
        // under WbShareHandler.
        tap("weibo", 1, "");
        assertEquals("分享失败，没有安装微博客户端", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("WbShareHandler").isEmpty());

        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        // Once com.sina.weibo is registered with the shadow package manager, the share goes
        // through. The web page object keeps the cover at its full 120×80 size.
        shadowOf(activity.getPackageManager()).installPackage(weibo);
        tap("weibo", 1, "");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WbShareHandler");
        String shared = logs.get(logs.size() - 1).msg;
        assertTrue(shared, shared.contains("WebpageObject{") && shared.contains("title=Title, description=Summary, actionUrl=http://game/page, thumb=120x80"));
        assertTrue(ShadowLog.getLogsForTag("WbSdk").get(0).msg.contains("appKey=wb-id"));

        Dialog d = share(1, "");
        // Cancel closes the sheet and reports 421.
        d.findViewById(NBResFinder.getId(activity, "id", "btn_cancel")).performClick();
        assertTrue(!d.isShowing());
        assertEquals(421, (int) codes.get(codes.size() - 1));
    }
}

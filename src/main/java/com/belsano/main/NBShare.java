/*
 * Shows a bottom share sheet and sends content to WeChat chat, WeChat Moments, QQ, QQ Zone or
 * Weibo through their SDKs. setNBShare fills a static map from platform key to app id. share()
 * then stores the calling Activity, caches a thumbnail bitmap when no local path is given, and
 * shows one button for each configured platform. Each button calls the matching share method,
 * closes the dialog and reports the platform to the game callback without waiting for any reply
 * from the platform. sContext is assigned only in share(), so the other share methods depend on
 * share() having run first.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBUtils;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NBShare {
    private String Tag = "NBShare";
    /**
     * A single lazily created instance; the constructor is private, so getInstance is the only way
     * to get one.
     */
    private static NBShare sInstance;
    private static final String TAG = "NBShare";

    /**
     * The map is static, so ids from earlier setNBShare calls stay until they are overwritten, and
     * share() shows a button only for keys present here.
     */
    private static Map<String, String> sShareConfigs = new HashMap<>();//SDK分享配置,包含：微信，朋友圈，QQ，QQ空间，微博的appId/配置的平台
    /**
     * Assigned only in share(); every dialog and SDK call in this class uses it.
     */
    private Activity sContext;//调用SDK的Activity
    private NBResult sGameNBResult;//游戏回调函数，用以告知游戏分享的结果

    //QQ官方分享SDK对象
    private Tencent mTencent;
    //微博图片分享
    private Bitmap bitmap; // 要分享的图片



    private NBShare() {
    }

    /**
     * The method is synchronized on the class, so two first callers cannot both create an
     * instance, and later calls return the stored one.
     */
    protected static synchronized NBShare getInstance() {
        if (sInstance == null) {
            synchronized (NBShare.class) {
                if (sInstance == null) {
                    sInstance = new NBShare();
                }
            }
        }
        return sInstance;
    }

    /**
     * 分享接口初始化/设置
     * @param WX_ID 微信应用id
     * @param WX_PYQ_ID 微信朋友圈应用id
     * @param QQ_ID QQ应用id
     * @param QZONE_ID QQ空间应用id
     * @param WB_ID 微博应用id
     */
    protected void setNBShare(String WX_ID, String WX_PYQ_ID, String QQ_ID, String QZONE_ID, String WB_ID) {
        // An empty id is skipped, so an id stored earlier for that platform stays in the map
        // instead of being removed; a null argument throws NullPointerException at isEmpty().
        if (!WX_ID.isEmpty()) {
            sShareConfigs.put("weixin", WX_ID);//微信
        }
        if (!WX_PYQ_ID.isEmpty()) {
            sShareConfigs.put("pyq", WX_PYQ_ID);//朋友圈
        }
        if (!QQ_ID.isEmpty()) {
            sShareConfigs.put("qq", QQ_ID);//QQ
        }
        if (!QZONE_ID.isEmpty()) {
            sShareConfigs.put("qzone", QZONE_ID);//QQ空间
        }
        if (!WB_ID.isEmpty()) {
            sShareConfigs.put("weibo", WB_ID);//微博
        }
    }

    /**
     * 初始化要分享图片的位图
     * @param imgUrl 图片URL
     */
    protected void shareInit(String imgUrl)  {
        // Whatever NBUtils.returnBitMap yields for the URL becomes the cached bitmap, which later
        // serves as the WeChat link thumbnail and the Weibo link cover.
        setBitmapWB(NBUtils.returnBitMap(imgUrl));
    }

    /**
     * 设置要分享图片的位图(用于微博)
     * @param bitmap
     */
    private void setBitmapWB(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
    private Bitmap getBitmap()
    {
        return bitmap;
    }



    /**
     * 显示分享窗口
     *
     * @param iSDKType           SDK分享的类型(0:图片分享 1:链接分享)
     * @param path               分享本地图片路径
     * @param imgUrl             分享图片路径
     * @param title              分享标题
     * @param summary            分享内容
     * @param targetUrl          分享目标Url
     * @param sGameNBResultCallback SDK回调函数
     */
    protected void share(final int iSDKType, final String path, final String imgUrl, final String title, final String summary, final String targetUrl, NBResult sGameNBResultCallback, Context context) {
        if (null == sGameNBResultCallback) {
            this.sGameNBResult = sGameNBResultCallback;
        }
        // The dialog shows on the Activity of this call.
        sContext = (Activity)context;
        // The bitmap is fetched only when no local file is given and none is cached yet; once
        // cached it is kept, so a different imgUrl in a later call does not replace it.
        if(path.equals("") && getBitmap() == null)
            shareInit(imgUrl);

        // A final copy lets the click listeners below capture the callback passed to this call and
        // call onResult on it.
        final NBResult sGameNBResult = sGameNBResultCallback;
        final Dialog dialog = new Dialog(sContext, NBResFinder.getId(sContext, "style", "dialog_trans"));
        View view = LayoutInflater.from(sContext).inflate(NBResFinder.getId(sContext, "layout", "share_dialog"), null);

        // Each entry only turns on its own layout by id, so the HashMap's iteration order does not
        // matter and button placement comes from the inflated layout.
        Set<Map.Entry<String, String>> entries = sShareConfigs.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            String plat = entry.getKey();
            if (plat.equals("weixin")) {
                LinearLayout layout = (LinearLayout) view.findViewById(NBResFinder.getId(sContext, "id", "layout_weixin"));
                layout.setVisibility(View.VISIBLE);
                // The listener is set on the layout's first child, so the clickable view must be
                // child 0 of layout_weixin; flag 0 selects the WeChat chat scene and the weixin
                // id.
                layout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareWeixinOrPyq(iSDKType, 0, path, imgUrl, targetUrl, title, summary);
                        dialog.dismiss();
                        Map<String, String> result = new HashMap<>();
                        result.put("plat", "weixin");
                        // Code 420 with the chosen platform is reported as soon as the share
                        // method returns; no result from WeChat is awaited.
                        sGameNBResult.onResult(420, result);
                    }
                });
            } else if (plat.equals("pyq")) {
                LinearLayout layout = (LinearLayout) view.findViewById(NBResFinder.getId(sContext, "id", "layout_pyq"));
                layout.setVisibility(View.VISIBLE);
                layout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Works like the weixin branch but with flag 1, which picks the pyq id and
                        // the Moments scene.
                        shareWeixinOrPyq(iSDKType, 1, path, imgUrl, targetUrl, title, summary);
                        dialog.dismiss();
                        Map<String, String> result = new HashMap<>();
                        result.put("plat", "pyq");
                        sGameNBResult.onResult(420, result);
                    }
                });
            } else if (plat.equals("qq")) {
                LinearLayout layout = (LinearLayout) view.findViewById(NBResFinder.getId(sContext, "id", "layout_qq"));
                layout.setVisibility(View.VISIBLE);
                layout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passing false hides the QQ Zone item in QQ's share screen; the qzone
                        // branch passes true instead.
                        shareQQ(iSDKType, path, imgUrl, title, summary, targetUrl, false);
                        dialog.dismiss();
                        Map<String, String> result = new HashMap<>();
                        result.put("plat", "qq");
                        sGameNBResult.onResult(420, result);
                    }
                });
            } else if (plat.equals("qzone")) {
                LinearLayout layout = (LinearLayout) view.findViewById(NBResFinder.getId(sContext, "id", "layout_qzone"));
                layout.setVisibility(View.VISIBLE);
                layout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareQQ(iSDKType, path, imgUrl, title, summary, targetUrl, true);
                        dialog.dismiss();
                        Map<String, String> result = new HashMap<>();
                        result.put("plat", "qzone");
                        sGameNBResult.onResult(420, result);
                    }
                });
            } else if (plat.equals("weibo")) {
                LinearLayout layout = (LinearLayout) view.findViewById(NBResFinder.getId(sContext, "id", "layout_weibo"));
                layout.setVisibility(View.VISIBLE);
                layout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes and 420 is reported once shareWeibo returns, including
                        // when it only showed the not-installed toast.
                        shareWeibo(iSDKType, path, imgUrl, title, summary, targetUrl);
                        dialog.dismiss();
                        Map<String, String> result = new HashMap<>();
                        result.put("plat", "weibo");
                        sGameNBResult.onResult(420, result);
                    }
                });
            }
        }

        // Cancel closes the sheet and reports 421 with NBResult.DEFAULT_RESULT instead of a
        // platform map.
        view.findViewById(NBResFinder.getId(sContext, "id", "btn_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sGameNBResult.onResult(421, NBResult.DEFAULT_RESULT);
            }
        });

        dialog.setContentView(view);
        dialog.show();

        // Window attributes are changed after show(); zero decor padding, full width and bottom
        // gravity turn the dialog into a sheet along the bottom edge.
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }


    /**
     * 分享平台为微信/朋友圈
     * @param iSDKType SDK分享的类型(0:图片分享 1:链接分享)
     * @param flag  分享平台(0：微信；1：朋友圈)
     * @param imgUrl 分享到朋友圈/微信的图片
     * @param path  分享本地图片路径
     * @param targetUrl  分享到微信/朋友圈的Url
     * @param imgTitle   分享标题
     * @param summary    分享内容
     */
    protected void shareWeixinOrPyq(int iSDKType, int flag, String path, final String imgUrl, String targetUrl, String imgTitle, String summary) {
        // The api object is always created with the weixin id, while the id passed to registerApp
        // depends on flag: weixin for 0, pyq for any other value.
        IWXAPI api = WXAPIFactory.createWXAPI(sContext, sShareConfigs.get("weixin"), false);
        api.registerApp(sShareConfigs.get(flag == 0 ? "weixin" : "pyq"));

        WXMediaMessage msg;
        // Type 1 sends a webpage card; any other value is handled as an image share from the local
        // path.
        if (iSDKType == 1) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = targetUrl;
            msg = new WXMediaMessage(webpage);
            msg.title = imgTitle;
            // For Moments (any non-zero flag) the summary replaces the title, so the title
            // argument goes unused there.
            if (0 != flag)
                msg.title = summary;
            msg.description = summary;

            // Repeats the lazy load from share() for direct calls; if the bitmap is still null,
            // the card is sent without a thumbnail.
            if(path.equals("") && getBitmap() == null)
                shareInit(imgUrl);
            if(getBitmap() != null)
            {
                Bitmap thumb = Bitmap.createScaledBitmap(getBitmap(), 60, 60, true);
                msg.setThumbImage(thumb);
            }
        } else {
            // A missing or unreadable file decodes to null, and the method returns without sending
            // a request.
            Bitmap localBitmap = BitmapFactory.decodeFile(path);
            if (null == localBitmap) {
                return;
            }
            WXImageObject imgObj = new WXImageObject(localBitmap);
            msg  = new WXMediaMessage(null);
            msg.mediaObject = imgObj;

            Bitmap thumb = Bitmap.createScaledBitmap(localBitmap, 60, 60, true);
            // The full-size bitmap is recycled only after both the WXImageObject and the 60 by 60
            // thumbnail have been built from it.
            localBitmap.recycle();
            msg.thumbData = NBUtils.bmpToByteArray(thumb,true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction string, so requests get
        // distinct ids unless two are sent in the same millisecond.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Flag 0 targets the chat scene; any other flag posts to the Moments timeline.
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }


    /**
     * 调用分享微博
     *
     * @param iSDKType
     *            分享类型 0、图片分享 1、链接分享
     * @param path
     *            分享本地图片路径
     * @param imgUrl
     *            分享图片路径
     * @param imgTitle
     *            分享标题
     * @param summary
     *            分享内容
     * @param targetUrl
     *            分享目标Url
     */
    protected void shareWeibo(int iSDKType, String path, final String imgUrl, String imgTitle, String summary, String targetUrl) {
        // 检测是否安装微博
        if ( !WbSdk.isWbInstall(sContext)) {
            // Without the Weibo client a long toast is shown and no share is attempted.
            Toast.makeText(sContext, "分享失败，没有安装微博客户端" , Toast.LENGTH_LONG).show();
            return;
        }

        // Sets up the Weibo SDK with the configured weibo id, the default OAuth redirect page and
        // the scope list below, before a share handler is created.
        WbSdk.install(sContext,new AuthInfo(sContext, sShareConfigs.get("weibo"),
                "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,"
                        + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                        + "follow_app_official_microblog,"
                        + "invitation_write"));

        WbShareHandler shareHandler = new WbShareHandler(sContext);
        shareHandler.registerApp();
        // 创建微博分享消息
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage(); // 初始化微博的分享消息

        //设置图片分享
        ImageObject imageObject = new ImageObject(); // 初始化一个 ImageObject 图片对象
        // The local file is decoded in both modes even though only image shares attach it; an
        // empty or unreadable path gives a null bitmap.
        Bitmap originalBitmap = BitmapFactory.decodeFile(path); // 设置 Bitmap 类型的图片到图片对象里
        imageObject.setImageObject(originalBitmap);

        //设置文本内容分享
        TextObject textObject = new TextObject(); // 初始化一个 TextObject 文本对象
        textObject.text = summary; // 文本对象的内容为分享内容

        //设置链接分享
        WebpageObject webpageObject = new WebpageObject();      // 初始化一个 WebpageObject 网页对象
        webpageObject.identify = Utility.generateGUID();        // 设置全局标识，用来表示该网页消息的唯一性
        webpageObject.title = imgTitle;                // 设置网页对象的标题
        webpageObject.description = summary;    // 设置网页对象的描述
        webpageObject.actionUrl = targetUrl;              // 设置网页对象点击该消息后跳转的链接地址
        // The cover is the bitmap cached by shareInit and is null when none was loaded.
        webpageObject.setThumbImage(getBitmap());// 设置网页对象的封面图片

        // Type 0 sends the image with the text; any other type sends only the webpage object, so
        // the image and text objects built above are not used.
        if(iSDKType==0) // 判断分享消息类型
        {
            weiboMessage.imageObject = imageObject;
            weiboMessage.textObject = textObject;
        }
        else
        {
            weiboMessage.mediaObject = webpageObject; // 链接分享使用网页对象
        }

        shareHandler.shareMessage(weiboMessage, false);
    }

    /**
     * 分享到QQ
     *
     * @param isQzoneShare 分享到QQ空间则设置为true
     * @param imgUrl   分享图片/链接
     * @param path     分享本地图片路径
     * @param imgTitle 分享标题
     * @param summary  分享内容
     * @param targetUrl 分享目标Url
     * @param iSDKType 分享的类型(0:图片分享 1:链接分享)
     */
    protected void shareQQ(int iSDKType, String path , String imgUrl ,String imgTitle, String summary,String targetUrl,boolean isQzoneShare) {
        // A new Tencent instance is created on every call with the qq id, for QQ Zone shares as
        // well, and it replaces the previous one.
        mTencent = Tencent.createInstance(sShareConfigs.get("qq"), sContext);

        final Bundle params = new Bundle();
        // Image mode sets only the type and the local file path, so title, summary and URLs are
        // ignored.
        if(iSDKType==0)
        {
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, path);
        }
        else{
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imgUrl);
            // A blank title or summary is sent as a single space instead of an empty string.
            params.putString(QQShare.SHARE_TO_QQ_TITLE, imgTitle.equals("")?" ": imgTitle);
            params.putString(QQShare.SHARE_TO_QQ_SUMMARY, summary.equals("")?" ": summary);
            // The target URL and the default type are added only when their strings are non-empty;
            // with an empty imgUrl no type key is set in link mode.
            if(!targetUrl.equals(""))
                params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, targetUrl);
            if(!imgUrl.equals(""))
                params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        }

        // This extra flag decides QQ Zone handling: auto-open for the qzone button, a hidden Zone
        // item for plain QQ.
        if(isQzoneShare)
            params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_AUTO_OPEN);
        else
            params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE);

        shareGO(params);
    }

    /**
     * Posts the QQ share to the stored Activity's UI thread and skips it when no Tencent instance
     * exists.
     */
    private void shareGO(final Bundle params) {
        sContext.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (null != mTencent) {
                            mTencent.shareToQQ(sContext, params, new IUiListener() {
                                @Override
                                public void onComplete(Object o) {

                                }

                                @Override
                                public void onError(UiError uiError) {

                                }

                                @Override
                                public void onCancel() {

                                }

                                @Override
                                public void onWarning(int i) {

                                }
                            });
                        }
                    }
                });
    }

}

/*
 * Offers two actions: back to the login view, and a customer-service button whose route is fixed
 * by the app key and URL read from NB in the constructor. onCreate hides the button when both
 * values are empty. A click goes to PassportQiYu if the key is set and otherwise opens the URL in
 * a browser.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBUtils;

/*
* 重置密码A验证，用户未绑定手机或邮箱先做验证
* Screen shown when the account has no bound mobile or email; its only way forward is customer
* service.
* */
public class PassportRetrievePwdA extends Dialog {
    private static final String TAG = "PassportRetrievePwdA";

    /**
     * Static and shared by all instances, each construction replaces it; the constructor's cast
     * requires an Activity.
     */
    private static Activity sContext = null;
    private Button kefuBt;
    /**
     * Copied from NB once at construction and not re-read afterwards.
     */
    private String mKefuAppkey= "";
    private String mKefuUrl= "";

    public PassportRetrievePwdA(Context context) {
        super(context);
        sContext = (Activity) context;
        mKefuAppkey = NB.getInstance().getKefuAppkey();
        mKefuUrl = NB.getInstance().getKefuUrl();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent); //自定义对话框背景
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去除标题
        setCancelable(false);
        setContentView(NBResFinder.getId(sContext, "layout", "passport_retrieve_pwd_a"));


        View retrievePwdBackView = findViewById(NBResFinder.getId(sContext, "id", "retrievePwdRelativeL"));
        retrievePwdBackView.setOnClickListener(retrievePwdBackClick());

        kefuBt = (Button) findViewById(NBResFinder.getId(sContext, "id", "kefuBtn"));
        kefuBt.setOnClickListener(kefuBtnClick());

        // Hidden only when both are empty; INVISIBLE keeps the layout space but the button takes
        // no taps.
        if (mKefuAppkey.equals("")&&mKefuUrl.equals("")){
            kefuBt.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * 物理按键处理
     *
     * @param keyCode 按键值
     * @param event   事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key leads to the login view, not to the previous recovery step; the dialog is
        // not cancelable, so the base handling does not close it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Passport.getInstance().showLoginView();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 重置密码界面返回按钮 监听事件
     */
    private View.OnClickListener retrievePwdBackClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the back key, this returns to the login view rather than to the account
                // check.
                Passport.getInstance().showLoginView();
            }
        };
    }
    /*
     * 客服 接入七鱼监听事件
     * */
    private View.OnClickListener kefuBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A set app key takes priority over a configured URL; the URL branch runs only
                // with an empty key.
                if(!mKefuAppkey.equals("")){

                    try {
                        PassportQiYu.getInstance().QiYuOnClick();

                    } catch (Exception e) {
                    }

                }else {
                    try {
                        String urlNow;
                        // The URL passes through NB.getUrl with an empty second argument; any
                        // exception while opening it is swallowed.
                        urlNow = NB.getInstance().getUrl(mKefuUrl, "");

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(urlNow);
                        intent.setData(content_url);
                        sContext.startActivity(intent);
                        NBUtils.log(TAG,"PassportRetrieveAccount kefuUrl :"+urlNow);
                    } catch (Exception e) {
                    }
                }
            }
        };
    }
}

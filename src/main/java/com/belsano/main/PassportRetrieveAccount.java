/*
 * Account-retrieval dialog whose only actions are returning to the login view and reaching
 * customer service. The constructor reads the service app key and URL from NB once. onCreate makes
 * the service button invisible when both values are empty; otherwise a click goes to PassportQiYu
 * when the app key is set and opens the URL in a browser when it is not. The static sContext is
 * the Activity used for resource lookups and the browser intent.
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

public class PassportRetrieveAccount extends Dialog {
    private static final String TAG = "PassportRetrieveAccount";

    /**
     * Static and shared by all instances, each construction replaces it; the constructor's cast
     * requires an Activity.
     */
    private static Activity sContext = null;
    private Button kefuBt;
    /**
     * Copied from NB at construction, so a dialog keeps the values it was built with even if NB
     * returns different ones later.
     */
    private String mKefuAppkey= "";
    private String mKefuUrl= "";

    public PassportRetrieveAccount(Context context) {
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
        setContentView(NBResFinder.getId(sContext, "layout", "passport_retrieve_account"));

        View retrieveAccountBackView = findViewById(NBResFinder.getId(sContext, "id", "retrieveAccountRelativeL"));
        retrieveAccountBackView.setOnClickListener(retrieveAccountBackClick());

        kefuBt = (Button) findViewById(NBResFinder.getId(sContext, "id", "kefuBtn"));
        kefuBt.setOnClickListener(kefuBtnClick());

        // Hidden only when both are empty; INVISIBLE keeps the button's space in the layout but it
        // receives no taps.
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
        // The back key leads to the login view; the dialog is not cancelable, so the base handling
        // does not close it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Passport.getInstance().showLoginView();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 找回账号界面返回按钮 监听事件
     */
    private View.OnClickListener retrieveAccountBackClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                // The app key takes priority whenever it is set, even if a URL is also configured;
                // the URL branch runs only with an empty key.
                if(!mKefuAppkey.equals("")){

                    try {
                        PassportQiYu.getInstance().QiYuOnClick();

                    } catch (Exception e) {
                    }

                }else {
                    try {
                        String urlNow;
                        // The stored URL passes through NB.getUrl with an empty second argument
                        // before it is parsed; any exception, such as no app able to open it, is
                        // swallowed.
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

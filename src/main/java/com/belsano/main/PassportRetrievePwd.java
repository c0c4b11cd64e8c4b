/*
 * Password-recovery entry dialog: the user types an account, and confirmAccountClick asks the
 * server which contacts are bound to it before routing to the next screen through Passport. The
 * typed text is posted as condition to IS_BIND. A reply with code 200 and neither mobile nor email
 * leads to the A screen, while any bound contact leads to the B screen with a code saying which
 * ones are bound; other replies show a toast. The back key and back view return to the login view,
 * and the clear button empties the input.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportRetrievePwd extends Dialog {
    private static final String TAG = "PassportRetrievePwd";

    /**
     * Static and shared by all instances, each construction replaces it; the constructor's cast
     * requires an Activity.
     */
    private static Activity sContext = null;
    private EditText confirmAccount;
    /**
     * Holds the last account text sent, overwritten on each confirm click.
     */
    private String mAccount = "";

    public PassportRetrievePwd(Context context) {
        super(context);
        sContext = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent); //自定义对话框背景
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去除标题
        setCancelable(false);
        setContentView(NBResFinder.getId(sContext, "layout", "passport_retrieve_pwd"));

        View retrievePwdBackView = findViewById(NBResFinder.getId(sContext, "id", "retrievePwdRelativeL"));
        retrievePwdBackView.setOnClickListener(retrievePwdBackClick());

        View confirmAccountBtn = findViewById(NBResFinder.getId(sContext, "id", "confirmAccountBtn"));
        confirmAccountBtn.setOnClickListener(confirmAccountClick());

        View accountCleanBtn = findViewById(NBResFinder.getId(sContext, "id", "cleanAccountImageB"));
        accountCleanBtn.setOnClickListener(cleanAccountClick());

        // Assigned after the listeners are attached; cleanAccountClick reads it only on a tap, by
        // which point it is set.
        confirmAccount = (EditText) findViewById(NBResFinder.getId(sContext, "id", "confirmAccountEditT"));
    }

    /**
     * 物理按键处理
     *
     * @param keyCode 按键值
     * @param event   事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Passport.getInstance().showLoginView();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 找回密码界面返回按钮 监听事件
     */
    private View.OnClickListener retrievePwdBackClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.getInstance().showLoginView();
            }
        };
    }

    /**
     * 清空输入的账号，点击事件
     */
    private View.OnClickListener cleanAccountClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAccount.setText("");
            }
        };
    }

    /**
     * 确认账号检测事件
     */
    private View.OnClickListener confirmAccountClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sent untrimmed, an empty string included. No loading indicator is shown here, so
                // each repeated tap sends another query.
                mAccount = confirmAccount.getText().toString();
                Map<String, String> params = new HashMap<>();

                NBUtils.log(TAG, "mAccount ：" + mAccount);
                params.put("condition", mAccount);

                NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.IS_BIND, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        NBUtils.log(TAG, "confirmAccountClick查询成功");
                        JSONObject jsonData = result.optJSONObject("data");
                        // A success without data is treated as a failure, so the code check below
                        // runs only when data is present.
                        if (jsonData == null) {
                            onFailed(result);
                            return;
                        }

                        // code and msg come from the top-level result, not from data; a non-200
                        // code only shows msg and leaves this dialog open.
                        int code = result.optInt("code");
                        String msg = result.optString("msg");
                        String mMobile = "";
                        String mEmail = "";
                        if (code != 200) {
                            NBUtils.log(TAG, "检测账号是否绑定code:" + code);
                            Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
                        } else {
                            // optString gives an empty string for a missing field, so an absent
                            // mobile or email counts as unbound.
                            mMobile = jsonData.optString("mobile");
                            mEmail = jsonData.optString("email");

                            NBUtils.log(TAG, "修改密码-->账号查询成功  mobile：  " + mMobile + "/email:  " + mEmail);
                            if (mMobile.equals("") && mEmail.equals("")) {
                                NBUtils.log(TAG, "账号查询成功1  mobile：  " + mMobile + "/email:  " + mEmail);
                                //未绑定 跳转到重置密码A界面
                                Passport.getInstance().showRetrievePwdAView();

                            } else {
                                NBUtils.log(TAG, "账号查询成功2  mobile：  " + mMobile + "/email:  " + mEmail);
                                int mCode;
                                // Both-empty was handled above, so these three cases cover the
                                // rest: both present gives 2, empty mobile (email only) gives 1,
                                // empty email (mobile only) gives 0. For example, mobile set and
                                // email missing gives 0.
                                if (!mMobile.equals("") && !mEmail.equals("")) {
                                    mCode = 2;
                                } else if (mMobile.equals("")) {
                                    mCode = 1;
                                } else {
                                    mCode = 0;
                                }
                                NBUtils.log(TAG, "账号查询成功2  mobile：  " + mMobile + "/email:  " + mEmail + "/mCode:  " + mCode);
                                Passport.getInstance().showRetrievePwdBView(mCode, mMobile, mEmail);//若是绑定跳转到重置密码B界面
                            }
                        }
                    }

                    //找回密码 请求数据失败
                    @Override
                    public void onFailed(JSONObject result) {

                        NBUtils.log(TAG, "confirmAccountClick查询失败");
                        String msg = result.optString("msg");
                        int errCode = result.optInt("code");

                        // Code 999 swaps in a fixed retry message; other codes show the server
                        // msg, which is empty when missing. This toast keeps the default position.
                        if (errCode == 999) {
                            msg = "账号查询失败，请重试" + "(999)";
                        }

                        Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();

                    }
                });
            }
        };
    }

}

/*
 * Registration dialog of the passport flow: it inflates the passport_reg layout by resource name
 * through NBResFinder, wires its controls in onCreate, and hands each outcome back to the Passport
 * singleton. Two paths create an account. The quick-register button posts only the common request
 * parameters to QUICK_REGISTER_URI, while the register button posts the typed username and both
 * password fields to REGISTER_URI. Both paths show the NBLoading indicator and hide it in either
 * NBHTTPResult callback; on a response carrying a data object they store the returned credentials
 * with Passport.addUser and then call Passport.loginSuccess. The back key and back button return
 * to the login view, the two agreement links open web pages built from ConstNB values, and the
 * static sContext supplies the Activity for every lookup, toast and intent.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK注册界面
 */
public class PassportReg extends Dialog {
    private static final String TAG = "Passport";

    /**
     * Static, so every PassportReg instance shares it and the last one constructed replaces it;
     * the listeners below read it at click time, not when they were created.
     */
    private static Activity sContext = null;

    /**
     * The context must be an Activity, because sContext is used for startActivity and keyboard
     * hiding; any other Context fails the cast with a ClassCastException.
     */
    public PassportReg(Context context) {
        super(context);
        sContext = (Activity) context;
    }

    /**
     * Assigned in onCreate; the click handlers that read these fields can only run once the dialog
     * has been created, by which point they are set.
     */
    private EditText mUsername;
    private EditText mPassword1;
    private EditText mPassword2;
    private TextView privacyAgreementTv;//受理申请条款（隐私协议）
    private TextView registrationAgreementTv;//《注册协议》
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBUtils.log(TAG, "PassportReg.onCreate");
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent); //自定义对话框背景
        // requestWindowFeature has to run before setContentView below, since Android rejects
        // feature requests made after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去除标题
        // Not cancelable, so the back key and outside touches never dismiss the dialog by
        // themselves. Only showLoginView, or a registration that succeeds through
        // Passport.loginSuccess, closes it.
        setCancelable(false);
        // Layout and view ids are resolved by name at run time, so the passport_reg layout must
        // contain each id looked up below for the listener setup to find its view.
        setContentView(NBResFinder.getId(sContext, "layout", "passport_reg"));

        View backBtn = findViewById(NBResFinder.getId(sContext, "id", "backBtn"));
        backBtn.setOnClickListener(backBtnClick());

        View regBtn = findViewById(NBResFinder.getId(sContext, "id", "regBtn"));
        regBtn.setOnClickListener(regBtnClick());

        // 密码可见切换按钮
        View pwd1Tog = findViewById(NBResFinder.getId(sContext, "id", "pwdToggleBtn1"));
        pwd1Tog.setOnClickListener(pwdToggleOneBtnClick());

        // 密码可见切换按钮
        View pwd2Tog = findViewById(NBResFinder.getId(sContext, "id", "pwdToggleBtn2"));
        pwd2Tog.setOnClickListener(pwdToggleTwoBtnClick());

        // Two checks hide this button independently: guest login mode alone is enough, and so is a
        // non-empty stored guest uid alone.
        Button qregBtn = (Button) findViewById(NBResFinder.getId(sContext, "id", "qregBtn"));
        //游客登录模式下不显示快速注册按钮
        if (NB.getInstance().isLoginModeGuest()) {
            qregBtn.setVisibility(View.GONE);
        }

        // 如果有游客账号不显示快速注册按钮
        if (!Passport.getInstance().getGuestUid().equals("")) {
            qregBtn.setVisibility(View.GONE);
        }
        // Attached even when the button was hidden above; GONE also removes it from the layout, so
        // it takes no space and receives no taps.
        qregBtn.setOnClickListener(qregBtnClick());

        mUsername = (EditText) findViewById(NBResFinder.getId(sContext, "id", "username"));
        mPassword1 = (EditText) findViewById(NBResFinder.getId(sContext, "id", "password1"));
        mPassword2 = (EditText) findViewById(NBResFinder.getId(sContext, "id", "password2"));

        privacyAgreementTv = (TextView) findViewById(NBResFinder.getId(sContext, "id", "privacy_agreement_tv"));
        registrationAgreementTv = (TextView) findViewById(NBResFinder.getId(sContext, "id", "registration_agreement_tv"));
        privacyAgreementTv.setOnClickListener(privacyAgreementTvClick());
        registrationAgreementTv.setOnClickListener(registrationAgreementTvClick());
    }

    /**
     * 物理按键处理
     *
     * @param keyCode 按键值
     * @param event   事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the login view, and the event is then still passed to the base
        // Dialog; because setCancelable(false) was set, that base handling does not cancel this
        // dialog. Other keys go straight to the base handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Passport.getInstance().showLoginView();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 返回登录按钮动作
     */
    private View.OnClickListener backBtnClick() {
        // Same target as the back key in onKeyDown, so both ways out of this screen lead to the
        // login view.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.getInstance().showLoginView();
            }
        };
    }

    /**
     * 受理申请条款（隐私协议) 点击事件
     */
    private View.OnClickListener privacyAgreementTvClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The address is a plain concatenation of API host, policy path and game id
                    // with no separator added, so the constants must already carry any slashes or
                    // query marks. Any exception, such as no app able to view the URL, is
                    // swallowed and the tap does nothing.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(ConstNB.API_HOST+ConstNB.PRIVACY_POLICY_URL + ConstNB.GAME_ID);
                    intent.setData(content_url);
                    sContext.startActivity(intent);
                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * 密码1显示/隐藏点击事件
     */
    private View.OnClickListener pwdToggleOneBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up pwdToggleBtn1 again, the same view this listener is attached to, so its
                // icon follows the field: btn_hide while the text is visible, btn_show while it is
                // masked.
                ImageButton btn = (ImageButton) findViewById(NBResFinder.getId(sContext, "id", "pwdToggleBtn1"));
                // Only the exact masked text-password type counts as masked. Any other input type,
                // including one set from the layout, is treated as visible and switches back to the
                // masked type with the show icon.
                if (mPassword1.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    mPassword1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    btn.setImageDrawable(ContextCompat.getDrawable(sContext, NBResFinder.getId(sContext, "drawable", "btn_hide")));
                } else {
                    mPassword1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    btn.setImageDrawable(ContextCompat.getDrawable(sContext, NBResFinder.getId(sContext, "drawable", "btn_show")));
                }
            }
        };
    }

    /**
     * 密码2显示/隐藏点击事件
     */
    private View.OnClickListener pwdToggleTwoBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the first toggle, applied only to mPassword2 and pwdToggleBtn2, so
                // each field is shown or hidden on its own.
                ImageButton btn2 = (ImageButton) findViewById(NBResFinder.getId(sContext, "id", "pwdToggleBtn2"));
                if (mPassword2.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    mPassword2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    btn2.setImageDrawable(ContextCompat.getDrawable(sContext, NBResFinder.getId(sContext, "drawable", "btn_hide")));
                } else {
                    mPassword2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    btn2.setImageDrawable(ContextCompat.getDrawable(sContext, NBResFinder.getId(sContext, "drawable", "btn_show")));
                }
            }
        };
    }

    /**
     * 快速注册点击事件
     */
    private View.OnClickListener qregBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indicator goes up before the request, and each callback hides it first, so
                // it stays visible until either callback runs.
                NBLoading.getInstance().setLabel("快速注册中...").show();

                // Left empty, so quick registration sends only what getCommonReqParams adds; the
                // account name and password come back in the response instead.
                Map<String, String> params = new HashMap<String, String>();
                NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.QUICK_REGISTER_URI, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        NBLoading.getInstance().hide();

                        JSONObject jsonData = result.optJSONObject("data");
                        // A response without a data object is routed to onFailed with the same
                        // result, so the toast shows the server's msg.
                        if (jsonData == null) {
                            onFailed(result);
                            return;
                        }

                        // optString yields an empty string for a missing key, so an incomplete
                        // data object still reaches addUser and loginSuccess, with blank values.
                        String username = jsonData.optString("username");
                        String password = jsonData.optString("password");
                        String uid = jsonData.optString("uid");
                        String token = jsonData.optString("token");
                        String mobilePhone=jsonData.optString("mobile_bind");

                        // The returned credentials are stored before loginSuccess runs, so they
                        // are already saved when Passport acts on the login.
                        Passport.getInstance().addUser(username, password, true);
                        NBUtils.log(TAG, "快速注册成功：" + uid);
                        Passport.getInstance().loginSuccess(uid, token, true,mobilePhone);
                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        NBLoading.getInstance().hide();

                        // A missing msg gives an empty string and a missing code gives 0. Code 999
                        // replaces the server text with a fixed message ending in (999); any other
                        // code shows msg as sent, e.g. code 1 with msg "x" shows "x".
                        String msg = result.optString("msg");
                        int errCode = result.optInt("code");

                        if (errCode == 999) {
                            msg = "快速注册失败，请稍候再试" + "(999)";
                        }

                        //自定义 Toast 的样式
                        Toast toast = Toast.makeText(sContext, msg, Toast.LENGTH_SHORT);
                        // Centered with zero offsets instead of the toast's default position.
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }
                });
            }
        };
    }

    /**
     * 注册点击事件
     */
    private View.OnClickListener regBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on every tap before anything is read from the fields.
                NBUtils.hiddenKeyboard(sContext);

                // Only the username is trimmed; both passwords are sent exactly as typed, so
                // leading or trailing spaces count as part of them. No local check happens here:
                // empty fields or two differing passwords are posted as they are.
                String username = mUsername.getText().toString().trim();
                String password = mPassword1.getText().toString();
                String password_repeat = mPassword2.getText().toString();

                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", password);
                params.put("password_repeat", password_repeat);

                // Shown only after the parameters are built; both callbacks hide it.
                NBLoading.getInstance().setLabel("注册中...").show();
                NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.REGISTER_URI, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        NBLoading.getInstance().hide();

                        JSONObject jsonData = result.optJSONObject("data");
                        // Same rule as quick registration: a response without a data object is
                        // handled as a failure, using its own msg and code.
                        if (jsonData == null) {
                            onFailed(result);
                            return;
                        }

                        String username = jsonData.optString("username");
                        String password = jsonData.optString("password");
                        String uid = jsonData.optString("uid");
                        String token = jsonData.optString("token");
                        // These inner username and password shadow the outer locals, so addUser
                        // stores the values the server returned, not the typed ones.
                        String mobile = jsonData.optString("mobile_bind");

                        Passport.getInstance().addUser(username, password, true);
                        Passport.getInstance().loginSuccess(uid, token, true ,mobile);
                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        NBLoading.getInstance().hide();

                        String msg = result.optString("msg");
                        int errCode = result.optInt("code");

                        // 888、889 不弹出提示
                        switch (errCode) {
                            // Any code other than 888 and 889, including 0 when code is missing,
                            // reaches the default branch and shows a centered toast; 999 swaps in
                            // the fixed text ending in (999) first.
                            case 888:
                                break;
                            case 889:
                                break;
                            default:
                                if (errCode == 999) {
                                    msg = "注册失败，请稍候再试" + "(999)";
                                }
                                //自定义 Toast 的样式 居中显示
                                Toast toast = Toast.makeText(sContext, msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                return;
                        }
                    }
                });
            }
        };
    }

    /**
     *  注册协议点击跳转事件（注册页面下面的）
     */
    private View.OnClickListener registrationAgreementTvClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same pattern as the privacy link, with REGISTER_POLICY_URL as the path; any
                    // exception is swallowed.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(ConstNB.API_HOST+ConstNB.REGISTER_POLICY_URL + ConstNB.GAME_ID);
                    intent.setData(content_url);
                    sContext.startActivity(intent);
                } catch (Exception e) {
                }
            }
        };
    }
}

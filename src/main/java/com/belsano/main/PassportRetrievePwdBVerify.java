/*
 * Runs the verification step of password recovery: the user types a phone number or mail address,
 * requests a code, then submits it. The get-code click posts to the phone or mail code endpoint
 * chosen by mCode and, on a 200 reply, sends a message to mHandler that disables the button for
 * the server-given delay while a countdown shows on it. The next click posts the typed code with
 * the address saved by the get-code click, and on a 200 reply passes the returned auth_code to
 * Passport.showEditPwdView. Failures and non-200 replies end in a toast, and back actions return
 * to Passport's login view.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Passport忘记密码2-副弹层
 *
 */
public class PassportRetrievePwdBVerify extends Dialog {
    private static final String TAG = "PassportRetrievePwdBVerify";
    private int mCode;
    private String mPhoneOrMail;
    /**
     * Static and shared by all instances; the latest constructor call decides which Activity every
     * lookup and toast uses.
     */
    private static Activity sContext;
    private EditText mAuthCode;
    private Button mGetCode;

    private EditText etPhoneOrMail;
    private Handler mHandler;
    /**
     * Set only by the get-code click and reused by the next click, so a code must be requested
     * first; text edited after the request is not what gets submitted.
     */
    private String mEnteredPhoneOrMail;
    /**
     * Holds the endpoint path last chosen by either click; it is appended to
     * PassportConst.SDK_HOST for the post.
     */
    private String mUrl;

    private TextView tvPhoneOrMail;
    private TextView tvPhoneOrMailLabel;

    public PassportRetrievePwdBVerify(Context context, int code, String phoneOrMail) {
        super(context);
        NBUtils.log(TAG, "PassportRetrievePwdBVerify  code：  " + code + "/phoneOrMail:  " + phoneOrMail);
        sContext = (Activity) context;
        mCode = code;
        mPhoneOrMail = phoneOrMail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);

        setContentView(NBResFinder.getId(sContext, "layout", "passport_retrieve_pwd_b_verify"));
        etPhoneOrMail = findViewById(NBResFinder.getId(sContext, "id", "etPhoneOrMail"));

        tvPhoneOrMail = findViewById(NBResFinder.getId(sContext, "id", "tvPhoneOrMail"));
        // Shows the value passed in, while both requests use what the user types into
        // etPhoneOrMail.
        tvPhoneOrMail.setText(mPhoneOrMail);

        tvPhoneOrMailLabel = findViewById(NBResFinder.getId(sContext, "id", "tvPhoneNumber"));
        // 0 labels the field as a phone number; every other code labels it as mail.
        if(mCode == 0){
            tvPhoneOrMailLabel.setText("手机号");
        }else{
            tvPhoneOrMailLabel.setText("邮箱");
        }

        mGetCode = findViewById(NBResFinder.getId(sContext, "id", "btGetCode"));
        mGetCode.setOnClickListener(btGetCodeClick());
        findViewById(NBResFinder.getId(sContext, "id", "nextBtn")).setOnClickListener(nextClick());
        findViewById(NBResFinder.getId(sContext, "id", "retrievePwdRelativeL")).setOnClickListener(backClick());
        mAuthCode = findViewById(NBResFinder.getId(sContext, "id", "etAuthCode"));
        // Created in onCreate, so it is bound to the looper of the thread running onCreate and the
        // button and countdown changes run there, whichever thread sends the message.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 200 is the reply code copied into msg.what by the get-code success path; other
                // values are ignored.
                if (msg.what == 200) {
                    Bundle data = msg.getData();
                    int delay = data.getInt("delay");
                    mGetCode.setClickable(false);
                    mGetCode.setEnabled(false);
                    mGetCode.setBackgroundResource(NBResFinder.getId(sContext, "drawable", "btn_getcode_shape2"));
                    // For a delay of 60 this counts 60000 ms, ticking every 1000 ms with the
                    // remaining whole seconds on the button, then re-enables it and restores the
                    // first background; a delay of 0, which optInt gives when the key is missing,
                    // finishes almost at once.
                    new CountDownTimer(delay * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            mGetCode.setText(millisUntilFinished / 1000 + "秒后可重新获取");
                        }

                        @Override
                        public void onFinish() {
                            mGetCode.setClickable(true);
                            mGetCode.setText("获取验证码");
                            mGetCode.setEnabled(true);
                            mGetCode.setBackgroundResource(NBResFinder.getId(sContext, "drawable", "btn_getcode_shape1"));
                        }
                    }.start();
                }
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Passport.getInstance().showLoginView();
        }
        return super.onKeyDown(keyCode, event);
    }

    private View.OnClickListener backClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Passport.getInstance().showLoginView();
            }
        };
    }

    private View.OnClickListener btGetCodeClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEnteredPhoneOrMail = etPhoneOrMail.getText().toString();
                Map<String, String> params = new HashMap<>();
                params.put("codetype", "findpass");
                // Code 0 sends the text as mobile to PHONE_CODE and code 1 sends it as email to
                // EMAIL_CODE.
                switch (mCode) {
                    case 0:
                        params.put("mobile", mEnteredPhoneOrMail);
                        mUrl = PassportConst.PHONE_CODE;
                        break;
                    case 1:
                        params.put("email", mEnteredPhoneOrMail);
                        mUrl = PassportConst.EMAIL_CODE;
                        break;
                }

                NBHTTP.getInstance().post(PassportConst.SDK_HOST + mUrl, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONObject jsonData = json.optJSONObject("data");
                        // A reply without a data object is handled as a failure, so its msg or the
                        // fixed 999 text is shown.
                        if (jsonData == null) {
                            onFailed(json);
                            return;
                        }
                        int code = json.optInt("code");
                        int delay = jsonData.optInt("delay");
                        String msg = json.optString("msg");
                        // A non-200 code shows the server's message and skips the countdown.
                        if (code != 200) {
                            Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Focus moves to the code field so the user can type the received code
                        // straight away.
                        mAuthCode.requestFocus();
                        Message message = new Message();
                        message.what = code;
                        Bundle bundle = new Bundle();
                        bundle.putInt("delay", delay);
                        message.setData(bundle);
                        mHandler.sendMessage(message);
                        Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailed(JSONObject json) {
                        String msg = json.optString("msg");
                        // Code 999 replaces the server message with a fixed retry text.
                        if (json.optInt("code") == 999) {
                            msg = "获取验证码失败，请重试(999)";
                        }
                        Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
                    }

                });
            }
        };
    }

    private View.OnClickListener nextClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String authCode = mAuthCode.getText().toString();
                Map<String, String> params = new HashMap<>();
                params.put("codetype", "findpass");
                // Address key and endpoint follow mCode as in the get-code click, but here every
                // code other than 0 takes the mail branch.
                if(mCode == 0){
                    params.put("mobile",mEnteredPhoneOrMail);
                    params.put("vcode", authCode);
                    mUrl = PassportConst.PHONE_CODE_VERIFY;
                }else{
                    params.put("email",mEnteredPhoneOrMail);
                    params.put("vcode", authCode);
                    mUrl = PassportConst.EMAIL_CODE_VERIFY;
                }

                NBHTTP.getInstance().post(PassportConst.SDK_HOST + mUrl, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONObject jsonData = json.optJSONObject("data");
                        if (jsonData == null) {
                            onFailed(json);
                            return;
                        }
                        int code = json.optInt("code");
                        String msg = json.optString("msg");
                        if (code != 200) {
                            NBUtils.log(TAG, "校验用户提交的验证码 code:" + code);
                            Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // optString gives an empty string if auth_code is absent; that value, with
                        // mCode and the saved address, is what the edit-password view receives.
                        String auth_code = jsonData.optString("auth_code");
                        Passport.getInstance().showEditPwdView(sContext, mCode, auth_code, mEnteredPhoneOrMail);
                    }

                    @Override
                    public void onFailed(JSONObject json) {
                        String msg = json.optString("msg");
                        // Same 999 handling as for code requests, so a failed check shows the same
                        // fixed text.
                        if (json.optInt("code") == 999) {
                            msg = "获取验证码失败，请重试(999)";
                        }
                        Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
    }
}

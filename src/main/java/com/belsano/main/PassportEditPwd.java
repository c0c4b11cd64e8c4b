/*
 * Runs the second step of a password reset: the caller supplies an auth code and a phone number or
 * email, and the user types a new password twice. mCode picks the channel: 0 sends the target as
 * "mobile" to the phone reset path, and 1 sends it as "email" to the email reset path. The two
 * entries are compared before any request. Each field has an eye button that switches it between
 * masked and visible input. On success Passport.editPwdSuccess gets empty strings, and the
 * server's message is shown.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportEditPwd extends Dialog {

    /**
     * An instance field here, unlike the static Activity in the other passport dialogs.
     */
    private Activity sContext;

    private EditText mPasswordNew;
    private EditText mPasswordRepeat;

    /**
     * Recomputed from mCode on every submit and appended to SDK_HOST.
     */
    private String mUrl;
    /**
     * Channel selector: 0 means mPhoneOrMail is a mobile number, 1 means it is an email address.
     */
    private int mCode;
    private String mAuthCode;
    private String mPhoneOrMail;

    /**
     * The most recently submitted new password.
     */
    private String password_new;
    private static final String TAG = "Passport";

    public PassportEditPwd( Context context,int code,String authCode,String phoneOrMail ) {
        super(context);
        this.sContext = (Activity) context;
        this.mAuthCode=authCode;
        this.mPhoneOrMail=phoneOrMail;
        this.mCode=code;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        NBUtils.log(TAG, "PassportEditPwd.onCreate");
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);

        setContentView(NBResFinder.getId(sContext, "layout","passport_editpwd"));
        // The whole header layout acts as the back control and returns to the login view.
        findViewById(NBResFinder.getId(sContext,"id", "retrievePwdRelativeL")).setOnClickListener(backBtnClick());
        findViewById(NBResFinder.getId(sContext,"id", "verifyEditPwdBtn")).setOnClickListener(editPwdBtnClick());
        mPasswordNew = (EditText) findViewById(NBResFinder.getId(sContext, "id","EditPwdText1"));
        mPasswordRepeat = (EditText) findViewById(NBResFinder.getId(sContext, "id","EditPwdText2"));

        findViewById(NBResFinder.getId(sContext,"id", "pwdToggleBtn1")).setOnClickListener(pwdToggleBtn1Click());
        findViewById(NBResFinder.getId(sContext,"id", "pwdToggleBtn2")).setOnClickListener(pwdToggleBtn2Click());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event ) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            Passport.getInstance().showLoginView();
        }
        return super.onKeyDown(keyCode, event);
    }

    private View.OnClickListener backBtnClick(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.getInstance().showLoginView();
            }
        };
    }

    private View.OnClickListener editPwdBtnClick(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBUtils.hiddenKeyboard(sContext);
                password_new = mPasswordNew.getText().toString();
                String password_repeat = mPasswordRepeat.getText().toString();
                // Entries must match exactly, with no trimming: "abc1" against "abc1 " shows the
                // mismatch toast and sends nothing.
                if (!password_new.equals(password_repeat)) {
                    Toast.makeText(sContext, "\u8f93\u5165\u5bc6\u7801\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165", Toast.LENGTH_SHORT).show();
                } else {
                    Map<String, String> params = new HashMap<String, String>();
                    // password_repeat is sent as password_new, which is valid because the two were
                    // just checked equal.
                    params.put("password",password_new);
                    params.put("password_repeat",password_new);
                    // The auth code from the constructor travels with every reset request.
                    params.put("auth_code",mAuthCode);
                    switch (mCode){
                        case 0:
                            params.put("mobile",mPhoneOrMail);
                            mUrl=PassportConst.EDIT_PWD_URI_PHONE;
                            break;
                        case 1:
                            params.put("email",mPhoneOrMail);
                            mUrl=PassportConst.EDIT_PWD_URI_EMAIL;
                            break;
                        default:
                            NBUtils.log(TAG, "\u4fee\u6539\u5bc6\u7801\uff1acode\u672a\u8bc6\u522b,code = " + mCode);
                            break;
                    }
                    // The overlay is hidden by whichever callback runs.
                    NBLoading.getInstance().setLabel("\u4fee\u6539\u4e2d...").show();

                    NBHTTP.getInstance().post(
                            PassportConst.SDK_HOST + mUrl,
                            NBHTTP.getCommonReqParams(params),
                            new NBHTTPResult() {

                                public void onSuccess(JSONObject result) {
                                    NBLoading.getInstance().hide();
                                    // Empty strings are passed because this flow has no username
                                    // or known password to store, unlike the change-password
                                    // dialog.
                                    Passport.getInstance().editPwdSuccess("","");
                                    Toast.makeText(sContext,result.optString("msg"),Toast.LENGTH_SHORT).show();
                                }

                                public void onFailed(JSONObject result) {
                                    NBLoading.getInstance().hide();

                                    String msg = result.optString("msg");
                                    // A missing "code" reads as 0, so only an explicit 999
                                    // replaces the server message.
                                    int code = result.optInt("code");
                                    if (code == 999) {
                                        msg = "\u5bc6\u7801\u4fee\u6539\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5(999)";
                                    }
                                    Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                    );


                }
            }
        };
    }

    /**
     *显示 / 隐藏 密码(眼睛图标)
     */

    private View.OnClickListener pwdToggleBtn1Click() {

        // The field counts as masked only when its input type equals exactly text plus password. A
        // tap from that state makes it visible and sets the btn_hide icon; any other type value is
        // switched to masked and gets the btn_show icon.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is looked up again on every tap rather than kept in a field.
                ImageButton btn = (ImageButton) findViewById(NBResFinder.getId(sContext, "id", "pwdToggleBtn1"));
                if ( mPasswordNew.getInputType() ==  (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) ) {//隐藏密码

                    mPasswordNew.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    btn.setImageDrawable( ContextCompat.getDrawable(sContext, NBResFinder.getId(sContext, "drawable", "btn_hide")) );
                } else {                                //显示密码

                    mPasswordNew.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    btn.setImageDrawable( ContextCompat.getDrawable(sContext, NBResFinder.getId(sContext, "drawable", "btn_show")) );
                }
            }
        };
    }
    /**
     * Same toggle as the first field, applied to the repeat field and its own eye button.
     */
    private View.OnClickListener pwdToggleBtn2Click() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton btn = (ImageButton) findViewById(NBResFinder.getId(sContext, "id", "pwdToggleBtn2"));
                // The same exact input-type comparison decides which way the repeat field flips.
                if ( mPasswordRepeat.getInputType() ==  (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) ) {//隐藏密码
                    mPasswordRepeat.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    btn.setImageDrawable(ContextCompat.getDrawable(sContext, NBResFinder.getId(sContext, "drawable", "btn_hide")));
                } else {                                //显示密码
                    mPasswordRepeat.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    btn.setImageDrawable(ContextCompat.getDrawable(sContext, NBResFinder.getId(sContext, "drawable", "btn_show")));
                }
            }
        };
    }
}

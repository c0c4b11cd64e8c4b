/*
 * Lets a user change their password by entering their username, the old password and the new
 * password twice. All four fields are posted to the edit-password endpoint, and no matching or
 * emptiness check is made on the device. On success the new password is saved through
 * Passport.addUser and Passport.editPwdSuccess. On failure only a toast appears and the dialog
 * stays open. Both the back key and the back image return to the login view.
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
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportChangePwd extends Dialog{

    /**
     * Static, so every instance shares the Activity set by the most recent constructor.
     */
    private static Activity sContext;


    private EditText mUsername;
    private EditText mPasswordOld;
    private EditText mPassword;
    private EditText mPasswordRepeat;

    /**
     * Starts as the constructor's username; each submit overwrites all four strings with the field
     * contents.
     */
    private String username = "";
    private String password_old = "";
    private String password = "";
    private String password_repeat = "";

    private static final String TAG = "Passport";



    /**
     * username must not be null, because onCreate calls equals on it; an empty string simply
     * leaves the field blank.
     */
    public PassportChangePwd( Context context,String username ) {
        super(context);
        this.sContext = (Activity) context;
        this.username=username;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        NBUtils.log(TAG, "PassportEditPwd.onCreate");
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView(NBResFinder.getId(sContext, "layout","passport_change_pwd"));
        findViewById(NBResFinder.getId(sContext,"id","backImageV")).setOnClickListener(backBtnClick());
        findViewById(NBResFinder.getId(sContext, "id","changePwdBtn")).setOnClickListener(changePwdBtnClick());
        mUsername = (EditText) findViewById(NBResFinder.getId(sContext, "id","username"));
        mPasswordOld = (EditText) findViewById(NBResFinder.getId(sContext, "id","password_old"));
        mPassword = (EditText) findViewById(NBResFinder.getId(sContext, "id","password"));
        mPasswordRepeat = (EditText) findViewById(NBResFinder.getId(sContext, "id","password_repeat"));


        // With a known username the field is prefilled and focus jumps to the old-password field.
        if (!this.username.equals("")){
            mUsername.setText(this.username);
            mPasswordOld.requestFocus();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event ) {
        // The login view is shown, and the key is still passed to the default handler, whose
        // result is returned.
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

    private View.OnClickListener changePwdBtnClick(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBUtils.hiddenKeyboard(sContext);
                // Only the username is trimmed; passwords are sent exactly as typed, including
                // spaces at either end.
                username = mUsername.getText().toString().trim();
                password_old = mPasswordOld.getText().toString();
                password = mPassword.getText().toString();
                password_repeat = mPasswordRepeat.getText().toString();
                Map<String, String> params = new HashMap<String, String>();
                params.put("username",username);
                params.put("password_old",password_old);
                params.put("password",password);
                params.put("password_repeat",password_repeat);

                // The loading overlay stays up until one of the callbacks hides it.
                NBLoading.getInstance().setLabel("\u4fee\u6539\u4e2d...").show();

                NBHTTP.getInstance().post(
                        PassportConst.SDK_HOST + PassportConst.EDIT_PWD_URI,
                        NBHTTP.getCommonReqParams(params),
                        new NBHTTPResult() {

                            public void onSuccess(JSONObject result) {
                                NBLoading.getInstance().hide();
                                Toast.makeText(sContext,result.optString("msg"),Toast.LENGTH_SHORT).show();
                                // The saved credentials are the trimmed username and the new
                                // password, so later auto-logins use the changed password.
                                Passport.getInstance().addUser(username,password,true);
                                Passport.getInstance().editPwdSuccess(username,password);
                            }

                            public void onFailed(JSONObject result) {
                                NBLoading.getInstance().hide();

                                String msg = result.optString("msg");
                                // optInt returns 0 when "code" is missing; only 999 swaps the
                                // server message for a fixed one.
                                int code = result.optInt("code");
                                if (code == 999) {
                                    msg = "\u5bc6\u7801\u4fee\u6539\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5(999)";
                                }
                                Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                );
            }
        };
    }
}

/*
 * Shows a non-cancelable dialog with the remembered username while it replays the stored username
 * and password against the login endpoint. The dialog then hands the outcome to Passport. show()
 * starts the POST and a 1.5-second timer together, and whichever of the two finishes second runs
 * checkLoginResult. The two paths meet through mLoginResult and mStartCheckLogin: the timer path
 * raises the flag when no response has arrived yet, and the HTTP callbacks only evaluate the
 * result once that flag is up. Tapping the switch-user control lowers the flag and cancels the
 * timer, so a late response or tick does nothing.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PassportAutoLogin extends Dialog {

    private static final String TAG = "Passport";

    /**
     * Static, so it is overwritten by each new instance's constructor; used for resource lookup,
     * runOnUiThread and the toast.
     */
    private static Activity sContext;

    private String mLastUsername;
    private String mLastPassword;

    private Timer mTimer;
    /**
     * True only once the timer path has found no response yet; it tells the HTTP callbacks to
     * evaluate the result themselves.
     */
    private Boolean mStartCheckLogin = false;
    /**
     * Holds the server reply from either callback; it stays null until the request answers.
     */
    private JSONObject mLoginResult;

    public PassportAutoLogin( Context context ,String lastUsername,
                              String lastPassword ) {
        super(context);
        // The cast means the context passed in must be an Activity, or construction throws
        // ClassCastException.
        this.sContext = (Activity) context;

        this.mLastUsername = lastUsername;
        this.mLastPassword = lastPassword;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);

        setContentView(NBResFinder.getId(sContext, "layout","passport_autologin"));

        TextView uView = (TextView) findViewById(NBResFinder.getId(sContext, "id","username"));
        uView.setText(this.mLastUsername);

        findViewById(NBResFinder.getId(sContext, "id","switchUsername")).setOnClickListener(switchUsername());

    }

    public void show() {

        NBUtils.log(TAG, "PassportAutoLogin.show");
        super.show();

        // A daemon timer, so its thread does not keep the process alive on its own.
        mTimer = new Timer(true);
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer thread, so the check, which touches views and shows
                // a toast, is posted to the UI thread.
                sContext.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        if (mTimer != null) mTimer.cancel();   // its one task has run; the thread ends
                        checkLoginResult();
                    }
                });
            }
        };
        // The result is never acted on before 1500 ms: a reply at 300 ms waits in mLoginResult
        // until the check at 1500 ms, while a reply at 4000 ms finds the flag already set and runs
        // the check itself.
        mTimer.schedule(tt, 1500);

        Map<String, String> params = new HashMap<String, String>();

        params.put("username", this.mLastUsername);
        params.put("password", this.mLastPassword);

        // Both callbacks store the reply the same way; success or failure is decided later from
        // its "code" field.
        NBHTTP.getInstance().post(
                PassportConst.SDK_HOST +  PassportConst.LOGIN_URI,
                NBHTTP.getCommonReqParams(params),
                new NBHTTPResult() {

                    public void onSuccess(JSONObject result) {
                        mLoginResult = result;
                        if (mStartCheckLogin)
                            checkLoginResult();

                    }

                    public void onFailed(JSONObject result) {
                        mLoginResult = result;
                        if (mStartCheckLogin)
                            checkLoginResult();
                    }
                }
        );

    }

    /**
     * Stops the pending auto-login, logs out of QiYu, and then moves the current account back into
     * the saved-user list before showing the login view.
     */
    private View.OnClickListener switchUsername() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStartCheckLogin = false;
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                PassportQiYu.getInstance().QiYuLogout();
                String lastUsername = Passport.getInstance().lastUser();
                // lastUser() is read before clearLastUser(), and the user is re-added with its
                // saved password, so the account stays selectable after the last-user entry is
                // cleared.
                Passport.getInstance().addUser(lastUsername,Passport.getInstance().getPwd(lastUsername),true);
                Passport.getInstance().clearLastUser();
                Passport.getInstance().clearToken(lastUsername);
                Passport.getInstance().showLoginView();
            }
        };
    }

    private void checkLoginResult() {
        if ( mLoginResult == null ) {
            // The request has not answered yet; check again once it does.
            mStartCheckLogin = true;
            return;
        }
        // A reply without "code" defaults to 999 and so takes the 999 branch below.
        final int code = mLoginResult.optInt("code", 999);
        String msg = mLoginResult.optString("msg");

        // On 200 the "data" object supplies uid, token and the bound mobile number passed to
        // loginSuccess.
        if ( code == 200 ) {
            JSONObject jsonData = mLoginResult.optJSONObject("data");

            String uid = jsonData.optString("uid");
            String token = jsonData.optString("token");
            String mobilePhone = jsonData.optString("mobile_bind");
            Passport.getInstance().loginSuccess( uid, token, false,mobilePhone );
        } else {
            // 999 forgets the last user and its token and replaces the message; 406 clears only
            // that user's saved password and token; any other code keeps stored data and shows the
            // server's message.
            if ( code == 999 ) {
                Passport.getInstance().clearLastUser();
                Passport.getInstance().clearToken(this.mLastUsername);
                msg = "\u81ea\u52a8\u767b\u5f55\u5931\u8d25(999)";
            } else if (code == 406) {
                Passport.getInstance().clearPwd( this.mLastUsername );
                Passport.getInstance().clearToken(this.mLastUsername);
            }
            // Every non-200 path ends with a centered toast and a return to the login view.
            Toast toast = Toast.makeText(this.sContext, msg, Toast.LENGTH_SHORT);
            toast.setGravity( Gravity.CENTER, 0, 0 );
            toast.show();
            Passport.getInstance().showLoginView();
        }
    }
}

/*
 * Logs a guest in from a non-cancellable dialog. With no stored guest username it registers a new
 * guest account; otherwise it logs in with the stored guest credentials. show() sends the HTTP
 * request and starts a 1.5 s timer. The response is handled only once both the timer has fired and
 * the response has arrived, whichever comes second, coordinated through mLoginResult and
 * mStartCheckLogin. Success passes uid, token and the g_ra times to Passport; failure shows a
 * message and the normal login view.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class PassportGuestLogin extends Dialog {

    /**
     * Static, so each new dialog overwrites the Activity that every instance uses for toasts and
     * resources.
     */
    private static Activity sContext;
    private static final String TAG = "PassportGuestLogin";
    private String mGuestUsername;
    /**
     * True once the timer fired before any response, so the HTTP callbacks process the result at
     * once; the switch button clears it so a late response is ignored.
     */
    private Boolean mStartCheckLogin = false;

    /**
     * Holds the response whether the request succeeded or failed; the check methods tell them
     * apart by "code".
     */
    private Timer mTimer;
    private JSONObject mLoginResult;


    public PassportGuestLogin(Context context) {
        super(context);
        sContext = (Activity) context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView, which it must precede, and
        // setCancelable(false) stops the back key from dismissing the dialog.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView(NBResFinder.getId(sContext, "layout", "passport_guest_login"));
        // An empty stored username selects the registration path both here and in show().
        mGuestUsername = Passport.getInstance().getGuestUserName();
        View switchUsername = findViewById(NBResFinder.getId(sContext, "id", "guestLoginSwitchUsername"));
        switchUsername.setOnClickListener(switchUsername());
    }

    @Override
    public void show() {
        super.show();
        // A daemon timer whose one task hands control to the UI thread after 1.5 s.
        mTimer = new Timer(true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mTimer != null) mTimer.cancel();   // its one task has run; the thread ends
                        if (mGuestUsername.equals("")) {
                            checkGuestRegResult();
                        } else {
                            checkGuestLoginResult();
                        }
                    }
                });
            }
        }, 1500);

        // The request is sent after the timer is scheduled; the result is handled by whichever of
        // the two comes last.
        if (mGuestUsername.equals("")) {
            guestReg();
        } else {
            guestLogin();
        }
    }


    /***
     * 游客登录
     */
    private void guestLogin() {
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("username", mGuestUsername);
        mParams.put("password", Passport.getInstance().getGuestUserPwd());

        NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.LOGIN_URI,
                NBHTTP.getCommonReqParams(mParams),
                new NBHTTPResult() {

                    @Override
                    public void onSuccess(JSONObject result) {
                        mLoginResult = result;
                        if (mStartCheckLogin) {
                            checkGuestLoginResult();
                        }
                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        mLoginResult = result;
                        if (mStartCheckLogin) {
                            checkGuestLoginResult();
                        }
                    }
                });

    }

    private void checkGuestLoginResult() {
        if (mLoginResult == null) {
            mStartCheckLogin = true;
            return;
        }
        // A missing code reads as 999 and is treated as a failure with a local message in place of
        // the server's.
        int errorCode = mLoginResult.optInt("code", 999);
        String errorMsg = mLoginResult.optString("msg");

        if (errorCode == 200) {
            JSONObject mLoginData = mLoginResult.optJSONObject("data");
            String uid = mLoginData.optString("uid");
            String token = mLoginData.optString("token");
            String mobilePhone = mLoginData.optString("mobile_bind");
            boolean isGuest = mLoginData.optString("is_g").equals("1");
            JSONArray g_ra = mLoginData.optJSONArray("g_ra");

            ArrayList<Long> guestTime = getGuestTime(g_ra);

            // The third argument is false here and true after registration; the g_ra times are
            // passed converted to milliseconds.
            Passport.getInstance().guestLoginSuccess(uid, token, false, mobilePhone, guestTime, isGuest);
            NBUtils.log(TAG, "游客登录成功：" + uid);
            return;
        } else if (errorCode == 999) {
            errorMsg = "游客自动登录失败(999)";
        }
        Toast.makeText(sContext, errorMsg, Toast.LENGTH_SHORT).show();
        Passport.getInstance().showLoginView();
    }

    /**
     * 游客注册
     */
    private void guestReg() {

        Map<String, String> mPostParams = new HashMap<>();
        mPostParams.put("is_g", "1");

        NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.GUEST_REG_URI,
                NBHTTP.getCommonReqParams(mPostParams),
                new NBHTTPResult() {

                    @Override
                    public void onSuccess(JSONObject result) {
                        mLoginResult = result;
                        if (mStartCheckLogin) {
                            checkGuestRegResult();
                        }
                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        mLoginResult = result;
                        if (mStartCheckLogin) {
                            checkGuestRegResult();
                        }
                    }
                });
    }

    private void checkGuestRegResult() {
        if (mLoginResult == null) {
            mStartCheckLogin = true;
            return;
        }
        int errorCode = mLoginResult.optInt("code", 999);
        String errorMsg = mLoginResult.optString("msg");

        if (errorCode == 200) {
            JSONObject mLoginData = mLoginResult.optJSONObject("data");
            String username = mLoginData.optString("username");
            String password = mLoginData.optString("password");
            String uid = mLoginData.optString("uid");
            String token = mLoginData.optString("token");
            String mobilePhone = mLoginData.optString("mobile_bind");
            boolean isGuest = mLoginData.optString("is_g").equals("1");
            JSONArray g_ra = mLoginData.optJSONArray("g_ra");

        /*
            执行登录成功的逻辑
         */
            Passport.getInstance().addGuestUser(username, password, uid);
            Passport.getInstance().setIsGuest(true);
            ArrayList<Long> guestTime = getGuestTime(g_ra);

            Passport.getInstance().guestLoginSuccess(uid, token, true, mobilePhone, guestTime, isGuest);
            NBUtils.log(TAG, "游客注册成功：" + username);
            return;
        }
        else if (errorCode == 999) {
            errorMsg = "游客登录失败，请稍候再试(999)";
        }
        // Codes 888 and 889 show no toast, but they still open the normal login view like any
        // other failure.
        if(errorCode!=888 && errorCode!=889){
            Toast.makeText(sContext, errorMsg, Toast.LENGTH_SHORT).show();
        }



        Passport.getInstance().showLoginView();
    }


    /**
     * Converts g_ra from seconds to milliseconds, e.g. 1700000000 becomes 1700000000000. A null
     * array, or any entry that is not a number, gives null rather than a partial list.
     */
    private ArrayList<Long> getGuestTime(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        ArrayList<Long> listDate = new ArrayList<Long>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                long timeMillis = jsonArray.getLong(i) * 1000;
                listDate.add(timeMillis);
            } catch (Exception e) {
                return null;
            }
        }
        return listDate;
    }


    private View.OnClickListener switchUsername() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the flag and cancelling the timer means no pending or later response is
                // processed before the user is sent to the normal login view.
                mStartCheckLogin = false;
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }

                PassportQiYu.getInstance().QiYuLogout();
                Passport.getInstance().showLoginView();
            }
        };
    }

}

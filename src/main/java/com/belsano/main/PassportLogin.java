/*
 * Shows a non-cancelable login dialog that fills its fields from the first remembered account and
 * sends username and password logins or one-tap quick registrations to the SDK host. Server
 * replies arrive through NBHTTPResult callbacks: success stores the account with Passport and
 * reports the uid and token to it, and failure shows a centered toast. The other buttons open
 * browser pages, toggle password visibility, pick a saved account from a drop-down, or ask
 * Passport to show another view. Several branches depend on NB's phone-login and guest settings
 * and on Passport's stored guest name.
 */
package com.belsano.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class PassportLogin extends Dialog{

    /**
     * Log tag used when a quick registration succeeds.
     */
    private static final String TAG = "Passport";
    /**
     * The Activity this dialog was built with; every resource lookup, toast and browser launch
     * below goes through it, and it is static, so it is shared by all instances.
     */
    private static Activity sContext;

    /**
     * Link for the minors button; when null or empty the button is hidden in onCreate.
     */
    private String mParentUrl;
    /**
     * First remembered account and its stored password, read once in the constructor; both fall
     * back to an empty string when lookup fails.
     */
    private String mLastUsername;
    private String mLastPassword;
    /**
     * When true the username hint mentions phone numbers, the quick-register button is hidden and
     * the register button opens phone login instead.
     */
    private boolean isPhoneLogin = false;

    private EditText mUsername;
    private EditText mPassword;
    private ImageButton mMoreUserBtn;

    /**
     * Drop-down of saved accounts; starts empty and invisible and is filled the first time it is
     * opened.
     */
    private ScrollView mMoreUserLayout;
    private Button mQregBtn;
    // 游客模式的用户名 用户可以用游客用户登录
    private String guestUsername;

    /**
     * Links that open the privacy and registration policy pages.
     */
    private TextView privacyAgreementTv;
    private TextView registrationAgreementTv;

    /**
     * The context is cast to Activity, so passing any other Context type throws ClassCastException
     * here.
     */
    public PassportLogin(Context context)   {
        super(context);
        sContext = (Activity) context;

        isPhoneLogin = NB.getInstance().isPhoneLogin();
        mParentUrl = NB.getInstance().getParentUrl();

        // With no saved users getFirst throws NoSuchElementException on the empty LinkedList, and
        // the catch leaves both fields as empty strings so onCreate can still set them as text.
        try {
            mLastUsername = Passport.getInstance().getUsers().getFirst();
            mLastPassword = Passport.getInstance().getPwd(mLastUsername);
        } catch (Exception e){
            mLastPassword = "";
            mLastUsername = "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置对话框背景为透明
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // 取消标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps do not dismiss the dialog; it closes only through the flows it
        // starts.
        setCancelable(false);

        // Resource ids are resolved by name through NBResFinder at runtime instead of through the
        // generated R class.
        this.setContentView(NBResFinder.getId(sContext, "layout", "passport_login"));
        ((TextView)findViewById(NBResFinder.getId(sContext, "id", "version"))).setText("v" + ConstNB.VERSION);

        privacyAgreementTv = (TextView)findViewById(NBResFinder.getId(sContext, "id", "privacy_agreement_tv"));
        registrationAgreementTv = (TextView)findViewById(NBResFinder.getId(sContext, "id", "registration_agreement_tv"));

        privacyAgreementTv.setOnClickListener(privacyAgreementTvClick());
        registrationAgreementTv.setOnClickListener(registrationAgreementTvClick());

        Button minorsBtn = findViewById(NBResFinder.getId(sContext, "id", "minorsBtn"));
        // An empty or missing parent link hides the minors button entirely instead of leaving one
        // that would open nothing.
        if (mParentUrl == null || mParentUrl.equals("")){
            minorsBtn.setVisibility(View.GONE);
        } else {
            minorsBtn.setOnClickListener(minorsBtnClick());
        }

        findViewById(NBResFinder.getId(sContext, "id", "phoneRegBtn")).setOnClickListener(phoneRegBtnClick());
        findViewById(NBResFinder.getId(sContext, "id", "loginBtn1")).setOnClickListener(loginBtnClick());

        mQregBtn = (Button)findViewById(NBResFinder.getId(sContext, "id", "qregBtn1"));
        mQregBtn.setOnClickListener(qregBtnClick());

        findViewById(NBResFinder.getId(sContext, "id", "userRegBtn1")).setOnClickListener(regClick());
        findViewById(NBResFinder.getId(sContext, "id", "moreUserBtn")).setOnClickListener(moreUserBtnClick());
        findViewById(NBResFinder.getId(sContext, "id", "pwdToggleBtn")).setOnClickListener(pwdToggleBtnClick());

        findViewById(NBResFinder.getId(sContext, "id", "retrieveUserTextV")).setOnClickListener(changePwdClick());
        findViewById(NBResFinder.getId(sContext, "id", "retrievePassTextV")).setOnClickListener(retrievePassClick());

        mUsername = findViewById(NBResFinder.getId(sContext, "id", "username"));
        mPassword = findViewById(NBResFinder.getId(sContext, "id", "password"));

        // The same view already had its listener set above; keeping a reference lets the drop-down
        // animate it and trigger it with callOnClick.
        mMoreUserBtn = findViewById(NBResFinder.getId(sContext, "id", "moreUserBtn"));
        mMoreUserLayout = findViewById(NBResFinder.getId(sContext, "id", "moreUserLayout"));

        mUsername.setText(mLastUsername);
        mPassword.setText(mLastPassword);


        // Clearing any children guarantees the drop-down is rebuilt from the current account list
        // on its first open.
        mMoreUserLayout.removeAllViews();
        mMoreUserLayout.setVisibility(View.INVISIBLE);

        // With no saved accounts the drop-down arrow is hidden, since the list would be empty.
        if (Passport.getInstance().getUsers().size() < 1) {
            mMoreUserBtn.setVisibility(View.INVISIBLE);
        }

        if (isPhoneLogin){
            this.mUsername.setHint("请输入账号或手机号");
            this.mQregBtn.setVisibility(View.GONE);
        }
        // 从Passport获取存储的游客用户名
        guestUsername = Passport.getInstance().getGuestUserName();

        // 让游客模式用户看到提示
        if (NB.getInstance().isLoginModeGuest() || !guestUsername.equals("")) {
            // Only the button label changes here; which flow runs is decided when it is clicked.
            this.mQregBtn.setText("游客登录");
        }

    }

    /**
     * Registers a new account with no user fields: the empty map only gains the shared request
     * parameters from getCommonReqParams.
     */
    private void qreg() {
        NBLoading.getInstance().setLabel("快速注册中...").show();
        Map<String,String> params = new HashMap();

        NBHTTP.getInstance().post(PassportConst.SDK_HOST+PassportConst.QUICK_REGISTER_URI,
                                  NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                // The loading label is hidden first in both callbacks so it never stays up after a
                // reply.
                NBLoading.getInstance().hide();

                JSONObject jsonData = result.optJSONObject("data");
                // A reply without a data object is treated as a failure, so onFailed reads its
                // code and msg.
                if (jsonData == null){
                    this.onFailed(result);
                    return;
                }

                String username = jsonData.optString("username");
                String password = jsonData.optString("password");
                String uid 		= jsonData.optString("uid");
                String token 	= jsonData.optString("token");

                // The server-issued credentials are saved locally before login is reported, so the
                // new account appears in the saved list.
                Passport.getInstance().addUser(username, password, true);
                NBUtils.log(TAG, "快速注册成功："+username);

                String mobilePhone = jsonData.optString("mobile_bind");
                // Passes true here, where the password login passes false, together with any bound
                // mobile number from the reply.
                Passport.getInstance().loginSuccess(uid, token, true, mobilePhone);

                // The prompt to save the new username and password is shown only when this build
                // flag is on.
                if (ConstSDK.NB_SAVE_IMAGE) {
                    // 成功后弹出保存帐号密码窗口
                    Passport.getInstance().showSaveUserPwdView(username, password);
                }
            }

            @Override
            public void onFailed(JSONObject result) {
                NBLoading.getInstance().hide();
                String msg = result.optString("msg");
                int code = result.optInt("code");
                // Codes 888 and 889 close without a toast. Code 999 replaces the server text with
                // a fixed message and, lacking a break, falls into default, which shows it. Every
                // other code shows the server message.
                switch (code){
                    case 888:
                        break;
                    case 889:
                        break;
                    case 999:
                        msg = "快速注册失败，请稍候再试(999)";
                    default:
                        Toast toast = Toast.makeText(sContext, msg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        break;
                }
            }
        });
    }

    private View.OnClickListener loginBtnClick() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the loading label appears over the form.
                NBUtils.hiddenKeyboard(sContext);

                // The username is trimmed and lowercased, so "  Alice " is sent and stored as
                // "alice"; the password is sent exactly as typed.
                final String username = mUsername.getText().toString().trim( ).toLowerCase();
                final String password = mPassword.getText().toString();
                Map<String,String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", password);

                NBLoading.getInstance().setLabel("登录中...").show();
                NBHTTP.getInstance().post(PassportConst.SDK_HOST+PassportConst.LOGIN_URI, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {

                    @Override
                    public void onSuccess(JSONObject result) {
                        NBLoading.getInstance().hide();

                        JSONObject jsonData = result.optJSONObject("data");
                        if (jsonData == null){
                            this.onFailed(result);
                            return;
                        }

                        // The account is saved locally only after the server accepts it, using the
                        // normalized username from the click.
                        Passport.getInstance().addUser(username, password, true);

                        String uid 		= jsonData.optString("uid");
                        String token 	= jsonData.optString("token");

                        String mobilePhone = jsonData.optString("mobile_bind");
                        Passport.getInstance().loginSuccess(uid, token, false, mobilePhone);
                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        NBLoading.getInstance().hide();

                        // A reply with no code defaults to 999, which shows the fixed retry
                        // message instead of an empty server msg.
                        int code = result.optInt("code", 999);
                        String msg = result.optString("msg");
                        if (code == 999) {
                            msg = "登录失败，请稍候再试(999)";
                        }

                        // On code 406 the saved password for this username is removed, so the next
                        // dialog will not prefill it again.
                        if (code == 406) {
                            // 移除本地保存的密码
                            Passport.getInstance().clearPwd(username);
                        }

                        Toast toast = Toast.makeText(sContext, msg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }
        };
    }

    /**
     * Opens the parent link in an external viewer; the link is read again from NB at click time,
     * not taken from mParentUrl.
     */
    private View.OnClickListener minorsBtnClick()   {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v)    {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(NB.getInstance().getParentUrl());
                    intent.setData(content_url);
                    sContext.startActivity(intent);
                } catch (Exception e)  {}
            }
        };
    }

    /**
     * Toggles the saved-account drop-down and turns the arrow button with a rotate animation whose
     * direction matches the change.
     */
    private View.OnClickListener moreUserBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果显示了，就隐藏
                if (mMoreUserLayout.getVisibility() == View.VISIBLE) {
                    Animation ani = AnimationUtils.loadAnimation(sContext, NBResFinder.getId(sContext, "drawable", "rotate_r180"));
                    mMoreUserLayout.setVisibility(View.INVISIBLE);
                    mMoreUserBtn.startAnimation(ani);
                } else {
                    // 从无显示到有显示进行动画
                    if (mMoreUserLayout.getChildCount() <= 0) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        LinearLayout linear = new LinearLayout(sContext);
                        linear.setLayoutParams(layoutParams);
                        linear.setOrientation(LinearLayout.VERTICAL);


                        // One listener shared by every account row: it fills both fields from the
                        // row's text and stored password, then clicks the arrow button so the same
                        // toggle closes the list.
                        View.OnClickListener uBtnClick = new View.OnClickListener() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onClick(View v) {
                                Button btn = (Button) v;
                                String username = btn.getText().toString();
                                mUsername.setText(username);
                                mPassword.setText(Passport.getInstance().getPwd(username));
                                mMoreUserBtn.callOnClick();
                            }
                        };

                        // One row per saved account, in the order Passport returns them.
                        LinkedList<String> users = Passport.getInstance().getUsers();
                        for (int i = 0; i < users.size(); i++) {
                            Button uBtn = new Button(sContext, null, NBResFinder.getId(sContext, "style", "ButtonDefault"));
                            uBtn.setLayoutParams(layoutParams);
                            uBtn.setGravity(Gravity.START);
                            uBtn.setText(users.get(i));
                            uBtn.setTextColor(ContextCompat.getColor(sContext, NBResFinder.getId(sContext, "color", "nb_black")));
                            uBtn.setBackgroundResource(NBResFinder.getId(sContext, "drawable", "bg_more_user_item_btn"));
                            uBtn.setOnClickListener(uBtnClick);
                            linear.addView(uBtn);
                        }
                        mMoreUserLayout.addView(linear);
                    }
                    Animation ani = AnimationUtils.loadAnimation(sContext, NBResFinder.getId(sContext, "drawable", "rotate_180"));
                    mMoreUserLayout.setVisibility(View.VISIBLE);
                    mMoreUserBtn.startAnimation(ani);
                }
            }
        };
    }

    /**
     * Opens the phone view with false, where the register button opens it with true in phone-login
     * mode.
     */
    private View.OnClickListener phoneRegBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.getInstance().showPhoneLoginView(false);
            }
        };
    }

    private View.OnClickListener privacyAgreementTvClick()  {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v)    {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The policy link is API_HOST, the policy path and GAME_ID joined with no
                    // separator added between them.
                    Uri content_url = Uri.parse(ConstNB.API_HOST + ConstNB.PRIVACY_POLICY_URL + ConstNB.GAME_ID);
                    intent.setData(content_url);
                    sContext.startActivity(intent);
                } catch (Exception e)  {}
            }
        };
    }

    /**
     * Switches the password field between hidden and visible input types and swaps the button icon
     * to match.
     */
    private View.OnClickListener pwdToggleBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton btn = findViewById(NBResFinder.getId(sContext, "id", "pwdToggleBtn"));

                // Only an exact match of text plus password variation counts as hidden; any other
                // input type falls into the else branch and becomes hidden.
                if (mPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    btn.setImageDrawable(ContextCompat.getDrawable(sContext, NBResFinder.getId(sContext, "drawable", "btn_hide")));
                } else {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    btn.setImageDrawable(ContextCompat.getDrawable(sContext, NBResFinder.getId(sContext, "drawable", "btn_show")));
                }
            }
        };
    }

    /**
     * Guest mode checks come first and each ends with return. In guest mode, a stored guest name
     * with a current session that is not a guest gets a toast; otherwise the guest view opens.
     * Outside guest mode, a stored guest name opens the guest view only when guest authentication
     * is off and the session is still a guest, and shows the toast otherwise. With no guest name,
     * quick registration runs, after a confirmation dialog when saved accounts exist.
     */
    private View.OnClickListener qregBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 游客模式
                if (NB.getInstance().isLoginModeGuest()) {
                    // 已有游客身份，且当前不是游客
                    if (!(guestUsername.equals("")) && !(Passport.getInstance().isGuest())) {
                        Toast.makeText(sContext,"您已体验过游客模式并绑定了账号，请直接登录",Toast.LENGTH_SHORT).show();
                    } else {
                        Passport.getInstance().showGuestLoginView();
                    }
                    return;
                }

                // 体验过游客模式
                if (!(guestUsername.equals(""))) {
                    // 未开启游客认证且仍是游客，则直接进入游客模式
                    if (!(NB.getInstance().getGuestAuthentication()) && Passport.getInstance().isGuest()) {
                        Passport.getInstance().showGuestLoginView();
                    } else {
                        Toast.makeText(sContext,"您已体验过游客模式并绑定了账号，请直接登录",Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                if (Passport.getInstance().getUsers().size() > 0){
                    final PassportDialog passportDialog = new PassportDialog(sContext, "", "您已经有账号了，一键注册新的账号需要重新创建角色，您确认要注册新账号吗？","不用了","是的",false);
                    passportDialog.show();
                    // yesCallback only dismisses, and noCallback runs qreg and then dismisses.
                    passportDialog.setListener( new PassportDialog.Listener() {
                        @Override
                        public void yesCallback() {
                            passportDialog.dismiss();
                        }
                        @Override
                        public void noCallback() {
                            qreg();

                            passportDialog.dismiss();
                        }
                    });
                } else {
                    qreg();
                }
            }
        };
    }

    /**
     * In phone-login mode registration goes through the phone view, since the quick-register
     * button is hidden there.
     */
    private View.OnClickListener regClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPhoneLogin){
                    Passport.getInstance().showPhoneLoginView(true);
                } else {
                    Passport.getInstance().showRegView();
                }
            }
        };
    }

    private View.OnClickListener registrationAgreementTvClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // Built like the privacy link, but with the registration policy path.
                    Uri content_url = Uri.parse(ConstNB.API_HOST + ConstNB.REGISTER_POLICY_URL + ConstNB.GAME_ID);
                    intent.setData(content_url);
                    sContext.startActivity(intent);
                } catch (Exception e) {}
            }
        };
    }

    private View.OnClickListener retrievePassClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.getInstance().showRetrievePwdView();
            }
        };
    }

    /**
     * Passes the username remembered in the constructor, not the text currently in the username
     * field.
     */
    private View.OnClickListener changePwdClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.getInstance().showChangePwdView(mLastUsername);
            }
        };
    }
}

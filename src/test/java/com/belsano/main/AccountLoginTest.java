/*
 * Runs the account flows end to end through the SDK's Passport dialogs: registration, auto-login
 * after a restart, password login, one-click registration, phone-code login, password change and
 * password retrieval. Each test calls init, opens screens through BELSANO.login, types into and
 * clicks views looked up by their id names, and then checks the codes and contents the game
 * callback collected, plus what the test server recorded.
 */
package com.belsano.main;

import android.Manifest;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsano.helper.NBLoading;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account login and registration as a game runs them: BELSANO.init + login(), the Passport screens,
 * the backend stand-in.
 */
public class AccountLoginTest extends SdkTestBase {
    /**
     * The phone number used for every code request; server.lastCode looks up the code sent to it.
     */
    private static final String PHONE = "13800000000";

    private String text(Dialog d, String id) {
        return ((TextView) view(d, id)).getText().toString();
    }

    private PassportLogin loginScreen() throws Exception {
        BELSANO.getInstance().login();
        return waitForDialog(PassportLogin.class);
    }

    /** The game got 200 {pfUid, pfToken}; it then logs out. */
    private String loggedInThenOut() throws Exception {
        waitForCode(200);
        // codes and contents are parallel lists, so the index of the first 200 in codes selects
        // that login's content.
        String uid = contents.get(codes.indexOf(200)).get("pfUid");
        assertTrue(uid.startsWith("1000") && !contents.get(codes.indexOf(200)).get("pfToken").isEmpty());
        BELSANO.getInstance().logout();
        // Both lists are cleared together, so a later waitForCode(200) and indexOf see only new
        // results.
        codes.clear();
        contents.clear();
        return uid;
    }

    /** Asks the screen for a code; the stand-in's code once the screen counts down to the next. */
    private String sendCode(final Dialog d) throws Exception {
        click(d, "btGetCode");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A disabled button is taken as the sign that the request went through and the
                // countdown began, so the server holds a code by this point.
                return !view(d, "btGetCode").isEnabled();
            }
        });
        return server.lastCode(PHONE);
    }

    private void registerAlice() throws Exception {
        click(loginScreen(), "userRegBtn1");
        PassportReg reg = waitForDialog(PassportReg.class);
        type(reg, "username", "alice");
        type(reg, "password1", "secret1");
        type(reg, "password2", "secret1");
        // Returns right after the click; callers wait for code 200 themselves.
        click(reg, "regBtn");
    }

    /** alice registered through the screens; the game got 200 and logged out again. */
    private void aliceRegisteredAndOut() throws Exception {
        init();
        registerAlice();
        loggedInThenOut();
    }

    /** "Forgot password" on the login screen, asked for alice. */
    private void forgotAlicePassword() throws Exception {
        click(loginScreen(), "retrievePassTextV");
        PassportRetrievePwd retrieve = waitForDialog(PassportRetrievePwd.class);
        type(retrieve, "confirmAccountEditT", "alice");
        click(retrieve, "confirmAccountBtn");
    }

    /** The game's process ends and starts again: the SDK's state is gone, the device's storage kept. */
    private void restart() throws Exception {
        // Nulling sInstance on these four singletons mimics a new process, while whatever they
        // saved to storage stays, which auto-login and saved passwords depend on.
        for (Class<?> c : new Class<?>[]{NB.class, BELSANO.class, Passport.class, NBLoading.class}) {
            setStatic(c, "sInstance", null);
        }
        init();
        codes.clear();
    }

    @Test
    public void agreementFirstDisagreeThinksAgainAgreeGoesOn() throws Exception {
        // With agreement set to 1, login() opens PassportAgreement before any login screen.
        server.set("agreement", "1");
        init();
        BELSANO.getInstance().login();
        PassportAgreement agreement = waitForDialog(PassportAgreement.class);
        click(agreement, "noAgreementBtn");
        assertEquals(View.VISIBLE, view(agreement, "thinkAgreementTv").getVisibility());
        assertEquals(View.GONE, view(agreement, "agreementTv").getVisibility());
        click(agreement, "thinkingBtn");
        TextView text = (TextView) view(agreement, "agreementTv");
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        assertEquals(ConstNB.API_HOST + "/html/register-policy.html?g=1001", shadowOf(activity).getNextStartedActivity().getDataString());
        click(agreement, "yesAgreementBtn");
        waitForDialog(PassportLogin.class);
        assertFalse(agreement.isShowing());
    }

    @Test
    public void registerThenAutoLoginThenSwitchAccount() throws Exception {
        init();
        registerAlice();
        waitForCode(200);
        String uid = contents.get(codes.indexOf(200)).get("pfUid");
        // the game starts again: the last account logs in by itself unless the player switches
        restart();
        BELSANO.getInstance().login();
        PassportAutoLogin auto = waitForDialog(PassportAutoLogin.class);
        assertEquals("alice", text(auto, "username"));
        click(auto, "switchUsername");
        PassportLogin login = waitForDialog(PassportLogin.class);
        // Switching account must not log in, so no 200 has reached the game yet.
        assertFalse(codes.contains(200));
        // The saved password of the last account is already filled in.
        assertEquals("secret1", text(login, "password"));
        click(login, "loginBtn1");
        waitForCode(200);

        restart();
        BELSANO.getInstance().login();
        waitForDialog(PassportAutoLogin.class);
        assertEquals(uid, loggedInThenOut());
        // Auto-login for a password account sends the stored password to the login endpoint.
        assertEquals("secret1", server.lastParams("/passport/user/login").get("password"));
        // after a logout the login screen comes instead
        assertEquals("alice", text(loginScreen(), "username"));
    }

    @Test
    public void loginScreenWrongAndRightPasswordSavedAccountsToggle() throws Exception {
        aliceRegisteredAndOut();
        PassportLogin login = loginScreen();
        // Both fields are emptied first, so the checks below prove that picking from the
        // saved-accounts list fills them.
        type(login, "username", "");
        type(login, "password", "");
        click(login, "moreUserBtn");
        ViewGroup list = (ViewGroup) ((ViewGroup) view(login, "moreUserLayout")).getChildAt(0);
        // Only one account has been saved, so the list holds one row.
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        assertEquals("alice", text(login, "username"));
        assertEquals("secret1", text(login, "password"));

        EditText password = (EditText) view(login, "password");
        // The field starts hidden; each toggle click switches between the hidden and visible
        // password variations.
        int hidden = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        assertEquals(hidden, password.getInputType());
        click(login, "pwdToggleBtn");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        click(login, "pwdToggleBtn");
        assertEquals(hidden, password.getInputType());

        type(login, "password", "wrong1");
        click(login, "loginBtn1");
        waitForToast("密码错误");
        assertFalse(codes.contains(200));
        // A failed login leaves the account with no saved password; only the successful login
        // below stores it again.
        assertEquals("", Passport.getInstance().getPwd("alice"));

        type(login, "password", "secret1");
        click(login, "loginBtn1");
        loggedInThenOut();
        assertEquals("secret1", Passport.getInstance().getPwd("alice"));
    }

    @Test
    public void oneClickRegisterShowsSaveAccountPicture() throws Exception {
        init();
        click(loginScreen(), "qregBtn1");
        waitForCode(200);
        PassportSaveAccountImage save = waitForDialog(PassportSaveAccountImage.class);
        String name = Passport.getInstance().lastUser();
        String password = Passport.getInstance().getPwd(name);
        // One-click registration makes a name starting with "nb" and an 8-character password.
        assertTrue(name.startsWith("nb") && password.length() == 8);
        // No log line may contain the generated password.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains(password));
        assertEquals(name, field(save, "userName"));
        assertEquals(password, field(save, "passWord"));
        assertTrue(((ImageView) view(save, "save_user_pwd_image")).getDrawable() instanceof BitmapDrawable);
        // Storage permission is granted before the click so that saving the picture succeeds and
        // the confirming toast appears.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(save, "save_ok_bt");
        waitForToast("已保存账号密码截图");
        assertFalse(save.isShowing());
    }

    @Test
    public void phoneLoginWrongCodeThenRightCode() throws Exception {
        init();
        click(loginScreen(), "phoneRegBtn");
        PassportPhoneReg phone = waitForDialog(PassportPhoneReg.class);
        type(phone, "etPhoneNumber", PHONE);
        String code = sendCode(phone);
        // Picks a code that is certain to differ from the real one.
        type(phone, "etAuthCode", code.equals("000000") ? "111111" : "000000");
        click(phone, "PhoneloginBtn");
        waitForToast("验证码错误");
        assertFalse(codes.contains(200));
        type(phone, "etAuthCode", code);
        click(phone, "PhoneloginBtn");
        waitForCode(200);
        String uid = contents.get(codes.indexOf(200)).get("pfUid");
        // After a phone login, the phone number is the last saved user name.
        assertEquals(PHONE, Passport.getInstance().lastUser());
        // the phone account keeps no password: after a restart it logs in with its saved token
        restart();
        BELSANO.getInstance().login();
        waitForDialog(PassportAutoLogin.class);
        assertEquals(uid, loggedInThenOut());
    }

    @Test
    public void changePasswordThenLoginWithIt() throws Exception {
        aliceRegisteredAndOut();
        click(loginScreen(), "retrieveUserTextV");
        PassportChangePwd change = waitForDialog(PassportChangePwd.class);
        assertEquals("alice", text(change, "username"));
        // A wrong old password must be rejected first; the right one is then tried in the same
        // dialog.
        type(change, "password_old", "wrong1");
        type(change, "password", "secret2");
        type(change, "password_repeat", "secret2");
        click(change, "changePwdBtn");
        waitForToast("原密码错误");
        type(change, "password_old", "secret1");
        click(change, "changePwdBtn");
        PassportLogin login = waitForDialog(PassportLogin.class);
        // A successful change returns to the login screen with the new password already filled in.
        assertEquals("secret2", text(login, "password"));
        click(login, "loginBtn1");
        loggedInThenOut();
        assertEquals("secret2", server.lastParams("/passport/user/login").get("password"));
    }

    @Test
    public void retrievePasswordUnboundShowsAThenBoundPhoneResets() throws Exception {
        aliceRegisteredAndOut();
        forgotAlicePassword();
        // With no phone bound, retrieval shows screen A, and its clicked row leads back to the
        // login screen.
        click(waitForDialog(PassportRetrievePwdA.class), "retrievePwdRelativeL");

        // alice binds a phone when the server asks after login
        server.set("mobile_bind", "1");
        // With mobile_bind on, a successful login is followed by the phone-binding screen.
        click(waitForDialog(PassportLogin.class), "loginBtn1");
        PassportPhoneBind bind = waitForDialog(PassportPhoneBind.class);
        type(bind, "etPhoneNumber", PHONE);
        type(bind, "etAuthCode", sendCode(bind));
        click(bind, "BindBtn");
        waitForToast("绑定成功");
        loggedInThenOut();
        // Binding is switched off again so that the later login goes straight through.
        server.set("mobile_bind", "0");

        forgotAlicePassword();
        PassportRetrievePwdB b = waitForDialog(PassportRetrievePwdB.class);
        // Once a phone is bound, retrieval shows screen B with that number.
        assertEquals(PHONE, text(b, "phoneTextv"));
        click(b, "phoneRelativeL");
        PassportRetrievePwdBVerify verify = waitForDialog(PassportRetrievePwdBVerify.class);
        type(verify, "etPhoneOrMail", PHONE);
        type(verify, "etAuthCode", sendCode(verify));
        click(verify, "nextBtn");
        PassportEditPwd edit = waitForDialog(PassportEditPwd.class);
        type(edit, "EditPwdText1", "secret3");
        type(edit, "EditPwdText2", "secret3");
        click(edit, "verifyEditPwdBtn");
        PassportLogin login = waitForDialog(PassportLogin.class);
        type(login, "password", "secret3");
        click(login, "loginBtn1");
        loggedInThenOut();
    }
}

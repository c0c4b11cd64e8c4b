/*
 * Drives guest login, real-name verification and phone binding through the public BELSANO calls
 * and the dialogs they show, switching the server's modes per test. The helpers find dialogs among
 * those Robolectric recorded as shown, fill in fields, click buttons and wait for toasts or
 * callback codes. codes and contents hold the callbacks in order and are cleared before a new
 * login, so index 0 is the next answer. The main path checked is that a guest who verifies a real
 * name or binds a phone stops being a guest. The next login is then automatic under the same uid.
 */
package com.belsano.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Guest play, real-name verification and phone binding (issue 5), as a game calls them.
 */
public class GuestRealNamePhoneTest extends SdkTestBase {
    /**
     * ID number the tests submit as the accepted one.
     */
    private static final String ID_OK = "11010519491231002X";

    /**
     * Polls through waitFor until the dialog is no longer showing.
     */
    private void waitGone(final Dialog d) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !d.isShowing();
            }
        });
    }

    /** The last showing dialog of that type holding that view, also when another one was shown after it. */
    private Dialog lastShowing(Class<? extends Dialog> type, String viewName) {
        // Dialogs are scanned in the order they were shown, so a later match replaces an earlier
        // one. The result is null when nothing matches.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing() && view(d, viewName) != null) found = d;
        }
        return found;
    }

    /**
     * Waits until a match exists, then looks it up again, so the result is the latest match at
     * that moment.
     */
    private <T extends Dialog> T showing(final Class<T> type, final String viewName) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lastShowing(type, viewName) != null;
            }
        });
        return type.cast(lastShowing(type, viewName));
    }

    private String loginAs(String mode) throws Exception {
        server.set("login_mode", mode);
        init();
        BELSANO.getInstance().login();
        // In account mode, login stops at the login dialog, so the qregBtn1 button is clicked to
        // go on; guest mode needs no click.
        if (mode.equals("account")) view(waitForDialog(PassportLogin.class), "qregBtn1").performClick();
        waitForCode(200);
        // The uid comes from the content recorded with the first 200 callback.
        return contents.get(codes.indexOf(200)).get("pfUid");
    }

    private void relogin() throws Exception {
        BELSANO.getInstance().logout();
        // Cleared so the answer to the new login sits at index 0.
        codes.clear();
        contents.clear();
        BELSANO.getInstance().login();
    }

    private void verify(Dialog auth, String name, String id, String answer) throws Exception {
        type(auth, "nb_name", name);
        type(auth, "IDnumber", id);
        view(auth, "commit").performClick();
        waitForToast(answer);
    }

    /** Asks the bind dialog for a code, then binds with that code (or the given one). */
    private void bindInDialog(Dialog bind, String mobile, String code) throws Exception {
        type(bind, "etPhoneNumber", mobile);
        // The code exists on the server only after this toast, so the wait has to come before
        // lastCode is read.
        view(bind, "btGetCode").performClick();
        waitForToast("\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001");
        // A null code means the one the server last issued for that number.
        type(bind, "etAuthCode", code == null ? server.lastCode(mobile) : code);
        view(bind, "BindBtn").performClick();
    }

    /** No guest any more: the next login is the automatic one of a saved account, same uid. */
    private void loginsAsNormalAccount(String uid) throws Exception {
        // Checked before relogin, straight after the bind or verification.
        assertFalse(Passport.getInstance().isGuest());
        relogin();
        // A saved normal account is signed in through PassportAutoLogin, whereas a guest after
        // binding still gets PassportGuestLogin.
        waitForDialog(PassportAutoLogin.class);
        waitForCode(200);
        assertEquals(uid, contents.get(0).get("pfUid"));
    }

    @Test
    public void guestRegistersFirstThenTheSameGuestLogsIn() throws Exception {
        String uid = loginAs("guest");
        // The first guest login registers a new guest on the server.
        assertTrue(server.paths().contains("/passport/user/register-guest"));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // A notice alert is left showing after the guest login, and its message must contain the
        // expected text.
        assertTrue(notice.isShowing() && shadowOf(notice).getMessage().toString().contains("\u6e38\u5ba2"));

        relogin();
        waitForCode(200);
        assertEquals(uid, contents.get(0).get("pfUid"));
        // The repeated login sends the saved guest name as username and gets the same uid back, so
        // no second guest is made.
        assertEquals(Passport.getInstance().getGuestUserName(), server.lastParams("/passport/user/login").get("username"));
    }

    @Test
    public void guestTimeRemindsThenForcesRealNameWhichMakesANormalAccount() throws Exception {
        // With these server times, the main looper is advanced step by step. At 45 s there is no
        // prompt. At 95 s a reminder appears with its close control shown and a message containing
        // the expected time text. At 125 s a new prompt appears without that control.
        server.setGuestTimes(120, 60);
        String uid = loginAs("guest");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertFalse(ShadowDialog.getLatestDialog() instanceof NBAuthentication);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        NBAuthentication reminder = waitForDialog(NBAuthentication.class);
        assertEquals(View.VISIBLE, view(reminder, "go_Shutdown").getVisibility());
        assertTrue(((TextView) view(reminder, "authenticationMsgTv")).getText().toString().contains("1\u5206\u949f"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        NBAuthentication mandatory = waitForDialog(NBAuthentication.class);
        // A new dialog, not the reminder left on screen.
        assertNotSame(reminder, mandatory);
        assertEquals(View.GONE, view(mandatory, "go_Shutdown").getVisibility());

        relogin();   // the spent time is kept: the next guest login asks at once
        waitForCode(200);
        // Arguments are evaluated left to right, so the old prompt is compared with the newly
        // found one, which is then kept in mandatory.
        assertNotSame(mandatory, mandatory = showing(NBAuthentication.class, "commit"));
        assertEquals(View.GONE, view(mandatory, "go_Shutdown").getVisibility());
        // First an empty name, then a different ID number; each gets its own toast, and the prompt
        // stays up after the rejected tries.
        verify(mandatory, "", ID_OK, "\u8bf7\u586b\u5199\u771f\u5b9e\u59d3\u540d");
        verify(mandatory, "\u5f20\u4e09", "110105194912310021", "\u8eab\u4efd\u8bc1\u53f7\u7801\u4e0d\u6b63\u786e");
        assertTrue(mandatory.isShowing());
        verify(mandatory, "\u5f20\u4e09", ID_OK, "\u5b9e\u540d\u8ba4\u8bc1\u6210\u529f");
        waitGone(mandatory);
        // After a successful verification, the guest name is the last user and is among the saved
        // users.
        String guest = Passport.getInstance().getGuestUserName();
        assertEquals(guest, Passport.getInstance().lastUser());
        assertTrue(Passport.getInstance().getUsers().contains(guest));
        loginsAsNormalAccount(uid);
    }

    @Test
    public void guestBindsAPhoneAndBecomesANormalAccount() throws Exception {
        // Makes the server ask for phone binding after login, so the bind dialog appears.
        server.set("mobile_bind", "1");
        String uid = loginAs("guest");
        PassportPhoneBind bind = showing(PassportPhoneBind.class, "BindBtn");
        // A wrong code "x" is tried first; the real code from the server is typed afterwards.
        bindInDialog(bind, "13800000001", "x");
        waitForToast("\u9a8c\u8bc1\u7801\u9519\u8bef");
        type(bind, "etAuthCode", server.lastCode("13800000001"));
        view(bind, "BindBtn").performClick();
        waitGone(bind);
        // The bound number becomes the last user in place of the guest name.
        assertEquals("13800000001", Passport.getInstance().lastUser());
        loginsAsNormalAccount(uid);
    }

    @Test
    public void realNameHoldsTheLoginUntilClosedOrVerified() throws Exception {
        // real_auth 1 gives a prompt with a close control. The 200 callback is held until the
        // prompt is closed, and closing it lets login finish.
        server.set("real_auth", "1");
        server.set("login_mode", "account");
        init();
        BELSANO.getInstance().login();
        view(waitForDialog(PassportLogin.class), "qregBtn1").performClick();
        NBAuthentication closable = waitForDialog(NBAuthentication.class);
        assertFalse(codes.contains(200));
        view(closable, "go_Shutdown").performClick();
        waitForCode(200);

        // real_auth 2 gives a prompt whose close control is hidden. Only a successful verification
        // releases the 200 callback and closes the prompt.
        server.set("real_auth", "2");
        relogin();
        view(waitForDialog(PassportLogin.class), "loginBtn1").performClick();
        NBAuthentication mandatory = waitForDialog(NBAuthentication.class);
        assertEquals(View.GONE, view(mandatory, "go_Shutdown").getVisibility());
        assertFalse(codes.contains(200));
        verify(mandatory, "\u5f20\u4e09", ID_OK, "\u5b9e\u540d\u8ba4\u8bc1\u6210\u529f");
        waitForCode(200);
        assertFalse(mandatory.isShowing());
    }

    @Test
    public void bindDialogAsksToReplaceANumberBoundElsewhereAndTheGameBindsWithoutView() throws Exception {
        server.set("mobile_bind", "1");
        String uid = loginAs("account");
        PassportPhoneBind bind = showing(PassportPhoneBind.class, "BindBtn");

        // While the bind dialog is open, the game binds 13800000002 with no view: 308 after the
        // code is sent, 310 after binding.
        BELSANO.getInstance().getAuthCode("13800000002", uid);
        waitForCode(308);
        BELSANO.getInstance().bindMobile("13800000002", uid, server.lastCode("13800000002"));
        waitForCode(310);
        // Binding another number from the dialog then raises an alert whose message contains the
        // expected text. Confirming it closes the dialog and sends replace=1.
        bindInDialog(bind, "13800000003", null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
                return a != null && a.isShowing() && shadowOf(a).getMessage().toString().contains("\u66ff\u6362");
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitGone(bind);
        assertEquals("1", server.lastParams("/passport/mobile/bind").get("replace"));

        // The check with the current token answers 312 and names the number from the dialog as the
        // bound mobile.
        BELSANO.getInstance().bindMobileCheck(uid, NB.getInstance().getNBToken());
        waitForCode(312);
        assertEquals("13800000003", contents.get(codes.indexOf(312)).get("mobile"));
    }

    @Test
    public void gameBindsAGuestsPhoneWithoutViewSoTheGuestLogsInAsANormalAccount() throws Exception {
        String uid = loginAs("guest");
        // Callback codes traced here: 309 for the number "123", 308 for a sent code, 311 for a
        // wrong code, 310 for a bound number and 313 for a check with a bad token.
        BELSANO.getInstance().getAuthCode("123", uid);
        waitForCode(309);
        BELSANO.getInstance().getAuthCode("13800000004", uid);
        waitForCode(308);
        BELSANO.getInstance().bindMobile("13800000004", uid, "x");
        waitForCode(311);
        BELSANO.getInstance().bindMobile("13800000004", uid, server.lastCode("13800000004"));
        waitForCode(310);
        assertEquals("13800000004", contents.get(codes.indexOf(310)).get("mobile"));
        BELSANO.getInstance().bindMobileCheck(uid, "bad");
        waitForCode(313);

        // Right after binding, the next login still goes through PassportGuestLogin, under the
        // same uid and with the guest name as last user. Only the login after that is automatic.
        relogin();
        waitForDialog(PassportGuestLogin.class);
        waitForCode(200);
        assertEquals(uid, contents.get(0).get("pfUid"));
        assertEquals(Passport.getInstance().getGuestUserName(), Passport.getInstance().lastUser());
        loginsAsNormalAccount(uid);
    }

    @Test
    public void bindPhonePageGives307OnlyWhenLoggedIn() throws Exception {
        init();
        BELSANO.getInstance().bindPhone();
        shadowOf(Looper.getMainLooper()).idle();
        // Before login, bindPhone shows no dialog holding the bind page.
        assertNull(lastShowing(Dialog.class, "nbbindphone_webview"));

        String uid = loginAs("account");
        BELSANO.getInstance().bindPhone();
        WebView web = (WebView) view(showing(Dialog.class, "nbbindphone_webview"), "nbbindphone_webview");
        // The page URL on the server's base address carries the uid, the token and game id 1001.
        assertEquals(server.base() + "/bonusmission/index?uid=" + uid + "&token=" + NB.getInstance().getNBToken()
                + "&game_id=1001", shadowOf(web).getLastLoadedUrl());
        // The client is handed the success address as if the page had navigated there. This yields
        // 307 and closes the dialog.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.base() + "/bonusmission/belsano_e9jGvY8C_success");
        assertTrue(codes.contains(307));
        assertNull(lastShowing(Dialog.class, "nbbindphone_webview"));
    }
}

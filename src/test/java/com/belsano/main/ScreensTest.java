/*
 * Checks that each SDK screen opens as a dialog of the expected class, that every layout id its
 * code looks up resolves to a view of the expected widget class, and that every visible leaf view
 * draws something. The opener passed to screen() runs directly, and the latest Robolectric dialog
 * is inspected straight away. find() resolves id names through NBResFinder against the activity.
 * has() checks the views and their classes, drawsSomething() walks the tree, and views() runs
 * both. Each test calls init() first, so the SDK has reported code 100 before any screen opens.
 */
package com.belsano.main;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResFinder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each screen opens from the code that opens it in the SDK, and every id its code looks up is a view
 * of the class the code casts to, with something to draw.
 */
public class ScreensTest extends SdkTestBase {

    /**
     * The name is turned into a resource id at run time, so the result is null when no view under
     * root carries that id.
     */
    private View find(View root, String id) {
        return root.findViewById(NBResFinder.getId(activity, "id", id));
    }

    /** Each "id" (any view) or "id:Class" (android.widget, WebView from android.webkit) of ids is in root. */
    private void has(View root, String ids) throws Exception {
        // Specs are split on single spaces, so two spaces in a row would make an empty spec. For
        // example, "minorsBtn:Button" becomes the class android.widget.Button,
        // "nbpay_webview:WebView" becomes android.webkit.WebView, and a bare "loginBtn1" is
        // checked only as android.view.View.
        for (String spec : ids.split(" ")) {
            String[] idClass = spec.split(":");
            String c = idClass.length == 1 ? "android.view.View"
                    : (idClass[1].equals("WebView") ? "android.webkit." : "android.widget.") + idClass[1];
            // Class.isInstance(null) is false, so an id with no view fails here, with the spec as
            // the message, just like a view of the wrong class.
            assertTrue(spec, Class.forName(c).isInstance(find(root, idClass[0])));
        }
    }

    /** has(), and every visible leaf view draws something. */
    private void views(View root, String ids) throws Exception {
        has(root, ids);
        drawsSomething(root);
    }

    private void drawsSomething(View v) {
        // Views that are INVISIBLE or GONE are skipped together with their whole subtree, so
        // hidden parts of a screen need not draw anything.
        if (v.getVisibility() != View.VISIBLE) return;
        // A WebView or a ListView is judged as one view rather than through its children. A
        // ListView therefore passes only with its own background.
        if (v instanceof ViewGroup && !(v instanceof WebView || v instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) drawsSomething(((ViewGroup) v).getChildAt(i));
            return;
        }
        // A Button or an EditText is a TextView, so an empty input box still passes when it has a
        // hint. A WebView passes on its class alone.
        boolean draws = v instanceof WebView || v.getBackground() != null
                || v instanceof ImageView && ((ImageView) v).getDrawable() != null
                || v instanceof TextView && (((TextView) v).getText().length() > 0 || ((TextView) v).getHint() != null);
        // The failure message names the view by its resource entry name, or by its toString() when
        // it has no id.
        assertTrue(v.getId() == View.NO_ID ? v.toString() : activity.getResources().getResourceEntryName(v.getId()), draws);
    }

    /** Opens the screen and returns its content once a dialog of that class shows. */
    private View screen(Runnable open, Class<? extends Dialog> type, String ids) throws Exception {
        // The main looper is not idled between open and the check below, so the opener must have
        // shown its dialog by the time it returns.
        open.run();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(type.getSimpleName(), type.isInstance(d) && d.isShowing());
        // Lookups start from the dialog's own content frame, so an id shared with another dialog
        // still showing cannot match a view in that dialog.
        View content = d.findViewById(android.R.id.content);
        views(content, ids);
        return content;
    }

    /**
     * The input type must match exactly: TYPE_CLASS_TEXT (1) | TYPE_TEXT_VARIATION_PASSWORD (128)
     * = 129. Any extra flag fails the check, and a view that is not an EditText throws
     * ClassCastException.
     */
    private void passwords(View root, String... ids) {
        for (String id : ids) {
            int type = ((EditText) find(root, id)).getInputType();
            assertEquals(id, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, type);
        }
    }

    /** The content of the showing dialog that holds the id, or null. */
    private View shownWith(String id) {
        // The search covers every dialog shown during the test and skips dismissed ones. This
        // matters for pages that open after an HTTP answer, when the latest dialog may be a
        // different one.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View content = d.findViewById(android.R.id.content);
            // The first showing dialog that holds the id wins.
            if (d.isShowing() && find(content, id) != null) return content;
        }
        return null;
    }

    /**
     * The background must be a BitmapDrawable at least 2×2 pixels, otherwise this throws.
     */
    private static int colour(View v) {
        return ((BitmapDrawable) v.getBackground()).getBitmap().getPixel(1, 1);
    }

    @Test
    public void passportDialogsOpenWithTheirViews() throws Exception {
        init();
        final Passport p = Passport.getInstance();
        // The saved account gives the login screen's drop-down one row to show.
        p.addUser("alice", "secret1", true);

        View login = screen(p::showLoginView, PassportLogin.class,
                "version:TextView privacy_agreement_tv:TextView registration_agreement_tv:TextView minorsBtn:Button "
                + "phoneRegBtn loginBtn1 qregBtn1:Button userRegBtn1 moreUserBtn:ImageButton pwdToggleBtn:ImageButton "
                + "retrieveUserTextV retrievePassTextV username:EditText password:EditText moreUserLayout:ScrollView");
        passwords(login, "password");
        // the saved accounts drop down (ButtonDefault, nb_black, rotate_180) and fold up (rotate_r180)
        find(login, "moreUserBtn").performClick();
        // When open, the drop-down must list the saved account as a Button, the first child of the
        // scroll view's inner group. A second click folds it to INVISIBLE, not GONE.
        ScrollView more = (ScrollView) find(login, "moreUserLayout");
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals("alice", ((Button) ((ViewGroup) more.getChildAt(0)).getChildAt(0)).getText().toString());
        find(login, "moreUserBtn").performClick();
        assertEquals(View.INVISIBLE, more.getVisibility());

        screen(p::showAgreementView, PassportAgreement.class,
                "isAgreeLl:LinearLayout isThinkLl:LinearLayout agreementTv:TextView thinkAgreementTv:TextView noAgreementBtn "
                + "yesAgreementBtn exitAppBtn thinkingBtn");
        screen(() -> p.showPhoneLoginView(true), PassportPhoneReg.class,
                "privacy_agreement_tv:TextView registration_agreement_tv:TextView btGetCode:Button PhoneloginBtn:Button "
                + "phoneLoginTextV:TextView backkBtn phoneRegRelativeL etPhoneNumber:EditText etAuthCode:EditText");
        View reg = screen(p::showRegView, PassportReg.class,
                "backBtn regBtn pwdToggleBtn1:ImageButton pwdToggleBtn2:ImageButton qregBtn:Button username:EditText "
                + "password1:EditText password2:EditText privacy_agreement_tv:TextView registration_agreement_tv:TextView");
        passwords(reg, "password1", "password2");
        View edit = screen(() -> p.showEditPwdView(activity, 0, "123456", "13800000000"), PassportEditPwd.class,
                "retrievePwdRelativeL verifyEditPwdBtn EditPwdText1:EditText EditPwdText2:EditText pwdToggleBtn1:ImageButton "
                + "pwdToggleBtn2:ImageButton");
        passwords(edit, "EditPwdText1", "EditPwdText2");
        screen(() -> p.showChangePwdView("alice"), PassportChangePwd.class,
                "backImageV changePwdBtn username:EditText password_old:EditText password:EditText "
                + "password_repeat:EditText");
        screen(p::showRetrieveAccountView, PassportRetrieveAccount.class, "retrieveAccountRelativeL kefuBtn:Button");
        screen(p::showRetrievePwdView, PassportRetrievePwd.class,
                "retrievePwdRelativeL confirmAccountBtn cleanAccountImageB confirmAccountEditT:EditText");
        screen(p::showRetrievePwdAView, PassportRetrievePwdA.class, "retrievePwdRelativeL kefuBtn:Button");
        screen(() -> p.showRetrievePwdBView(2, "138****0000", "a***@example.com"), PassportRetrievePwdB.class,
                "retrievePwdRelativeL mailRelativeL:RelativeLayout phoneRelativeL:RelativeLayout mailTextv:TextView "
                + "phoneTextv:TextView mailView phoneView");
        screen(() -> p.showRetrievePwdBVerify(0, "138****0000"), PassportRetrievePwdBVerify.class,
                "etPhoneOrMail:EditText tvPhoneOrMail:TextView tvPhoneNumber:TextView btGetCode:Button nextBtn "
                + "retrievePwdRelativeL etAuthCode:EditText");
        screen(() -> p.showPhoneBindView("10001", "tok", false), PassportPhoneBind.class,
                "btGetCode:Button BindBtn closeBtn etPhoneNumber:EditText etAuthCode:EditText");
        screen(() -> p.showGuestAuthentication(false, true, "10001", "msg"), NBAuthentication.class,
                "authenticationMsgTv:TextView go_Shutdown:TextView commit:TextView nb_name:EditText IDnumber:EditText");
        // An empty title; only the two buttons are checked here.
        View plain = screen(() -> new PassportDialog(activity, "", "message", "yes", "no", false).show(),
                PassportDialog.class, "dialogYES dialogNO");
        View swapped = screen(() -> new PassportDialog(activity, "title", "message", "yes", "no", true).show(),
                PassportDialog.class, "dialogTitle:RelativeLayout dialogTitleMessage:TextView dialogMessage:TextView "
                + "dialogYES:Button dialogNO:Button");
        // The last constructor argument changes each button's background colour, so the same
        // button id must give a different pixel in the two dialogs.
        for (String id : new String[]{"dialogYES", "dialogNO"}) {
            assertNotEquals(id, colour(find(plain, id)), colour(find(swapped, id)));
        }
        // these two start their logins; the looper does not run again, so their answers land nowhere
        screen(() -> p.showAutoLoginView("alice", "secret1"), PassportAutoLogin.class, "username:TextView switchUsername");
        screen(p::showGuestLoginView, PassportGuestLogin.class, "guestLoginSwitchUsername");
    }

    @Test
    public void bindAndPayPagesOpenWithTheirViews() throws Exception {
        init();
        // The login screen appears only after the looper runs, hence waitForDialog. Tapping
        // qregBtn1 must end with the game receiving 200.
        BELSANO.getInstance().login();
        PassportLogin login = waitForDialog(PassportLogin.class);
        find(login.findViewById(android.R.id.content), "qregBtn1").performClick();
        waitForCode(200);

        BELSANO.getInstance().bindPhone();
        // The bind page shows up later through the looper, and it is found by its WebView id
        // rather than as the latest dialog.
        waitFor(() -> shownWith("nbbindphone_webview") != null);
        views(shownWith("nbbindphone_webview"), "nbbindphone_webview:WebView");

        NBPayInfo pay = new NBPayInfo();
        pay.setCpOrderId("cp1");
        pay.setGoodsId("g1");
        pay.setGoodsName("gems");
        pay.setGoodsDesc("60 gems");
        pay.setOrderAmount(600);
        // The server's pay_type changes for each round. Clearing codes makes waitForCode(301) wait
        // for this round's close, because a 301 left over from the first round would otherwise
        // satisfy it at once.
        for (String type : new String[]{"wx", "ali"}) {
            server.set("pay_type", type);
            codes.clear();
            BELSANO.getInstance().pay(pay);
            waitFor(() -> shownWith("nbpay_webview") != null);
            View page = shownWith("nbpay_webview");
            views(page, "nbpay_webview:WebView nbpay_webview_close");
            // Closing the pay page must report 301 to the game.
            find(page, "nbpay_webview_close").performClick();
            waitForCode(301);
        }
    }

    @Test
    public void shareBallSidePanelAndSavePictureOpen() throws Exception {
        init();
        // All five ids are non-empty, so all five platform rows are expected to show and be
        // clickable.
        BELSANO.getInstance().setNBShare("wx1", "pyq1", "qq1", "qzone1", "wb1");
        BELSANO.getInstance().NBShare(0, "/sdcard/a.png", "", "title", "summary", "http://example.com");
        // The share sheet appears only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        View share = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        views(share, "btn_cancel");
        for (String plat : new String[]{"weixin", "pyq", "qq", "qzone", "weibo"}) {
            LinearLayout row = (LinearLayout) find(share, "layout_" + plat);
            assertTrue(plat, row.getVisibility() == View.VISIBLE && row.getChildAt(0).hasOnClickListeners());
        }
        setStatic(NBShare.class, "sShareConfigs", new HashMap<String, String>()); // static: not left to later tests

        PassportFloatView ball = PassportFloatView.getInstance(activity);
        ball.show();
        // A second of looper time lets the ball's delayed posts run before its view is checked for
        // a window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The ball's view is read from its private field, since it is not reached through a
        // dialog.
        View ballView = (View) field(ball, "mPopView");
        assertTrue(ballView.isAttachedToWindow());
        views(ballView, "barRed:ImageView pop:ImageView");

        PassportLeftPopup panel = NB.getInstance().getLeftPopupWindows();
        panel.showAtLocation(activity.getWindow().getDecorView(), Gravity.LEFT, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel.isShowing());
        View menu = panel.getContentView();
        views(menu, "mm_im_back:ImageView mm_ListV:ListView mm_WebV:WebView nbmm nb_tv_hidden");
        // nbmm must sit below the top of the panel once the panel is laid out.
        assertTrue(find(menu, "nbmm").getTop() > 0);
        ListView list = (ListView) find(menu, "mm_ListV");
        // The menu list must have at least one row, and the first row is built directly from the
        // adapter.
        assertTrue(list.getAdapter().getCount() > 0);
        // a row's icon is only what Glide loads from the menu's icon URL (no placeholder in the code)
        View row = list.getAdapter().getView(0, null, list);
        has(row, "mm_TextV:TextView mm_ImageV:ImageView mm_ImageRed:ImageView");
        assertTrue(((TextView) find(row, "mm_TextV")).getText().length() > 0);

        // The save-picture dialog is shown directly, with no looper step before the latest dialog
        // is read.
        Passport.getInstance().showSaveUserPwdView("alice", "secret1");
        View save = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        views(save, "save_user_pwd_image:ImageView save_cancel_bt:ImageView save_ok_bt:ImageView");
        Bitmap drawn = ((BitmapDrawable) ((ImageView) find(save, "save_user_pwd_image")).getDrawable()).getBitmap();
        Bitmap source = BitmapFactory.decodeResource(activity.getResources(),
                NBResFinder.getId(activity, "drawable", "nb_save_user_pwd"));
        // the code's own copy (mutable, with the account drawn on it), not the layout's resource picture
        assertTrue(drawn.isMutable() && drawn.getWidth() == source.getWidth() && drawn.getHeight() == source.getHeight());
    }
}

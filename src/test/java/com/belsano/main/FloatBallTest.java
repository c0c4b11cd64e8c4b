package com.belsano.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.belsano.helper.NBResFinder;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnreadCountChangeListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FloatBallTest extends SdkTestBase {

    private View ball;

    private int id(String name) {
        // Ids are looked up by name at run time through NBResFinder.
        return NBResFinder.getId(activity, "id", name);
    }

    private static void idle(long ms) {
        // This advances only the Robolectric main-looper clock. The wall clock, which the ball
        // uses to time presses, does not move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** OPEN_POP on, a guest logged in through the SDK, the ball added to the game's window. */
    private void loginWithBall() throws Exception {
        // The flag must be set before init and login, or no ball is added.
        ConstNB.OPEN_POP = true;
        server.set("login_mode", "guest");
        init();
        BELSANO.getInstance().login();
        waitForCode(200);
        ball = (View) field(PassportFloatView.getInstance(activity), "mPopView");
        // Idling lets the ball's delayed add to the window run.
        idle(500);
        waitFor(() -> WindowManagerGlobal.getInstance().getWindowViews().contains(ball));
    }

    private void touch(int action, float x, float y) {
        // Event times are 0, since the ball times presses by the wall clock, not by the event.
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * A press well under 150 ms: both events are made before either is dispatched. The ball times it by
     * the wall clock, so a press a stalled machine held longer (a long press, it opens nothing) is redone.
     */
    private PassportLeftPopup tapBall() throws Exception {
        // A tap counts as having opened the panel only if the field then holds a different
        // instance, compared by identity.
        Object before = field(NB.getInstance(), "mLeftPopup");
        for (;;) {
            MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0);
            MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300, 0);
            long start = System.currentTimeMillis();
            ball.dispatchTouchEvent(down);
            ball.dispatchTouchEvent(up);
            PassportLeftPopup panel = (PassportLeftPopup) field(NB.getInstance(), "mLeftPopup");
            // A started activity also counts. In that case the returned panel may still be the old
            // one, or null.
            if (panel != before || shadowOf(activity).peekNextStartedActivity() != null) return panel;
            // A tap that opened nothing is accepted, and retried, only if it took at least 150 ms.
            // Otherwise the test fails.
            assertTrue("a tap opened nothing", System.currentTimeMillis() - start >= 150);
        }
    }

    @Test
    public void ballOpensPanelAndRedPointIsAcked() throws Exception {
        server.set("pop_img", server.base() + "/page/pop.png");
        // This path does not exist on the server, so only pop_img can end up loaded.
        server.set("pop_gf_img", "/none/gf.png");
        // Item 1 gets a red point, which matches the "item" parameter of the ack below.
        server.setRedPoint(1, true);
        loginWithBall();
        ImageView pop = ball.findViewById(id("pop"));
        waitFor(() -> ball.findViewById(id("barRed")).getVisibility() == View.VISIBLE);
        // Before the panel opens, the ball shows the nb_wm_img_move resource. After it opens,
        // Glide's image replaces it.
        waitFor(() -> pop.getDrawable() != null
                && shadowOf(pop.getDrawable()).getCreatedFromResId() == NBResFinder.getId(activity, "drawable", "nb_wm_img_move"));

        PassportLeftPopup panel = tapBall();
        assertTrue(panel.isShowing());
        assertEquals(View.INVISIBLE, ball.getVisibility());
        waitFor(() -> pop.getDrawable() instanceof GlideDrawable);
        ListView lv = panel.getContentView().findViewById(id("mm_ListV"));
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("客服", ((PassportLeftPopupItemResp) lv.getAdapter().getItem(1)).getName());
        assertEquals(View.VISIBLE, kefuRed(panel));
        WebView wv = panel.getContentView().findViewById(id("mm_WebV"));
        String uid = NB.getInstance().getPFUid();
        assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith(server.base() + "/page/user?uid=" + uid + "&token="
                + NB.getInstance().getNBToken() + "&cp_uid=cp" + uid + "&game_id=1001"));

        // The view is null, the position is 1 and the id is 1. With no kefu_appkey set, the item
        // loads a page instead of QiYu.
        lv.performItemClick(null, 1, 1);   // the kefu item without an appkey: its page
        assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith(server.base() + "/page/kefu?uid=" + uid));
        waitFor(() -> server.paths().contains("/redpoint/ack"));
        assertEquals("1", server.lastParams("/redpoint/ack").get("item"));
        assertEquals(View.GONE, ball.findViewById(id("barRed")).getVisibility());
        assertEquals(View.GONE, kefuRed(panel));

        // the pages' success URLs reach Passport
        assertTrue(Passport.getInstance().isGuest());
        // The success URLs are fed straight to the client. The one carrying a mobile ends guest
        // status, and the next sets guest authentication.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, server.base() + "/belsano_g6x2hmsw_succ?uid=" + uid + "&mobile=13800000000");
        assertFalse(Passport.getInstance().isGuest());
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, server.base() + "/belsano_u0ippw2q_succ?uid=" + uid);
        assertTrue(NB.getInstance().getGuestAuthentication());

        panel.getContentView().findViewById(id("mm_im_back")).performClick();
        assertFalse(panel.isShowing());
        assertEquals(View.VISIBLE, ball.getVisibility());
    }

    @Test
    public void kefuItemOpensQiYuHiddenTapsShowDebugLogoutClosesBall() throws Exception {
        server.set("kefu_appkey", "qy-key");
        server.set("kefu_robot_id", "7");
        server.set("kefu_session_opt", "groupid");
        server.set("kefu_session_id", "9");
        // The notification extra is present at login, so the chat opens without any tap.
        activity.setIntent(new Intent().putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN", "hi"));
        loginWithBall();
        String uid = NB.getInstance().getPFUid();
        assertTrue(unicornLog().contains("openServiceActivity: title=\u8fd4\u56de"));   // the notification opened the chat
        assertTrue(unicornLog().contains("setUserInfo: userId=" + uid));

        PassportLeftPopup panel = tapBall();
        ListView lv = panel.getContentView().findViewById(id("mm_ListV"));
        WebView wv = panel.getContentView().findViewById(id("mm_WebV"));
        String page = shadowOf(wv).getLastLoadedUrl();
        ShadowLog.clear();
        lv.performItemClick(null, 1, 1);
        assertTrue(unicornLog().contains("robotId=7, staffId=0, groupId=9") && unicornLog().contains("note=uid:" + uid));
        // With an appkey, the kefu item opens QiYu and leaves the loaded page unchanged.
        assertEquals(page, shadowOf(wv).getLastLoadedUrl());

        // After 4 s the latest alert is taken as the baseline that the taps are compared against.
        idle(4000);
        View hidden = panel.getContentView().findViewById(id("nb_tv_hidden"));
        AlertDialog guestNotice = ShadowAlertDialog.getLatestAlertDialog();
        // Four taps on the hidden view show no new dialog. The fifth shows uid and cp_uid.
        for (int i = 0; i < 4; i++) hidden.performClick();
        assertSame(guestNotice, ShadowAlertDialog.getLatestAlertDialog());
        hidden.performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("uid:" + uid + "\ncp_uid:cp" + uid));

        BELSANO.getInstance().logout();
        assertFalse(panel.isShowing() || WindowManagerGlobal.getInstance().getWindowViews().contains(ball));
        assertTrue(unicornLog().endsWith("logout\n"));
    }

    /** The red point of the customer-service item (kefu_i 1) in the panel's list. */
    private int kefuRed(PassportLeftPopup panel) {
        ListView lv = panel.getContentView().findViewById(id("mm_ListV"));
        // getView builds a fresh row, so it reflects the adapter's state at this moment.
        return lv.getAdapter().getView(1, null, lv).findViewById(id("mm_ImageRed")).getVisibility();
    }

    /** QiYu reports an unread count to the listener the SDK registered last. */
    private static void unread(int count) throws Exception {
        // sListeners is a private static list, and its last entry is the listener registered last.
        List<?> listeners = (List<?>) field(Unicorn.class, "sListeners");
        ((UnreadCountChangeListener) listeners.get(listeners.size() - 1)).onUnreadCountChange(count);
    }

    @Test
    public void panelClosedByBackOrDimStripLeavesBallHalfHiddenInPlaceAndKefuRedFollowsUnread() throws Exception {
        server.set("kefu_appkey", "qy-key");
        loginWithBall();
        idle(100);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball.getLayoutParams();
        // half is the x at which half the ball lies past the right edge. For example, w=1080 and a
        // width of 100 give 1030.
        int w = activity.getResources().getDisplayMetrics().widthPixels, half = w - ball.getWidth() / 2;
        // The drag ends at 15+3w/4, which is 825 for w=1080. That is right of centre, so the ball
        // docks right, flush at w - width.
        drag(15, 15 + w * 3 / 4);
        waitFor(() -> lp.x == w - ball.getWidth() && !timerBusy(false));
        // After 2.5 s idle at the edge, the ball slides half out of view.
        idle(2500);
        waitFor(() -> !timerBusy(true));
        assertEquals(half, lp.x);

        // The unread count arrives while the panel is closed and must still show once the panel
        // opens.
        unread(3);   // before the panel opens
        PassportLeftPopup panel = tapBall();
        assertEquals(View.INVISIBLE, ball.getVisibility());
        assertEquals(View.VISIBLE, kefuRed(panel));
        idle(3000);
        panel.getContentView().findViewById(id("mm_im_back")).performClick();
        idle(3000);
        assertEquals(View.VISIBLE, ball.getVisibility());
        assertEquals(half, lp.x);

        unread(0);
        // This is a real sleep, because the double-click window is measured by the wall clock.
        Thread.sleep(500);   // a tap within 500 ms of the last is a double click
        panel = tapBall();
        assertEquals(View.GONE, kefuRed(panel));
        idle(100);
        // Point (10, 10) of the content view lies in the dim strip, and an ACTION_UP there closes
        // the panel.
        panel.getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));   // the dim strip
        assertFalse(panel.isShowing());
        idle(3000);
        assertEquals(View.VISIBLE, ball.getVisibility());
        assertEquals(half, lp.x);
    }

    private static String unicornLog() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unicorn")) sb.append(item.msg).append('\n');
        return sb.toString();
    }

    @Test
    public void ballDragsDocksFollowsGameAndLffTapOpensItsUrl() throws Exception {
        loginWithBall();
        idle(100);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball.getLayoutParams();
        int y = lp.y, w = activity.getResources().getDisplayMetrics().widthPixels;
        // Moving 5 px while held 150 ms is a long press. The ball docks to the left edge, so x
        // becomes 0.
        drag(10, 15);
        assertNull(field(NB.getInstance(), "mLeftPopup"));   // a long press is no tap
        // docked, and the animation's Timer out of the run that docked it (that run stops it unless x moved)
        waitFor(() -> lp.x == 0 && !timerBusy(false));
        drag(15, 15 + w * 3 / 4);
        // The flag is set after the drag, so only the tap below is routed to the LFF URL.
        ConstSDK.IS_SWITCH_LFF = true;
        assertNull(tapBall());   // while the ball still slides: its release starts a second slide
        assertEquals(ConstSDK.LFF_KEFU_URL, shadowOf(activity).getNextStartedActivity().getDataString());
        waitFor(() -> lp.x == w - ball.getWidth() && !timerBusy(false));
        // Each of the two drags moved 20 px down.
        assertEquals(y + 40, lp.y);
        idle(2500);
        waitFor(() -> !timerBusy(true));   // both slides have stopped (and the position is saved)
        assertEquals(w - ball.getWidth() / 2, lp.x);

        // With IS_SWITCH_LFF on, a tap on the half-hidden ball also opens the URL, not the panel.
        assertNull(tapBall());   // the half-hidden ball
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ConstSDK.LFF_KEFU_URL, view.getDataString());

        BELSANO.getInstance().onPause();
        assertEquals(View.INVISIBLE, ball.getVisibility());
        BELSANO.getInstance().onResume();
        assertEquals(View.VISIBLE, ball.getVisibility());
        BELSANO.getInstance().exit();
        waitForCode(500);
        assertFalse(PassportFloatView.ISSHOW || WindowManagerGlobal.getInstance().getWindowViews().contains(ball));
    }

    /** Presses at x, moves to x2 (20 px down), holds 150 ms (the ball times a press by the wall clock), releases. */
    private void drag(float x, final float x2) throws Exception {
        // The press is at y 300 and every move at y 320, which puts the 20 px shift into lp.y.
        touch(MotionEvent.ACTION_DOWN, x, 300);
        final long down = System.currentTimeMillis();
        waitFor(() -> {
            // Moves are repeated until 150 ms of wall time have passed, so the release counts as a
            // long press.
            touch(MotionEvent.ACTION_MOVE, x2, 320);
            return System.currentTimeMillis() - down >= 150;
        });
        touch(MotionEvent.ACTION_UP, x2, 320);
    }
}

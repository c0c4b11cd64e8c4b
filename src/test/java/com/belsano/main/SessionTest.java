package com.belsano.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A player's session: the events the SDK reports, the anti-addiction check, logout, switch and exit.
 */
public class SessionTest extends SdkTestBase {

    /**
     * In guest mode, login reports 200 without any screen being tapped. lastIndexOf picks this
     * login's content even when an earlier 200 is in the list.
     */
    private Map<String, String> loginAsGuest() throws Exception {
        server.set("login_mode", "guest");
        init();
        BELSANO.getInstance().login();
        waitForCode(200);
        return contents.get(codes.lastIndexOf(200));
    }

    /**
     * Counts the entries under the tag whose message contains part. For example, two "NBHTTP"
     * entries that mention "/game/check" give 2.
     */
    private static int logCount(String tag, String part) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) n += item.msg.contains(part) ? 1 : 0;
        return n;
    }

    @Test
    public void eventsThenLogoutForgetsTheAccount() throws Exception {
        server.set("kefu_appkey", "qy");
        init();
        waitFor(() -> server.paths().contains("/belsano/device-start"));   // sent beside the init requests, not before them
        Map<String, String> start = server.lastParams("/belsano/device-start");
        // The start report carries the game id, the device's stored uuid and a non-empty
        // signature.
        assertEquals("1001", start.get("game_id"));
        assertEquals(NBUtils.getSPUuid(activity), start.get("udid"));
        assertFalse(start.get("sign").isEmpty());
        BELSANO.getInstance().login();
        waitForDialog(PassportLogin.class).findViewById(NBResFinder.getId(activity, "id", "qregBtn1")).performClick();
        waitForCode(200);
        // The first 200 is the login under test, and its pfUid must match the uid sent in the
        // user-login report.
        Map<String, String> login = contents.get(codes.indexOf(200));
        waitFor(() -> server.paths().contains("/belsano/user-login") && server.paths().contains("/game/check"));
        assertEquals(login.get("pfUid"), server.lastParams("/belsano/user-login").get("uid"));
        // The online report is held back after login. Running the looper for GAME_ONLINE_DELAY
        // releases it.
        assertFalse(server.paths().contains("/belsano/game-online"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConstNB.GAME_ONLINE_DELAY));
        waitFor(() -> server.paths().contains("/belsano/game-online"));

        BELSANO.getInstance().logout();
        // Logout hands the game the same content that login gave, under code 400, and leaves NB
        // logged out.
        assertEquals(login, contents.get(codes.indexOf(400)));
        assertFalse(NB.getInstance().isLogined());
        assertEquals(1, logCount("Unicorn", "logout"));
        waitFor(() -> server.paths().contains("/belsano/user-logout"));
        assertEquals(login.get("pfUid"), server.lastParams("/belsano/user-logout").get("uid"));
        // the account is forgotten: the login screen, no auto-login
        BELSANO.getInstance().login();
        waitForDialog(PassportLogin.class);
    }

    @Test
    public void switchAccountAndExit() throws Exception {
        // With OPEN_POP on, the floating ball is expected to show after login and again after the
        // switch.
        ConstNB.OPEN_POP = true;
        Map<String, String> login = loginAsGuest();
        assertTrue(PassportFloatView.ISSHOW);
        // Clearing the lists makes index 0 the first result of the switch.
        codes.clear();
        contents.clear();
        BELSANO.getInstance().switchAccount();
        shadowOf(Looper.getMainLooper()).idle();
        // The switch first reports 400 with the old login's content, and then a guest login
        // reports 200 again.
        assertEquals(400, (int) codes.get(0));
        assertEquals(login, contents.get(0));
        waitForDialog(PassportGuestLogin.class);
        waitForCode(200);
        // A second of looper time lets the ball come back before ISSHOW is checked. Exit must then
        // report 500 and hide the ball.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(PassportFloatView.ISSHOW);
        BELSANO.getInstance().exit();
        waitForCode(500);
        assertFalse(PassportFloatView.ISSHOW);
    }

    @Test
    public void gameCheckShowsItsMessageLogsOutOrIsRetried() throws Exception {
        server.set("game_check_msg", "rest now");
        server.set("game_check_logout", "1");
        loginAsGuest();
        // the guest notice shows first; the check's message comes after the platform login
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "rest now".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The logout waits for the player to tap the dialog's positive button, and only then is
        // 400 reported.
        assertFalse(codes.contains(400));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(codes.contains(400) && !NB.getInstance().isLogined());

        // no answer: tried GAME_CHECK_MAX_FAILED_NUM times in all
        server.set("real_auth", "1");
        BELSANO.getInstance().login();
        NBAuthentication hold = waitForDialog(NBAuthentication.class);
        // Logs are cleared so that only this round's check attempts are counted.
        ShadowLog.clear();
        server.stop();
        // The server is restarted in finally, so a failure here still leaves it running for later
        // tests and for stopServer.
        try {
            hold.findViewById(NBResFinder.getId(activity, "id", "go_Shutdown")).performClick();
            final int[] rounds = {0};
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConstNB.GAME_ONLINE_DELAY));
                // ++rounds runs only once the count has reached the limit, so the wait ends on the
                // sixth such round. For example, with a limit of 3, the count must stay at 3 over
                // six more delays. A seventh attempt would break the equality and the wait would
                // time out.
                return logCount("NBHTTP", "/game/check") == ConstNB.GAME_CHECK_MAX_FAILED_NUM && ++rounds[0] > 5;
            });
        } finally {
            server.start();
        }
        // The "NB" tag must also log exactly one entry per attempt.
        assertEquals(ConstNB.GAME_CHECK_MAX_FAILED_NUM, logCount("NB", "/game/check"));
    }
}

/*
 * Checks the init callback: 100 with a pfid once the settings requests succeed, 101 when the
 * server refuses or cannot be reached, and a login asked during init running once init ends.
 */
package com.belsano.main;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InitTest extends SdkTestBase {

    @Test
    public void initAnswers100WithPfidAndAgainAtOnce() throws Exception {
        init();
        assertEquals(Collections.singletonMap("pfid", "cm"), contents.get(codes.indexOf(100)));
        assertTrue(server.paths().contains("/platform/game/kefu"));
        assertTrue(server.paths().contains("/passport/user/udid-users"));

        // A second init answers exactly one 100 at once, with no wait.
        codes.clear();
        BELSANO.getInstance().init(activity, game);
        assertEquals(Collections.singletonList(100), codes);
    }

    @Test
    public void serverPfidWins() throws Exception {
        server.set("pfid", "pf9");
        init();
        assertEquals("pf9", contents.get(codes.indexOf(100)).get("pfid"));
    }

    @Test
    public void refusedSettingsAnswer101() throws Exception {
        server.set("sys_fail", "1");
        BELSANO.getInstance().init(activity, game);
        waitForCode(101);
        // After a refused settings answer, the SDK stays not inited.
        assertTrue(!codes.contains(100) && !NB.getInstance().isInited());
    }

    @Test
    public void noServerAnswers101() throws Exception {
        server.stop();
        try {
            BELSANO.getInstance().init(activity, game);
            waitForCode(101);
            // With the server unreachable, the 101 content carries code "999".
            assertEquals("999", contents.get(codes.indexOf(101)).get("code"));
        } finally {
            // Restarted in finally, so later tests have a server even if an assertion fails.
            server.start();
        }
    }

    @Test
    public void loginAskedBeforeInitEndsRunsAfterIt() throws Exception {
        BELSANO.getInstance().init(activity, game);
        // login is called before the 100 answer arrives; the login dialog still appears, and 100
        // has come by then.
        BELSANO.getInstance().login();
        waitForDialog(PassportLogin.class);
        assertTrue(codes.contains(100));
    }
}

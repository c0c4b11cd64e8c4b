package com.belsano.example;

import android.app.Dialog;
import android.os.Looper;

import com.belsano.standin.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game under Robolectric (the Android host here) against the backend stand-in
 * on 127.0.0.1:18765 (META-INF/belsano.properties). -Dexample.loginMode=guest sets the stand-in
 * to guest login, so login answers 200 on a new device.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        BackendServer server = new BackendServer(18765, "test-game-key");
        server.set("login_mode", System.getProperty("example.loginMode", "account"));
        server.start();
        try {
            Robolectric.buildActivity(GameActivity.class).setup();
            Dialog shown = null;
            // The main looper is run for five seconds because the SDK delivers its HTTP answers on
            // the main thread. Without this, the init and login answers would never be handled
            // before the dialog is looked at.
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            shown = ShadowDialog.getLatestDialog();
            System.out.println("Screen shown: " + (shown != null && shown.isShowing() ? shown.getClass().getSimpleName() : "none"));
        } finally {
            server.stop();
        }
    }
}

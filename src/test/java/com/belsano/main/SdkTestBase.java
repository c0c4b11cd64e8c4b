package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belsano.helper.NBLoading;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBResult;
import com.belsano.standin.BackendServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A game on a fresh device: the backend stand-in on the port META-INF/belsano.properties names, the
 * SDK's singletons cleared, an Activity, and the results the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static BackendServer server;
    protected Activity activity;
    protected final List<Integer> codes = new ArrayList<Integer>();
    protected final List<Map<String, String>> contents = new ArrayList<Map<String, String>>();
    protected final NBResult game = new NBResult() {
        @Override
        public void onResult(int nbResultCode, Map<String, String> content) {
            codes.add(nbResultCode);
            contents.add(content);
        }
    };

    /**
     * The port of META-INF/belsano.properties, unless -Dstandin.port gives another (then the hosts
     * are pointed at it after the application has read the file).
     */
    protected static final int PORT = Integer.getInteger("standin.port", 18765);

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer(PORT, "test-game-key");
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshGame() throws Exception {
        server.reset();
        for (Class<?> c : new Class<?>[]{NB.class, BELSANO.class, Passport.class, PassportQiYu.class, NBShare.class, NBLoading.class}) {
            setStatic(c, "sInstance", null);
        }
        setStatic(PassportFloatView.class, "mFloatingLayer", null);
        PassportFloatView.ISSHOW = false;
        ConstNB.OPEN_POP = false;
        ConstSDK.IS_SWITCH_LFF = false;
        if (PORT != 18765) {
            ConstNB.API_HOST = ConstNB.EVENT_HOST = PassportConst.SDK_HOST = server.base();
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds (HTTP answers arrive from other threads).
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    protected void waitForCode(final int code) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return codes.contains(code);
            }
        });
    }

    /**
     * Waits until a dialog of that class is the one showing.
     */
    protected <T extends Dialog> T waitForDialog(final Class<T> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return type.isInstance(d) && d.isShowing();
            }
        });
        return type.cast(ShadowDialog.getLatestDialog());
    }

    protected View view(Dialog d, String id) {
        return d.findViewById(NBResFinder.getId(activity, "id", id));
    }

    protected void type(Dialog d, String id, String text) {
        ((TextView) view(d, id)).setText(text);
    }

    protected void click(Dialog d, String id) {
        view(d, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    protected void init() throws Exception {
        BELSANO.getInstance().init(activity, game);
        waitForCode(100);
    }
}

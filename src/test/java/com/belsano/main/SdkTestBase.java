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

import org.junit.After;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A game on a fresh device: the backend stand-in on the port META-INF/belsano.properties names, the
 * SDK's singletons cleared, an Activity, and the results the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Static, so one server serves a whole test class, started before its tests and stopped after
     * them.
     */
    protected static BackendServer server;
    protected Activity activity;
    /**
     * Every result the game receives, in order; codes and contents share their indexes.
     */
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
        // Drops what the previous test set on the server before anything is asked.
        server.reset();
        // These singletons are static and outlive a test; nulling sInstance makes the next
        // getInstance build a fresh one.
        for (Class<?> c : new Class<?>[]{NB.class, BELSANO.class, Passport.class, PassportQiYu.class, NBShare.class, NBLoading.class, NBHTTP.class}) {
            setStatic(c, "sInstance", null);
        }
        setStatic(PassportFloatView.class, "mFloatingLayer", null);
        setStatic(PassportFloatView.class, "isNearLeft", true);   // the ball's side, as in a new process
        setStatic(PassportFloatView.class, "stickRightX", 0f);
        // Static flags go back to their starting values so that one test's settings don't leak
        // into the next.
        PassportFloatView.ISSHOW = false;
        ConstNB.OPEN_POP = false;
        ConstSDK.IS_SWITCH_LFF = false;
        if (PORT != 18765) {
            ConstNB.API_HOST = ConstNB.EVENT_HOST = PassportConst.SDK_HOST = server.base();
        }
        // A new Activity for each test, taken through setup to resumed.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Nothing of this test may reach the next one: Robolectric drops what waits on the main looper when
     * a test ends, but not what other threads post later. So every request is let finish (its answer is
     * dropped), and every java.util.Timer of the screens (guest and auto-login check, the ball's
     * animation and position save) is let run its pending task.
     */
    @After
    public void letThreadsFinish() throws Exception {
        Object http = field(NBHTTP.class, "sInstance");
        if (http != null) {
            ExecutorService requests = (ExecutorService) field(http, "mPool");
            // shutdown lets the queued requests finish but takes no new ones. A request still open
            // after 30 seconds fails the test.
            requests.shutdown();
            assertTrue("requests still open", requests.awaitTermination(30, TimeUnit.SECONDS));
        }
        // A round that finds no busy Timer counts as quiet; a busy one resets the count.
        for (int quiet = 0, n = 0; quiet < 2; n++) {   // twice in a row: a Timer just given a task may not have woken yet
            quiet = timerBusy(true) ? 0 : quiet + 1;
            // After about 3000 rounds of 10 ms, some 30 seconds, the test fails.
            if (n > 3000) fail("a Timer still runs");
            Thread.sleep(10);
        }
    }

    /**
     * Whether a java.util.Timer thread is in a task's run, or (timed) also waits to run one; an idle
     * Timer thread waits without a timeout.
     */
    protected static boolean timerBusy(boolean timed) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            Thread.State s = t.getState();
            // Timer threads are named Timer- plus a number. WAITING without a timeout is idle, and
            // with timed false a TIMED_WAITING Timer counts as idle too.
            if (t.getName().startsWith("Timer-") && s != Thread.State.WAITING && (timed || s != Thread.State.TIMED_WAITING)) return true;
        }
        return false;
    }

    /**
     * A private field's value: of the object, or the static one when a Class is given.
     */
    protected static Object field(Object o, String name) throws Exception {
        boolean statik = o instanceof Class;
        // getDeclaredField sees only fields declared on this very class, not inherited ones.
        Field f = (statik ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(statik ? null : o);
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
        // Up to 20 seconds. Each round first runs what other threads posted to the main looper,
        // then checks.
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
     * Waits until a dialog of that class shows and returns the last one shown, also when another
     * dialog (a notice) was shown after it.
     */
    protected <T extends Dialog> T waitForDialog(final Class<T> type) throws Exception {
        final Dialog[] found = new Dialog[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    // The loop does not stop at the first match, so the last matching dialog in
                    // the list is the one returned.
                    if (type.isInstance(d) && d.isShowing()) found[0] = d;
                }
                return found[0] != null;
            }
        });
        return type.cast(found[0]);
    }

    protected View view(Dialog d, String id) {
        return d.findViewById(NBResFinder.getId(activity, "id", id));
    }

    protected void type(Dialog d, String id, String text) {
        ((TextView) view(d, id)).setText(text);
    }

    protected void click(Dialog d, String id) {
        view(d, id).performClick();
        // Runs what the click posted before returning.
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
        // init only starts the requests; 100 arrives once they have answered and the looper has
        // run.
        waitForCode(100);
    }
}

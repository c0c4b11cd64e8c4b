/*
 * Checks how the SDK's application start reads its settings. Each test builds a belsano.properties
 * text, or none, and loads a Context class through a child-first class loader that serves that
 * text as the resource. It then runs NBApplicationInit with that context. The assertions look at
 * the SDK's static settings and at log lines written under the ad SDK tags across init, login,
 * role submission and pause/resume. Startup writes static non-final fields of the config classes,
 * so each test snapshots those fields first and writes them back afterwards, keeping one test's
 * settings out of the next.
 */
package com.belsano.main;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Looper;

import com.belsano.helper.NBServerRoleSubmitTypes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App start: what BELSANOApplication reads (META-INF/belsano.properties, else the manifest
 * meta-data) and the ad SDKs it turns on.
 */
public class AppConfigTest extends SdkTestBase {
    /**
     * Maps each static field to the value it held before the test. saveConfig fills it and
     * restoreConfig writes it back.
     */
    private final Map<Field, Object> saved = new HashMap<Field, Object>();

    @Before
    public void saveConfig() throws Exception {
        // Only these four classes are snapshotted; static state in other classes is not put back.
        for (Class<?> c : new Class<?>[]{ConstNB.class, ConstSDK.class, PassportConst.class, BELSANOApplicationMethods.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only static fields are taken, so that get(null) and set(null, ...) need no
                // instance. Final ones are skipped because Field.set refuses static final fields
                // even after setAccessible.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    // Lets private fields be read and written by reflection.
                    f.setAccessible(true);
                    saved.put(f, f.get(null));
                }
            }
        }
    }

    @After
    public void restoreConfig() throws Exception {
        // Writes back every snapshotted value, nulls included, in no set order. Fields the test
        // never touched just get their own value again.
        for (Map.Entry<Field, Object> e : saved.entrySet()) e.getKey().set(null, e.getValue());
    }

    /**
     * A Context whose class is read from {@link Loader}, so its getResourceAsStream gives that file.
     */
    public static class Ctx extends ContextWrapper {
        /**
         * Public, with a single Context parameter, because appStart finds and calls exactly this
         * constructor by reflection on the reloaded class.
         */
        public Ctx(Context base) {
            super(base);
        }
    }

    /**
     * Defines the classes whose names start with prefix again (child-first); META-INF/belsano.properties
     * is props (null: there is none).
     */
    static class Loader extends ClassLoader {
        /**
         * Class names starting with this are defined by this loader itself; all other names go to
         * the parent as usual.
         */
        private final String prefix;
        /**
         * Text served as belsano.properties; null makes the file look absent.
         */
        private final String props;

        Loader(String prefix, String props) {
            // The parent is the test's own loader. It supplies both the bytes of the reloaded
            // classes and every other class, so Android, Robolectric and JUnit types stay shared.
            super(AppConfigTest.class.getClassLoader());
            this.prefix = prefix;
            this.props = props;
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Parent-first for everything else, so Context, ShadowLog and the like are the same
            // classes the test sees.
            if (!name.startsWith(prefix)) return super.loadClass(name, resolve);
            // A loader may define a name only once, and a second defineClass would throw
            // LinkageError, so an earlier definition is returned instead.
            Class<?> c = findLoadedClass(name);
            if (c != null) return c;
            // The class file is read from the parent's classpath and defined here. The result is a
            // new class with fresh static state, and its getClassLoader() is this Loader.
            try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                byte[] b = in.readAllBytes();
                return defineClass(name, b, 0, b.length);
            } catch (Exception e) {
                throw new ClassNotFoundException(name, e);
            }
        }

        @Override
        public URL getResource(String name) {
            // With props null the file is hidden here too. Otherwise the parent's URL is returned,
            // which points at the file on the test classpath, not at props.
            return props == null && name.endsWith("belsano.properties") ? null : super.getResource(name);
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            if (!name.endsWith("belsano.properties")) return super.getResourceAsStream(name);
            // The text is turned into bytes with the platform default charset.
            return props == null ? null : new ByteArrayInputStream(props.getBytes());
        }
    }

    /**
     * The test belsano.properties (ad SDKs off) pointed at the stand-in, with these changes (null
     * value: key left out).
     */
    private static String props(String... changes) throws Exception {
        Properties p = new Properties();
        // Loaded from the test classpath; if that resource were missing, load would throw
        // NullPointerException.
        p.load(AppConfigTest.class.getResourceAsStream("/META-INF/belsano.properties"));
        // All three hosts point at the test server, so every request the SDK makes in the test
        // reaches it.
        for (String key : new String[]{"API_HOST", "EVENT_HOST", "SDK_HOST"}) p.setProperty(key, server.base());
        // changes is read as key, value pairs, and an odd count makes changes[i + 1] throw
        // ArrayIndexOutOfBoundsException. For example, props("GDT_ID", "g1", "NB_SAVE_IMAGE",
        // null) sets GDT_ID=g1 and drops NB_SAVE_IMAGE.
        for (int i = 0; i < changes.length; i += 2) {
            if (changes[i + 1] == null) p.remove(changes[i]); else p.setProperty(changes[i], changes[i + 1]);
        }
        StringWriter w = new StringWriter();
        // store also writes a timestamp comment line, which a properties reader skips.
        p.store(w, null);
        return w.toString();
    }

    /**
     * What BELSANOApplication does on start, with that belsano.properties.
     */
    private static void appStart(String props) throws Exception {
        // Each call uses a new Loader, so Ctx is defined afresh with this props. The result is a
        // different class from AppConfigTest.Ctx, so it is built by reflection and can only be
        // cast to Context, which comes from the parent.
        Context ctx = (Context) new Loader(Ctx.class.getName(), props).loadClass(Ctx.class.getName())
                .getConstructor(Context.class).newInstance(RuntimeEnvironment.getApplication());
        // BELSANO itself is not reloaded here, so the settings land in the shared static fields
        // that saveConfig snapshotted.
        BELSANO.getInstance().NBApplicationInit(ctx);
    }

    private static String logs(String tag) {
        StringBuilder s = new StringBuilder();
        // Each message is followed by a newline. A test can then match consecutive lines with "\n"
        // and the last line with endsWith.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) s.append(item.msg).append('\n');
        return s.toString();
    }

    @Test
    public void propertiesWithAdIdsTurnTheAdSdksOn() throws Exception {
        // In guest mode, login finishes without any dialog click.
        server.set("login_mode", "guest");
        appStart(props("GDT_ID", "g1", "GDT_KEY", "gk", "KS_ID", "k1", "KS_APP_NAME", "Game",
                "BELSANO_EXTRA_TOUTIAO_APPID", "t1"));
        // GDT is set up during appStart already, before init runs.
        assertTrue(logs("GDTAction").contains("init: id=g1, key=gk"));
        init();
        // With the Toutiao app id set, the pfid in the 100 callback is "toutiao" rather than the
        // "cm" that InitTest expects without it.
        assertEquals("toutiao", contents.get(codes.indexOf(100)).get("pfid"));
        assertTrue(logs("AppLog").contains("appId=t1, channel=toutiao"));
        assertTrue(logs("TurboAgent").contains("appId=k1, appName=Game"));

        BELSANO.getInstance().login();
        waitForCode(200);
        assertTrue(logs("ActionUtils").contains("onLogin: method=cm_login"));
        assertTrue(logs("GameReportHelper").contains("onEventRegister: method=cm"));
        assertTrue(logs("TurboAgent").contains("onRegister"));

        Map<String, String> role = new HashMap<String, String>();
        role.put("serverId", "s1");
        role.put("serverName", "S One");
        role.put("roleId", "r1");
        role.put("roleName", "Hero");
        role.put("roleLevel", "5");
        // With no type given, the server receives ENTER_GAME and game id 1001. Both ActionUtils
        // and TurboAgent log a role creation followed by the level.
        BELSANO.getInstance().submitServerAndRole(role);
        waitFor(() -> server.paths().contains("/belsano/server-role"));
        Map<String, String> sent = server.lastParams("/belsano/server-role");
        assertEquals("ENTER_GAME S One Hero 5 1001", sent.get("type") + " " + sent.get("server_name") + " "
                + sent.get("role_name") + " " + sent.get("role_level") + " " + sent.get("game_id"));
        assertTrue(logs("ActionUtils").contains("onCreateRole: S One\nonUpdateLevel: 5"));
        assertTrue(logs("TurboAgent").contains("onGameCreateRole: Hero\nonGameUpgradeRole: 5"));
        // with a type: the values kept before stay, the level goes to GDT only
        BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.ROLE_LEVELUP, Collections.singletonMap("roleLevel", "6"));
        // Waits for the newer post by its type, because a server-role request already exists from
        // the first submission.
        waitFor(() -> "ROLE_LEVELUP".equals(server.lastParams("/belsano/server-role").get("type")));
        assertEquals("Hero 6", server.lastParams("/belsano/server-role").get("role_name") + " " + server.lastParams("/belsano/server-role").get("role_level"));
        assertTrue(logs("ActionUtils").endsWith("onUpdateLevel: 6\n"));
        // TurboAgent gets no line for the level-up, so its last line is still the level 5 from the
        // first submission.
        assertTrue(logs("TurboAgent").endsWith("onGameUpgradeRole: 5\n"));
        // an empty level is kept and sent, and reports no level
        BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.ENTER_GAME, Collections.singletonMap("roleLevel", ""));
        // Checked right after the call, with no wait. ActionUtils logs nothing for the empty
        // level, so its last line is still level 6.
        assertTrue(logs("ActionUtils").endsWith("onUpdateLevel: 6\n"));

        // Cleared so the AppLog text starts at the pause call. Its first seven characters being
        // "onPause" shows that pause was logged before resume.
        ShadowLog.clear();
        BELSANO.getInstance().onPause();
        BELSANO.getInstance().onResume();
        assertEquals("onPause", logs("AppLog").substring(0, 7));
        assertTrue(logs("AppLog").contains("onResume") && logs("TurboAgent").contains("onPagePause")
                && logs("TurboAgent").contains("onPageResume") && logs("GDTAction").contains("logAction: START_APP"));
        // Runs the tasks posted to the main looper; the permission request activity is started
        // from there.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one permission, READ_PHONE_STATE, is requested, read from the names extra of the
        // started permission request intent.
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(shadowOf(activity)
                .getNextStartedActivity().getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
    }

    @Test
    public void propertiesWithoutAdIdsOrWithAMissingKey() throws Exception {
        // With no ad ids, none of the three SDK tags logs anything, either at start or at init.
        appStart(props());
        init();
        assertEquals("", logs("GDTAction") + logs("AppLog") + logs("TurboAgent"));

        // NB_SAVE_IMAGE missing: the keys before it are in, TEST_AMOUNT_CP after it is not
        appStart(props("GDT_ID", "g2", "GDT_KEY", "gk", "BELSANO_OPEN_POP", "1", "NB_SAVE_IMAGE", null, "TEST_AMOUNT_CP", "7"));
        assertTrue(ConstNB.OPEN_POP);
        // TEST_AMOUNT_CP keeps its snapshotted value 0 although the text sets it to 7.
        assertEquals(0, ConstSDK.TEST_AMOUNT_CP);
        // GDT still starts with the new id, since the ad keys come before the missing key.
        assertTrue(logs("GDTAction").contains("init: id=g2"));
    }

    @Test
    public void withoutThePropertiesFileTheManifestMetaDataIsRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        // GDT_ID and NB_KEFU_QQ are stored as ints, so the meta-data path has to read numbers too;
        // 31 shows up as "id=31" in the GDT log.
        meta.putInt("GDT_ID", 31);
        meta.putString("GDT_KEY", "mk");
        meta.putInt("NB_KEFU_QQ", 4321);
        // Robolectric's package manager shadow lets the test replace the application's meta-data
        // bundle.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        // the SDK's own classes anew, so its constants start from their defaults
        ClassLoader sdk = new Loader("com.belsano.", null);
        Class<?> belsano = sdk.loadClass(BELSANO.class.getName());
        // Called by reflection because the reloaded class is not the BELSANO this test was
        // compiled against.
        Object instance = belsano.getMethod("getInstance").invoke(null);
        belsano.getMethod("NBApplicationInit", Context.class).invoke(instance, app);
        Field qq = sdk.loadClass(ConstSDK.class.getName()).getDeclaredField("NB_KEFU_QQ");
        qq.setAccessible(true);
        // 4321, read back from the reloaded ConstSDK, shows the value came from the meta-data and
        // not from a default.
        assertEquals(4321, qq.get(null));
        assertTrue(logs("GDTAction").contains("init: id=31, key=mk"));
    }
}

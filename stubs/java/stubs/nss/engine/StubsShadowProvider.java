// Stands in for the native casting engine (libpmplayer): clears the stand-in, and the product's engine singletons, after every test.
package stubs.nss.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map.Entry;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;

/**
 * Found through META-INF/services/org.robolectric.internal.ShadowProvider (stubs/resources);
 * Robolectric calls reset() after every test (it calls @Resetter methods only through generated
 * providers). Touches only classes the sandbox has loaded, so a reset never runs an initializer.
 * The shadows themselves are registered by robolectric.properties, not here.
 */
public class StubsShadowProvider implements ShadowProvider {
    private static final String PKG = "stubs.nss.engine.";

    @Override
    public void reset(ClassTracker classTracker) {
        if (classTracker.isClassLoaded(PKG + "EngineStandIn")) {
            EngineStandIn.reset();
        }
        if (classTracker.isClassLoaded(PKG + "ShadowNotificationManager")) {
            ShadowNotificationManager.reset();
        }
        if (classTracker.isClassLoaded(PKG + "ShadowBelongingsRecord")) {
            ShadowBelongingsRecord.reset();
        }
        if (classTracker.isClassLoaded(PKG + "ShadowBelongingsManager")) {
            ShadowBelongingsManager.reset();
        }
        if (classTracker.isClassLoaded(PKG + "ShadowPMPlayerAndroid")) {
            ShadowPMPlayerAndroid.reset();
        }
        if (classTracker.isClassLoaded(PKG + "ShadowPMCommandManager")) {
            ShadowPMCommandManager.reset();
        }
        if (classTracker.isClassLoaded(PKG + "ShadowPMPlaybackController")) {
            ShadowPMPlaybackController.reset();
        }

        // Product singletons that hold the engine's handles (or objects built on them).
        if (classTracker.isClassLoaded("nss.model.NSSServer")) {
            Object server = ReflectionHelpers.getStaticField(product("nss.model.NSSServer"), "g_NSSServer");
            if (server != null) {
                ReflectionHelpers.callInstanceMethod(server, "shutdownExecutor");
            }
            setStatic("nss.model.NSSServer", "g_NSSServer", null);
        }
        if (classTracker.isClassLoaded("nss.model.PMSystem")) {
            setStatic("nss.model.PMSystem", "g_PMSystem", null);
        }
        if (classTracker.isClassLoaded("nss.translator.common.NotificationManager")) {
            setStatic("nss.translator.common.NotificationManager", "g_Manager", null);
        }
        if (classTracker.isClassLoaded("nss.translator.PMPlayer.PMPlayerAndroid")) {
            setStatic("nss.translator.PMPlayer.PMPlayerAndroid", "m_PlayerAN", 0L);
            // The Java copy of the name the engine was given.
            setStatic("nss.translator.PMPlayer.PMPlayerAndroid", "m_DeviceName", null);
            setStatic("nss.translator.PMPlayer.PMPlayerAndroid", "m_DeviceNameHash", 0L);
        }
    }

    /** Named by string, so the stand-in does not tie itself to these classes at compile time. */
    private static Class<?> product(String className) {
        try {
            return Class.forName(className, false, StubsShadowProvider.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(String className, String field, Object value) {
        ReflectionHelpers.setStaticField(product(className), field, value);
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Entry<String, String>> getShadows() {
        return new ArrayList<>();
    }
}

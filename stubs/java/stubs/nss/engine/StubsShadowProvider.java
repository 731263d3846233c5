// Stands in for the native casting engine (libpmplayer): clears the stand-in, and the product's engine singletons, after every test.
package stubs.nss.engine;

import android.app.Activity;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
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
        awaitDiscoveryWork();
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
        if (classTracker.isClassLoaded(PKG + "ReceiverHost")) {
            ReceiverHost.reset();
        }
        if (classTracker.isClassLoaded(PKG + "ShadowNSInformWallManager")) {
            ShadowNSInformWallManager.reset();
        }
        if (classTracker.isClassLoaded(PKG + "ShadowPMDisplayViewManager")) {
            ShadowPMDisplayViewManager.reset();
        }
        if (classTracker.isClassLoaded(PKG + "ShadowPMOperationManager")) {
            ShadowPMOperationManager.reset();
        }
        if (classTracker.isClassLoaded(PKG + "ShadowPMOperation")) {
            ShadowPMOperation.reset();
        }
        if (classTracker.isClassLoaded(PKG + "CapturePipeline")) {
            CapturePipeline.reset();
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
        // The receiver host's singletons (NSSService and the engine objects it registers with).
        if (classTracker.isClassLoaded("nss.model.NSSService")) {
            setStatic("nss.model.NSSService", "g_NSSService", null);
        }
        if (classTracker.isClassLoaded("nss.translator.PMPlayer.PMConferenceHost")) {
            setStatic("nss.translator.PMPlayer.PMConferenceHost", "g_ConferenceHost", null);
        }
        if (classTracker.isClassLoaded("nss.translator.PMPlayer.PMDisplayViewManager")) {
            setStatic("nss.translator.PMPlayer.PMDisplayViewManager", "g_Manager", null);
        }
        if (classTracker.isClassLoaded("nss.translator.InformWall.NSInformWallManager")) {
            setStatic("nss.translator.InformWall.NSInformWallManager", "g_Manager", null);
        }
        if (classTracker.isClassLoaded("nss.translator.common.PMOperationManager")) {
            setStatic("nss.translator.common.PMOperationManager", "g_Manager", null);
        }
        // The capture managers hold the process's projection and capture gain.
        if (classTracker.isClassLoaded("nss.translator.PMDesktop.DisplayManager")) {
            setStatic("nss.translator.PMDesktop.DisplayManager", "g_Manager", null);
        }
        if (classTracker.isClassLoaded("nss.translator.PMDesktop.SoundManager")) {
            setStatic("nss.translator.PMDesktop.SoundManager", "g_Manager", null);
            setStatic("nss.translator.PMDesktop.SoundManager", "s_CaptureGain", 1.0f);
        }
        if (classTracker.isClassLoaded("nss.translator.PMPlayer.PMPlayerAndroid")) {
            setStatic("nss.translator.PMPlayer.PMPlayerAndroid", "m_PlayerAN", 0L);
            // The Java copy of the name the engine was given.
            setStatic("nss.translator.PMPlayer.PMPlayerAndroid", "m_DeviceName", null);
            setStatic("nss.translator.PMPlayer.PMPlayerAndroid", "m_DeviceNameHash", 0L);
        }
    }

    /**
     * The app's receiver discovery runs its scan and probe calls on background coroutines; the
     * test's app may still have some under way. They finish first, so none of them reaches the
     * engine singletons after they are cleared below (or the next test's).
     */
    private static void awaitDiscoveryWork() {
        for (Stage stage : Stage.values()) {
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (!activity.getClass().getName().equals("com.melvonex.garvodex.MainActivity")) {
                    continue;
                }
                Object discovery = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "castRepository"), "discovery");
                CoroutineScope probeScope = ReflectionHelpers.getField(discovery, "probeScope");
                Iterator<Job> work = probeScope.getCoroutineContext().get(Job.Key).getChildren().iterator();
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
                while (work.hasNext()) {
                    Job job = work.next();
                    while (!job.isCompleted() && System.nanoTime() < deadline) {
                        LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(1));
                    }
                }
            }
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

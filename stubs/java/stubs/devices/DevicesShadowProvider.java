// Stands in for the receiver box's devices (camera, HDMI input, board): clears their stand-ins after every test.
package stubs.devices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map.Entry;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;

/** Listed in META-INF/services/org.robolectric.internal.ShadowProvider (stubs/resources). */
public class DevicesShadowProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        if (classTracker.isClassLoaded("stubs.devices.ShadowCamStreamer")) {
            ShadowCamStreamer.reset();
        }
        // CamStreamer keeps its capture threads in statics; a test that ends bound leaves them set.
        if (classTracker.isClassLoaded("stubs.devices.ShadowHdmiCall")) {
            ShadowHdmiCall.reset();
        }
        // HDMIIn is a singleton with a status timer thread; the next test gets a new one.
        if (classTracker.isClassLoaded("nss.HDMI.HDMIIn")) {
            Class<?> c = product("nss.HDMI.HDMIIn");
            Object hdmi = ReflectionHelpers.getStaticField(c, "instance");
            if (hdmi != null) {
                ReflectionHelpers.callInstanceMethod(hdmi, "stopHdmiStatusTimer");
            }
            ReflectionHelpers.setStaticField(c, "instance", null);
            ReflectionHelpers.setStaticField(c, "s_PreviewHost", null);
        }
        if (classTracker.isClassLoaded("com.taldavik.v4l2cam.CamStreamer")) {
            Class<?> c = product("com.taldavik.v4l2cam.CamStreamer");
            ReflectionHelpers.setStaticField(c, "mRTSPThread", null);
            ReflectionHelpers.setStaticField(c, "mV4L2Thread", null);
        }
    }

    /** Named by string, so the stand-in does not tie itself to these classes at compile time. */
    private static Class<?> product(String className) {
        return ReflectionHelpers.loadClass(DevicesShadowProvider.class.getClassLoader(), className);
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

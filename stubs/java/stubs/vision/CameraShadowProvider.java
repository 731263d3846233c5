// Stands in for the phone's camera: stops, after every test, the camera stand-ins a test left delivering frames.
package stubs.vision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map.Entry;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/** Found through META-INF/services/org.robolectric.internal.ShadowProvider (stubs/resources). */
public class CameraShadowProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        if (classTracker.isClassLoaded("stubs.vision.ShadowCameraSource")) {
            ShadowCameraSource.reset();
        }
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

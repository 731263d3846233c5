// Stands in for Google Play services' vision module, which can't be had here: the detectors' native handle (zzn in play-services-vision-common 19.0.0) finds no module to load.
package stubs.vision;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The real zzp() loads the module through DynamiteModule, which needs Play services installed (and
 * their version meta-data in the manifest). Here it finds none and returns null, as it does on a
 * phone without the module; ShadowBarcodeDetector does the detecting instead.
 */
@Implements(className = "com.google.android.gms.internal.vision.zzn", isInAndroidSdk = false)
public class ShadowVisionNativeHandle {
    @Implementation
    protected Object zzp() {
        return null;
    }
}

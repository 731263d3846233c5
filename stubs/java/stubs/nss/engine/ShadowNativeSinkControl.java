// Stands in for the native casting engine (libpmplayer): key-frame requests from the Java media sinks.
package stubs.nss.engine;

import nss.nativepeer.NativeSinkControl;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeSinkControl.class, isInAndroidSdk = false)
public class ShadowNativeSinkControl {
    @Implementation
    protected static boolean requestKeyFrame(long nativePtr) {
        synchronized (ReceiverHost.keyFrameRequests) {
            ReceiverHost.keyFrameRequests.add(nativePtr);
        }
        return true;
    }
}

// Stands in for libv4l2cam (CamStreamer's natives) and the UVC camera and USB speaker it drives.
package stubs.devices;

import android.view.Surface;
import com.taldavik.v4l2cam.CamStreamer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * One camera, present or absent, with its size, and a speaker, present or absent. The capture
 * thread reports the camera's presence through the registered CamStreamer's OnDeviceExistChanged
 * when it starts and whenever a test plugs or unplugs the camera; the RTSP server serves nobody.
 * Static state is cleared after every test by DevicesShadowProvider.
 */
@Implements(value = CamStreamer.class, isInAndroidSdk = false)
public class ShadowCamStreamer {
    private static volatile boolean cameraPresent = true;
    private static volatile boolean speakerPresent = true;
    private static volatile String cameraId = "0";
    private static volatile int width = 1920;
    private static volatile int height = 1080;
    private static volatile String token = "";
    private static volatile CamStreamer callback;
    private static volatile int backend = -1;
    private static volatile Surface preview;

    @Implementation
    protected static int checkDeviceExist() {
        return cameraPresent ? 0 : -1;
    }

    @Implementation
    protected static String getJoinerToken() {
        return token;
    }

    @Implementation
    protected static void setJoinerToken(String joinerToken) {
        token = joinerToken;
    }

    /** The capture thread finds the camera (or not) and reports it, then leaves. */
    @Implementation
    protected static int v4l2ThreadStart() {
        report();
        return 0;
    }

    @Implementation
    protected static int v4l2ThreadStop() {
        preview = null;
        return 0;
    }

    @Implementation
    protected static int rtspStart(int port) {
        return 0;
    }

    @Implementation
    protected static int rtspStop() {
        return 0;
    }

    @Implementation
    protected static int registerCamStreamerCallBackNative(CamStreamer p) {
        callback = p;
        return 0;
    }

    @Implementation
    protected static boolean checkSpeakerExist(long san, long asl) {
        return speakerPresent;
    }

    @Implementation
    protected static int getCameraWidth() {
        return cameraPresent ? width : 0;
    }

    @Implementation
    protected static int getCameraHeight() {
        return cameraPresent ? height : 0;
    }

    @Implementation
    protected static boolean isCameraInUseNative() {
        return preview != null;
    }

    @Implementation
    protected static void setCameraBackendNative(int b) {
        backend = b;
    }

    @Implementation
    protected static void setCameraSelectionPolicyNative(int policy) {}

    @Implementation
    protected static void setCameraIdNative(String id) {}

    @Implementation
    protected static void setCameraCaptureConfigNative(int jpegQuality, int aeFpsMin, int aeFpsMax,
                                                        int previewWidth, int previewHeight) {}

    @Implementation
    protected static boolean notifyCamera2UsbPresenceNative(boolean present) {
        return false;
    }

    /** "id|facing|hwLevel|width|height": an external camera at the external hardware level. */
    @Implementation
    protected static String getCameraListNative() {
        return cameraPresent ? cameraId + "|2|4|" + width + "|" + height : "";
    }

    @Implementation
    protected static boolean getPreviewSizeNative(int[] outWH) {
        if (!cameraPresent) {
            return false;
        }
        outWH[0] = width;
        outWH[1] = height;
        return true;
    }

    @Implementation
    protected static boolean startPreviewNative(Surface surface) {
        if (!cameraPresent || surface == null) {
            return false;
        }
        preview = surface;
        return true;
    }

    @Implementation
    protected static void stopPreviewNative() {
        preview = null;
    }

    // --- the devices, for tests and trials -----------------------------------------------------

    /** A camera with this id and size is plugged in (reported if the service is running). */
    public static void plugCamera(String id, int w, int h) {
        cameraId = id;
        width = w;
        height = h;
        cameraPresent = true;
        report();
    }

    /** The camera is unplugged: the preview is lost and absence is reported. */
    public static void unplugCamera() {
        cameraPresent = false;
        CamStreamer s = callback;
        if (preview != null && s != null) {
            preview = null;
            s.OnPreviewLost();
        }
        report();
    }

    public static void setSpeakerPresent(boolean present) {
        speakerPresent = present;
    }

    /** The backend the service gave the library (CamStreamer.BACKEND_*), -1 before any. */
    public static int backend() {
        return backend;
    }

    private static void report() {
        CamStreamer s = callback;
        if (s != null) {
            s.OnDeviceExistChanged(cameraPresent ? 1 : 0);
        }
    }

    static void reset() {
        cameraPresent = true;
        speakerPresent = true;
        cameraId = "0";
        width = 1920;
        height = 1080;
        token = "";
        callback = null;
        backend = -1;
        preview = null;
    }
}

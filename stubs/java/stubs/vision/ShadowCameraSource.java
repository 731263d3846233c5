// Stands in for the phone's camera behind play-services-vision's CameraSource: the picture file named by -Dcamera.stub.picture, delivered as its preview frames.
package stubs.vision;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * start(SurfaceHolder) opens the camera (refused without the CAMERA permission, as Camera.open
 * refuses) and starts a thread that hands the picture to the source's detector as an NV21 preview
 * frame every {@link #FRAME_INTERVAL_MS}, as the real source's processing thread does with each
 * preview frame; stop() ends that thread. The file is read at each start, so a test can point the
 * setting at a new picture; with no setting the lens sees black. release() is the real one: stop,
 * then release the detector.
 */
@Implements(value = CameraSource.class, isInAndroidSdk = false)
public class ShadowCameraSource {
    public static final String PROPERTY = "camera.stub.picture";
    static final long FRAME_INTERVAL_MS = 100;
    private static final String TAG = "CameraSource";
    /** Cameras still delivering, stopped by {@link #reset()} after each test. */
    private static final Set<ShadowCameraSource> running = ConcurrentHashMap.newKeySet();

    @RealObject private CameraSource source;
    private Thread frames;

    @Implementation
    protected synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (frames != null) return source;
        Context context = fieldOfType(source, Context.class);
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Picture picture = Picture.read(System.getProperty(PROPERTY));
        Detector<?> detector = detector();
        frames = new Thread(() -> deliver(detector, picture), "CameraSource frames");
        running.add(this);
        frames.start();
        return source;
    }

    @Implementation
    protected synchronized void stop() {
        if (frames == null) return;
        frames.interrupt();
        try {
            frames.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        frames = null;
        running.remove(this);
    }

    public static void reset() {
        for (ShadowCameraSource camera : running) camera.stop();
    }

    private static void deliver(Detector<?> detector, Picture picture) {
        for (int id = 0; !Thread.currentThread().isInterrupted(); id++) {
            Frame frame = new Frame.Builder()
                    .setImageData(ByteBuffer.wrap(picture.nv21), picture.width, picture.height, ImageFormat.NV21)
                    .setId(id)
                    .setTimestampMillis(System.currentTimeMillis())
                    .setRotation(Frame.ROTATION_0)
                    .build();
            try {
                detector.receiveFrame(frame);
            } catch (Exception e) {
                Log.e(TAG, "Exception thrown from receiver.", e);
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The detector given to CameraSource.Builder, kept by the source's frame-processing runnable. */
    private Detector<?> detector() {
        for (Field field : CameraSource.class.getDeclaredFields()) {
            if (field.getType().getEnclosingClass() == CameraSource.class && Runnable.class.isAssignableFrom(field.getType())) {
                return fieldOfType(get(field, source), Detector.class);
            }
        }
        throw new IllegalStateException("CameraSource has no frame processor");
    }

    private static <T> T fieldOfType(Object owner, Class<T> type) {
        for (Field field : owner.getClass().getDeclaredFields()) {
            if (type.isAssignableFrom(field.getType())) return type.cast(get(field, owner));
        }
        throw new IllegalStateException(owner.getClass() + " has no " + type.getSimpleName());
    }

    private static Object get(Field field, Object owner) {
        try {
            field.setAccessible(true);
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A picture as the camera's NV21 preview frame: the luma of each pixel, then neutral chroma. */
    private static final class Picture {
        final int width;
        final int height;
        final byte[] nv21;

        private Picture(int width, int height) {
            this.width = width;
            this.height = height;
            nv21 = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
            Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        }

        static Picture read(String path) throws IOException {
            if (path == null || path.isEmpty()) return new Picture(640, 480);
            BufferedImage image = ImageIO.read(new File(path));
            if (image == null) throw new IOException("not a picture: " + path);
            Picture picture = new Picture(image.getWidth(), image.getHeight());
            for (int y = 0; y < picture.height; y++) {
                for (int x = 0; x < picture.width; x++) {
                    int rgb = image.getRGB(x, y);
                    int luma = (77 * ((rgb >> 16) & 0xff) + 150 * ((rgb >> 8) & 0xff) + 29 * (rgb & 0xff)) >> 8;
                    picture.nv21[y * picture.width + x] = (byte) luma;
                }
            }
            return picture;
        }
    }
}

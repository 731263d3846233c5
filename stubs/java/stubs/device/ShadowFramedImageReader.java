// Stands in for the graphics buffer queue behind an ImageReader, which Robolectric lacks on SDK 35: a reader holds the RGBA frames the screen stand-in posted to its surface and hands each out once.
package stubs.device;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Registered per test, with {@link ShadowProjectedScreen}, which posts the frames. */
@Implements(ImageReader.class)
public class ShadowFramedImageReader {
    private static final Map<Surface, ShadowFramedImageReader> readers = new WeakHashMap<>();
    @RealObject private ImageReader reader;
    private final ArrayDeque<ByteBuffer> frames = new ArrayDeque<>();
    private Surface surface;
    private ImageReader.OnImageAvailableListener listener;
    private Handler handler;

    @Implementation
    protected synchronized Surface getSurface() {
        if (surface == null) {
            surface = new Surface();
            synchronized (readers) {
                readers.put(surface, this);
            }
        }
        return surface;
    }

    @Implementation
    protected synchronized void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener,
            Handler handler) {
        this.listener = listener;
        this.handler = handler != null ? handler : new Handler(Looper.myLooper());
    }

    /** The next frame, or null when none is queued. */
    @Implementation
    protected synchronized Image acquireNextImage() {
        ByteBuffer frame = frames.poll();
        return frame == null ? null : new FrameImage(reader.getWidth(), reader.getHeight(), frame);
    }

    /** The newest frame; the older ones are dropped. */
    @Implementation
    protected synchronized Image acquireLatestImage() {
        while (frames.size() > 1) {
            frames.poll();
        }
        return acquireNextImage();
    }

    @Implementation
    protected synchronized void close() {
        frames.clear();
        listener = null;
        synchronized (readers) {
            readers.remove(surface);
        }
    }

    /** The screen posts one frame to surface; a no-op unless a reader made it. */
    static void framePosted(Surface surface, Bitmap frame) {
        ShadowFramedImageReader shadow;
        synchronized (readers) {
            shadow = readers.get(surface);
        }
        if (shadow != null) {
            shadow.post(frame);
        }
    }

    private synchronized void post(Bitmap frame) {
        ByteBuffer pixels = ByteBuffer.allocate(frame.getByteCount());
        frame.copyPixelsToBuffer(pixels);
        pixels.rewind();
        // A full queue drops its oldest frame, as the consumer is too slow.
        if (frames.size() == reader.getMaxImages()) {
            frames.poll();
        }
        frames.add(pixels);
        final ImageReader.OnImageAvailableListener l = listener;
        if (l != null) {
            handler.post(() -> l.onImageAvailable(reader));
        }
    }

    /** One RGBA_8888 frame in a single plane of tightly packed rows. */
    private static final class FrameImage extends Image {
        private final int width;
        private final int height;
        private final long timestamp = System.nanoTime();
        private final Plane[] planes;

        FrameImage(int width, int height, final ByteBuffer pixels) {
            this.width = width;
            this.height = height;
            final int rowStride = width * 4;
            planes = new Plane[] { new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return pixels; }
            } };
        }

        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() {}
    }
}

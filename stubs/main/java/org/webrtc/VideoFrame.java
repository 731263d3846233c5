// Stand-in for WebRTC's Android classes (org.webrtc), written for this project's callers.
package org.webrtc;

import android.graphics.Matrix;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One reference-counted frame. It starts with one reference, owned by whoever receives it.
 */
public class VideoFrame {
    public interface Buffer {}

    /** A frame held in a GL texture. */
    public interface TextureBuffer extends Buffer {
        enum Type { OES }

        Type getType();
        int getTextureId();
        /** Maps the unit square of texture coordinates onto the picture. */
        Matrix getTransformMatrix();
    }

    /** Told the number of references left after each release. */
    public interface ReleaseListener {
        void onRelease(int remaining);
    }

    private final Buffer buffer;
    private final ReleaseListener releaseListener;
    private final AtomicInteger refCount = new AtomicInteger(1);

    public VideoFrame(Buffer buffer, ReleaseListener releaseListener) {
        this.buffer = buffer;
        this.releaseListener = releaseListener;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public void retain() {
        refCount.incrementAndGet();
    }

    public void release() {
        int remaining = refCount.decrementAndGet();
        if (remaining < 0) {
            throw new IllegalStateException("VideoFrame released more often than retained");
        }
        if (releaseListener != null) {
            releaseListener.onRelease(remaining);
        }
    }
}

// Stands in for the phone's hardware video encoder's input surface, which Robolectric's MediaCodec lacks.
package stubs.device;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Robolectric's MediaCodec shadow (kept for everything else) with the two surface-input calls it
 * leaves native: createInputSurface gives a Surface the encoder is fed through, and
 * signalEndOfInputStream ends the stream as a codec does, with an empty end-of-stream output
 * buffer. Nothing draws real pictures into the surface here, so no frame comes out of it.
 */
@Implements(value = MediaCodec.class)
public class ShadowEncoderInputSurface extends ShadowMediaCodec {
    /** Input surfaces made in this process, one per encoder configured for surface input. */
    public static final AtomicInteger inputSurfaces = new AtomicInteger();

    @Implementation
    protected Surface createInputSurface() {
        inputSurfaces.incrementAndGet();
        return new Surface(new SurfaceTexture(false));
    }

    @Implementation
    protected void signalEndOfInputStream() {
        int index = native_dequeueInputBuffer(0);
        if (index >= 0) {
            native_queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }
}

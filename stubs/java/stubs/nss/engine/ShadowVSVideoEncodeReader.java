// Stands in for the native casting engine (libpmplayer): the sink of the Java H.264 encoder's output and pressure reports.
package stubs.nss.engine;

import java.util.ArrayList;
import java.util.List;
import nss.translator.PMDesktop.VSVideoEncodeReader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine takes every encoded frame (it copies the bytes before returning, as the pooled buffer
 * is reused) and every encode-pressure report; both are kept for tests.
 */
@Implements(value = VSVideoEncodeReader.class, isInAndroidSdk = false)
public class ShadowVSVideoEncodeReader {
    private static final List<byte[]> frames = new ArrayList<>();
    private static final List<int[]> pressure = new ArrayList<>();

    @Implementation
    protected boolean DeliverEncodedDataAN(long EncoderAN, VSVideoEncodeReader.OutputBufferInfo Buf) {
        if (Buf == null || Buf.buffer == null) {
            return false;
        }
        byte[] copy = new byte[Buf.size];
        Buf.buffer.duplicate().get(copy, 0, Math.min(copy.length, Buf.buffer.remaining()));
        synchronized (frames) {
            frames.add(copy);
        }
        return true;
    }

    @Implementation
    protected void NotifyEncodePressureAN(long EncoderAN, int level, int reason) {
        synchronized (pressure) {
            pressure.add(new int[] {level, reason});
        }
    }

    /** The encoded frames delivered so far (copies), in order. */
    public static List<byte[]> frames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    static void reset() {
        synchronized (frames) {
            frames.clear();
        }
        synchronized (pressure) {
            pressure.clear();
        }
    }
}

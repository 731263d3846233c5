// Stands in for the native casting engine (libpmplayer): the sink of the Java H.264 encoder's output.
package stubs.nss.engine;

import nss.translator.PMDesktop.VSVideoEncodeReader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine takes every encoded frame that has a buffer. */
@Implements(value = VSVideoEncodeReader.class, isInAndroidSdk = false)
public class ShadowVSVideoEncodeReader {
    @Implementation
    protected boolean DeliverEncodedDataAN(long EncoderAN, VSVideoEncodeReader.OutputBufferInfo Buf) {
        return Buf != null && Buf.buffer != null;
    }
}

// Stands in for the receiver box's HDMI-in audio capture (AudioRecord's driver): the HDMI source's sound as 16-bit PCM.
package stubs.devices;

import android.media.AudioRecord;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's ShadowAudioRecord where it is named in @Config(shadows=...): the driver
 * answers the minimum buffer in whole frames (20 ms), and a read blocks for as long as the data
 * it returns lasts, filled with a 1 kHz tone.
 */
@Implements(AudioRecord.class)
public class ShadowHdmiAudioIn {
    private static final int RATE = 44100;
    private long frames;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return sampleRate / 50 * channelCount * 2;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return 0;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        int count = sizeInBytes / 4;
        for (int i = 0; i < count; i++, frames++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 1000 * frames / RATE));
            for (int c = 0; c < 2; c++) {
                audioData[offsetInBytes + i * 4 + c * 2] = (byte) s;
                audioData[offsetInBytes + i * 4 + c * 2 + 1] = (byte) (s >> 8);
            }
        }
        try {
            Thread.sleep(count * 1000L / RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return count * 4;
    }
}

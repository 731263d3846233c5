package com.dorrovik.libavacast.sink;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Synchronous {@link MediaCodec} video decoder rendering to a {@link Surface}.
 */
public final class SinkVideoDecoder {

    public static final long INPUT_TIMEOUT_US = 100_000; // 100 ms
    /** Bit set in a {@link #decode} result when the access unit was dropped. */
    public static final int INPUT_DROPPED = 1 << 30;

    /** Receives the displayed (cropped) video dimensions. */
    public interface SizeListener {
        void onVideoSize(int width, int height);
    }

    public final MediaCodec codec;
    public final SizeListener sizeListener;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /** Access units dropped because no input buffer was available. */
    public long droppedCount;

    public SinkVideoDecoder(
            Surface surface,
            String mime,
            int width,
            int height,
            SizeListener sizeListener
    ) throws IOException {
        this.sizeListener = sizeListener;

        codec = MediaCodec.createDecoderByType(mime);

        // A zero or negative dimension falls back to 1920x1080.
        MediaFormat format = MediaFormat.createVideoFormat(mime,
                width > 0 ? width : 1920, height > 0 ? height : 1080);

        try {
            codec.configure(format, surface, null, 0);
            codec.start();
        } catch (RuntimeException e) {
            // The constructor throws, so no caller could release the codec; release it here.
            codec.release();
            throw e;
        }
    }

    /** Renders every output buffer that is ready and returns how many were rendered. */
    public final int drainOutputs() {
        int rendered = 0;
        for (;;) {
            // Timeout 0 makes this non-blocking; the loop ends on any negative code other than a
            // format change.
            int outIdx = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (outIdx >= 0) {
                // true sends the frame to the Surface.
                codec.releaseOutputBuffer(outIdx, true);
                rendered++;
                continue;
            }
            if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = codec.getOutputFormat();
                if (sizeListener != null) {
                    // Crop bounds are inclusive: crop-left 0 and crop-right 1919 give 1920.
                    // Without crop keys the full buffer width is used.
                    int w = newFormat.containsKey("crop-left") && newFormat.containsKey("crop-right") ?
                            newFormat.getInteger("crop-right") - newFormat.getInteger("crop-left") + 1 :
                            newFormat.getInteger(MediaFormat.KEY_WIDTH);
                    int h = newFormat.containsKey("crop-top") && newFormat.containsKey("crop-bottom") ?
                            newFormat.getInteger("crop-bottom") - newFormat.getInteger("crop-top") + 1 :
                            newFormat.getInteger(MediaFormat.KEY_HEIGHT);

                    // A non-positive size is never reported to the listener.
                    if (w > 0 && h > 0) {
                        sizeListener.onVideoSize(w, h);
                    }
                }
                continue;
            }
            break; // no output ready
        }
        return rendered;
    }

    public int decode(byte[] data, long ptsUs) {
        return decodeWaiting(data, ptsUs, INPUT_TIMEOUT_US);
    }

    /**
     * @param data      one complete access unit
     * @param ptsUs     presentation timestamp in microseconds
     * @param waitUs    how long to wait for a free input buffer before dropping, in microseconds
     * @return number of frames rendered, possibly OR-ed with {@link #INPUT_DROPPED}
     */
    public int decodeWaiting(byte[] data, long ptsUs, long waitUs) {
        int rendered = 0;

        // Deadline in nanoseconds: waitUs times 1000, so the default 100_000 µs gives 100_000_000
        // ns, i.e. 100 ms.
        long deadline = System.nanoTime() + waitUs * 1_000L;

        // do-while makes at least one input attempt even when waitUs is zero or negative.
        do {
            // Polls in 2 ms steps so outputs keep being drained between attempts, since a decoder
            // whose outputs are not released may hold on to its input buffers.
            int inIdx = codec.dequeueInputBuffer(2_000); // 2 ms

            if (inIdx >= 0) {
                ByteBuffer inBuf = codec.getInputBuffer(inIdx);
                if (inBuf != null) {
                    inBuf.clear();
                    inBuf.put(data);
                }
                codec.queueInputBuffer(inIdx, 0, data.length, ptsUs, 0);
                return rendered + drainOutputs();
            }

            // No input slot yet — keep draining while waiting
            rendered += drainOutputs();

        } while (System.nanoTime() < deadline);

        droppedCount++;
        // Logs the 1st, 101st, 201st drop and so on, so sustained drops don't flood the log.
        if (droppedCount % 100 == 1) {
            Log.w("SinkVideoDecoder", "No input buffer after " + (waitUs / 1000) + " ms, dropped " + droppedCount + " access units so far");
        }

        // Bit 30 sits clear of any realistic rendered count; callers test the bit and mask it off
        // to get the count.
        return rendered | INPUT_DROPPED;
    }

    /** The underlying codec's name. */
    public String getName() {
        return codec.getName();
    }

    /**
     * Whether the codec is hardware-accelerated. Before API 29, Android's
     * software codecs are recognized by their name prefix.
     */
    public boolean isHardware() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return codec.getCodecInfo().isHardwareAccelerated();
        }
        String name = codec.getName();
        // These prefixes mark Android's own software codecs.
        return !name.startsWith("OMX.google.") && !name.startsWith("c2.android.");
    }

    public void release() {
        try {
            codec.stop();
        } catch (RuntimeException e) {
            Log.w("SinkVideoDecoder", "stop failed", e);
        } finally {
            // Runs even when stop throws.
            codec.release();
        }
    }
}

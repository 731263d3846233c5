/*
 * Feeds hand-built access units into a VideoSink and checks two things: the ready callback, which
 * carries the size the sink reads from the stream's parameter set, and whether packets are passed
 * on. sink builds a ConnectionManager whose callback records ready events and counts data packets,
 * maps view 4 to connection 9, and creates the sink through PeerRegistry. Bits writes an HEVC SPS
 * bit by bit for the h265 case.
 */
package sdktest.cast;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.garvodex.sink.ConnectionManager;
import app.garvodex.sink.VideoSink;

import com.dorrovik.libavacast.cast.ConnInfo;
import com.dorrovik.libavacast.cast.IConnectionCallback;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nss.nativepeer.PeerRegistry;

import org.jcodec.codecs.h264.H264Utils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.nss.engine.ReceiverHost;

/** The cast sink reads the frame size from the stream's SPS before it announces the video. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpsParsingTest {
    private final List<String> ready = new ArrayList<>();
    private int packets;

    /** A sink on view 4, whose cast is connection 9. */
    private VideoSink sink(int codec) {
        ConnectionManager connections = new ConnectionManager();
        connections.callback = new IConnectionCallback() {
            @Override public void OnConnAdd(int id, ConnInfo info) {}
            @Override public void OnConnDel(int id, String reason) {}
            @Override public void OnConnCastStart(int id) {}
            @Override public void OnConnCastStop(int id) {}
            @Override public void OnVidCastReady(int id, int[] size, String codec) { ready.add(id + " " + codec + " " + size[0] + "x" + size[1]); }
            @Override public void OnVidCastData(int id, byte[] data, long pts) { packets++; }
        };
        // This entry is why the ready events name connection 9.
        connections.viewConnections.put(4, 9);
        PeerRegistry.registerFactory("test-sink", ptr -> new VideoSink(connections.peerManager, ptr));
        VideoSink sink = (VideoSink) PeerRegistry.createPeer("test-sink", 0x5150 + codec, 4);
        // As the tests' ready strings show, codec 5 yields h264 and codec 0 yields h265.
        sink.onVideoFormat(codec, 0, 0);
        return sink;
    }

    @Test
    public void h264CroppedSize() {
        // 1080 is not a multiple of H.264's 16-pixel macroblock, so the reported 1920x1080 must
        // come from the SPS's cropped size, not its coded one.
        sink(5).onPacketReceived(ReceiverHost.h264KeyFrame(1920, 1080), 0, 0);
        assertEquals(List.of("9 h264 1920x1080"), ready);
        assertEquals(1, packets);
    }

    @Test
    public void h265IsToldByItsVpsAndCroppedByTheConformanceWindow() {
        Bits sps = new Bits();
        sps.u(0, 4).u(0, 3).u(1, 1);                              // vps id, max sub-layers - 1, nesting
        // The 8 + 32 + 4 + 44 + 8 bits fill the 96-bit general profile, tier and level block. With
        // max sub-layers - 1 at 0, no sub-layer fields follow.
        sps.u(0x01, 8).u(0x60000000, 32).u(0x9, 4).u(0, 44).u(120, 8); // profile, tier and level
        sps.ue(0).ue(1).ue(1920).ue(1088);                        // sps id, 4:2:0, coded size
        sps.u(1, 1).ue(0).ue(0).ue(0).ue(4);                      // conformance window: 8 rows off
        sps.ue(0).ue(0).u(1, 1);                                  // bit depths, stop bit
        ByteArrayOutputStream au = new ByteArrayOutputStream();
        au.writeBytes(new byte[] {0, 0, 0, 1, 0x40, 0x01, 0x0c, 0x01}); // VPS
        // Header bytes 0x42 0x01 carry NAL type 0x42 >> 1 = 33, the HEVC SPS. Only the payload
        // after them is escaped.
        au.writeBytes(new byte[] {0, 0, 0, 1, 0x42, 0x01});
        au.writeBytes(sps.escaped());
        au.writeBytes(new byte[] {0, 0, 0, 1, 0x26, 0x01, (byte) 0xaf});   // IDR slice
        sink(0).onPacketReceived(au.toByteArray(), 0, 0);
        // Coded height 1088 with a bottom offset of 4: in 4:2:0 each unit is two rows, so 1088 - 4
        // * 2 = 1080.
        assertEquals(List.of("9 h265 1920x1080"), ready);
    }

    @Test
    public void withoutAnSpsTheSinkWaitsAndAsksForAKeyFrameOnceASecond() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60)); // the receiver has been up a while
        VideoSink sink = sink(5);
        byte[] slice = {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x02, 0x03};
        // Two slices arrive at the same clock time and a third 1000 ms later. Only the first and
        // third ask for a key frame, and each request names this sink's pointer.
        sink.onPacketReceived(slice, 0, 0);
        sink.onPacketReceived(slice, 0, 33_333);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        sink.onPacketReceived(slice, 0, 66_666);
        assertEquals(List.of(sink.nativePtr, sink.nativePtr), ReceiverHost.keyFrameRequests());
        // Slices seen before any SPS are not passed on as data.
        assertEquals(0, packets);
        sink.onPacketReceived(ReceiverHost.h264KeyFrame(640, 480), 0, 99_999);
        assertEquals(List.of("9 h264 640x480"), ready);
    }

    /** A bit writer for a parameter set, escaped as it travels in a NAL unit. */
    private static final class Bits {
        private final StringBuilder bits = new StringBuilder();

        /**
         * Appends the low count bits of value, most significant first.
         */
        Bits u(long value, int count) {
            for (int i = count - 1; i >= 0; i--) bits.append((value >> i & 1) == 1 ? '1' : '0');
            return this;
        }

        /**
         * Exp-Golomb code: n = floor(log2(value + 1)) zeros, then value + 1 in n + 1 bits. For 4,
         * value + 1 is 5 and n is 2, so the bits are 00 then 101.
         */
        Bits ue(int value) {
            int n = 32 - Integer.numberOfLeadingZeros(value + 1) - 1;
            return u(0, n).u(value + 1, n + 1);
        }

        /**
         * Pads with zeros to a whole byte after the stop bit, packs the bits, then lets escapeNAL
         * insert emulation-prevention bytes. The output buffer is twice the raw size so the
         * inserted bytes fit.
         */
        byte[] escaped() {
            while (bits.length() % 8 != 0) bits.append('0');
            ByteBuffer raw = ByteBuffer.allocate(bits.length() / 8);
            for (int i = 0; i < bits.length(); i += 8) raw.put((byte) Integer.parseInt(bits.substring(i, i + 8), 2));
            raw.flip();
            ByteBuffer out = ByteBuffer.allocate(raw.remaining() * 2);
            H264Utils.escapeNAL(raw, out);
            out.flip();
            byte[] b = new byte[out.remaining()];
            out.get(b);
            return b;
        }
    }
}

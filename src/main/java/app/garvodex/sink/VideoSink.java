/*
 * Turns the packets of one native cast sink into vendor callbacks on the connection that the
 * session maps to this sink's view id. Format callbacks from the native side store the video codec
 * and size and the audio format in volatile fields, which the packet path reads later. For video,
 * the first packet on a connection must yield a frame size before OnVidCastReady is sent. That
 * size is read from the H.264 or H.265 SPS in the packet's Annex B data, or taken from the stored
 * format; until one is found, packets are dropped and keyframes requested. Audio readiness goes
 * through the owner's shared sets, so each connection gets one ready call whether it comes from
 * here or from sendAudioCastReady.
 */
package app.garvodex.sink;

import android.os.SystemClock;
import android.util.Log;

import com.dorrovik.libavacast.cast.IConnectionCallback;
import com.dorrovik.libavacast.media.VSAudioFormat;

import nss.nativepeer.AudioFormatReceiver;
import nss.nativepeer.NativePeer;
import nss.nativepeer.NativeSinkControl;
import nss.nativepeer.PacketReceiver;
import nss.nativepeer.PeerRegistry;
import nss.nativepeer.VideoFormatReceiver;

/**
 * Adapts one native cast sink to the vendor callbacks, delivering its video and audio streams
 * on the connection casting its view.
 */
public final class VideoSink implements NativePeer, PacketReceiver, AudioFormatReceiver, VideoFormatReceiver {

    public final PeerManager owner;
    public final long nativePtr;
    /**
     * Taken from PeerRegistry at construction; a negative value skips the lookup at 277, so such a
     * sink never finds a connection and drops every packet.
     */
    public final int viewId;

    /**
     * Volatile so the packet path sees values written by the format callbacks. The constructor
     * sets codec to -1, so until onVideoFormat arrives the codec is detected from the NAL units.
     */
    public volatile int codec;
    public volatile int width;
    public volatile int height;
    public volatile VSAudioFormat audioFormat;
    /**
     * Set on the first packet without a connection and never cleared in this class, so the warning
     * is logged once per sink.
     */
    public volatile boolean noConnectionWarned;
    /**
     * Starts at 0, so the first keyframe request goes out at once, provided the elapsedRealtime
     * clock is past the throttle interval.
     */
    public volatile long lastKeyFrameRequestMs;

    public VideoSink(PeerManager owner, long nativePtr) {
        this.owner = owner;
        this.codec = -1;
        this.nativePtr = nativePtr;
        this.viewId = PeerRegistry.viewIdOf(nativePtr);
    }

    @Override
    public final long getNativePtr() {
        return nativePtr;
    }

    @Override
    public final void onVideoFormat(int codecId, int frameWidth, int frameHeight) {
        codec = codecId;
        width = frameWidth;
        height = frameHeight;
        Log.i(PeerManager.TAG, this + " video format codec " + codecId + ", "
                + frameWidth + "x" + frameHeight);
    }

    @Override
    public final void onAudioFormat(int codecId, int sampleRate, int channels, int bytesPerSample,
                                    int frameBytes) {
        // Replaced as a whole object, so a reader that copies the field once sees one consistent
        // format.
        audioFormat = new VSAudioFormat(codecId, sampleRate, channels, bytesPerSample, frameBytes);
        Log.i(PeerManager.TAG, this + " audio format " + audioFormat);
        // Announce the audio channel now if the connection is already known.
        owner.sendAudioCastReady(this);
    }

    @Override
    public final void onPacketReceived(byte[] sampleData, int streamIndex, long timeStampUs) {
        // Looked up on every packet, so a connection mapped after the sink was created is picked
        // up by the next packet.
        Integer viewConnection = viewId >= 0
                ? owner.session.viewConnections.get(viewId) : null;
        int connection = viewConnection != null ? viewConnection : 0;
        if (connection == 0) {
            if (!noConnectionWarned) {
                noConnectionWarned = true;
                Log.w(PeerManager.TAG, this + " has no connection yet, casting views "
                        + owner.session.viewConnections.toString());
            }
            return;
        }

        // Microseconds to milliseconds with truncation: 1,234,567 µs gives 1234 ms.
        long pts = timeStampUs / 1000;
        if (streamIndex == 0) {
            IConnectionCallback callback = owner.session.callback;
            if (callback == null || sampleData.length == 0) return;
            // Codec detection and SPS parsing run only until the connection is in videoCastReady;
            // after that every packet goes straight to OnVidCastData.
            if (!owner.videoCastReady.contains(connection)) {
                // Codec ids 7 and 5 fix H.265 and H.264; otherwise a VPS NAL unit marks H.265.
                boolean h265;
                if (codec == 7) {
                    h265 = true;
                } else if (codec != 5) {
                    h265 = false;
                    int pos = 0;
                    while ((pos = AnnexB.findNalUnit(sampleData, pos)) >= 0) {
                        // The H.265 nal_unit_type sits in bits 1 to 6 of the first header byte, at
                        // the offset findNalUnit returns.
                        if ((sampleData[pos] >> 1 & 0x3f) == 32) {
                            h265 = true;
                            break;
                        }
                    }
                } else {
                    h265 = false;
                }

                // Find the SPS and read the cropped frame size from it.
                ServiceEndpoint resolution = null;
                int searchFrom = 0;
                while (true) {
                    int nalStart = AnnexB.findNalUnit(sampleData, searchFrom);
                    if (nalStart < 0) break;
                    // The NAL unit ends at the next 00 00 01 or 00 00 00 01 start code.
                    int nalEnd = nalStart;
                    while (true) {
                        // Fewer than three bytes left cannot hold a start code, so the unit runs
                        // to the end of the buffer.
                        if (nalEnd + 2 >= sampleData.length) {
                            nalEnd = -1;
                            break;
                        }
                        if (sampleData[nalEnd] == 0 && sampleData[nalEnd + 1] == 0) {
                            byte third = sampleData[nalEnd + 2];
                            if (third == 1) break;
                            // For a four-byte start code the scan stops on its first zero, so that
                            // zero is not counted as part of this unit.
                            if (third == 0 && nalEnd + 3 < sampleData.length
                                    && sampleData[nalEnd + 3] == 1) {
                                break;
                            }
                        }
                        nalEnd++;
                    }
                    if (nalEnd < 0) {
                        nalEnd = sampleData.length;
                    }
                    // The next search begins at the start code that ended this unit; the breaks at
                    // 389 and 489 mean only the first SPS in a packet is used.
                    searchFrom = nalEnd;
                    if (h265) {
                        // Type 33 is the H.265 SPS; the length check requires at least one payload
                        // byte after the two-byte header.
                        if (nalEnd - nalStart > 2 && (sampleData[nalStart] >> 1 & 0x3f) == 33) {
                            int[] size;
                            try {
                                BitReader reader = new BitReader(
                                        AnnexB.unescapeRbsp(sampleData, nalStart + 2, nalEnd));
                                // Skips the 4-bit VPS id, reads the sub-layer count, then skips
                                // the temporal nesting flag and the 96-bit general profile, tier
                                // and level block.
                                reader.skipBits(4);
                                int maxSubLayersMinus1 = reader.readBits(3);
                                reader.skipBits(1);
                                reader.skipBits(96);
                                boolean[] subLayerProfilePresent = new boolean[maxSubLayersMinus1];
                                boolean[] subLayerLevelPresent = new boolean[maxSubLayersMinus1];
                                for (int layer = 0; layer < maxSubLayersMinus1; layer++) {
                                    subLayerProfilePresent[layer] = reader.readBits(1) == 1;
                                    subLayerLevelPresent[layer] = reader.readBits(1) == 1;
                                }
                                // When sub-layers exist, their flag pairs are padded with 2-bit
                                // reserved fields up to eight entries.
                                if (maxSubLayersMinus1 > 0) {
                                    for (int layer = maxSubLayersMinus1; layer < 8; layer++) {
                                        reader.skipBits(2);
                                    }
                                }
                                for (int layer = 0; layer < maxSubLayersMinus1; layer++) {
                                    if (subLayerProfilePresent[layer]) {
                                        reader.skipBits(88);
                                    }
                                    if (subLayerLevelPresent[layer]) {
                                        reader.skipBits(8);
                                    }
                                }
                                // SPS id, then chroma format; for 3 (4:4:4) a separate colour
                                // plane flag follows.
                                reader.readUnsignedExpGolomb();
                                int chromaFormatIdc = reader.readUnsignedExpGolomb();
                                if (chromaFormatIdc == 3) {
                                    reader.skipBits(1);
                                }
                                int spsWidth = reader.readUnsignedExpGolomb();
                                int spsHeight = reader.readUnsignedExpGolomb();
                                // Conformance window offsets are in chroma units. Horizontal
                                // offsets are doubled for chroma formats 1 and 2, vertical ones
                                // for format 1 only; e.g. height 1088 with bottom offset 4 in
                                // 4:2:0 gives 1080.
                                if (reader.readBits(1) == 1) {
                                    int cropLeft = reader.readUnsignedExpGolomb();
                                    int cropRight = reader.readUnsignedExpGolomb();
                                    int cropTop = reader.readUnsignedExpGolomb();
                                    int cropBottom = reader.readUnsignedExpGolomb();
                                    spsWidth -= (cropLeft + cropRight)
                                            * (chromaFormatIdc != 1 && chromaFormatIdc != 2 ? 1 : 2);
                                    spsHeight -= (cropTop + cropBottom) * (chromaFormatIdc == 1 ? 2 : 1);
                                }
                                size = spsWidth > 0 && spsHeight > 0 ? new int[]{spsWidth, spsHeight} : null;
                            } catch (IndexOutOfBoundsException e) {
                                size = null;
                            }
                            // ServiceEndpoint carries the codec name in host, the width in port
                            // and the height in type, as read at 492 to 508.
                            resolution = new ServiceEndpoint("h265", size != null ? size[0] : 0,
                                    size != null ? size[1] : 0);
                            break;
                        }
                    } else if (nalEnd - nalStart > 1 && (sampleData[nalStart] & 0x1f) == 7) {
                        int[] size;
                        try {
                            BitReader reader = new BitReader(
                                    AnnexB.unescapeRbsp(sampleData, nalStart + 1, nalEnd));
                            // profile_idc, then 16 bits of constraint flags and level, then the
                            // SPS id.
                            int profileIdc = reader.readBits(8);
                            reader.skipBits(16);
                            reader.readUnsignedExpGolomb();
                            int chromaFormatIdc;
                            // Only the listed profiles carry chroma format, bit depth and scaling
                            // list fields; every other profile implies 4:2:0.
                            if (profileIdc != 100 && profileIdc != 110 && profileIdc != 122
                                    && profileIdc != 244 && profileIdc != 44 && profileIdc != 83
                                    && profileIdc != 86 && profileIdc != 118 && profileIdc != 128
                                    && profileIdc != 138 && profileIdc != 139 && profileIdc != 134
                                    && profileIdc != 135) {
                                chromaFormatIdc = 1;
                            } else {
                                chromaFormatIdc = reader.readUnsignedExpGolomb();
                                if (chromaFormatIdc == 3) {
                                    reader.skipBits(1);
                                }
                                reader.readUnsignedExpGolomb();
                                reader.readUnsignedExpGolomb();
                                reader.skipBits(1);
                                if (reader.readBits(1) == 1) {
                                    // Skip the scaling lists.
                                    int listCount = chromaFormatIdc != 3 ? 8 : 12;
                                    for (int list = 0; list < listCount; list++) {
                                        if (reader.readBits(1) == 1) {
                                            int listSize = list < 6 ? 16 : 64;
                                            int nextScale = 8;
                                            int lastScale = 8;
                                            for (int entry = 0; entry < listSize; entry++) {
                                                if (nextScale != 0) {
                                                    // Each delta is added modulo 256. Once nextScale
                                                    // reaches 0, no more deltas are read for that list;
                                                    // e.g. lastScale 8 and delta -8 give 0.
                                                    nextScale = (reader.readSignedExpGolomb() + lastScale + 256) % 256;
                                                }
                                                if (nextScale != 0) {
                                                    lastScale = nextScale;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // log2_max_frame_num, then the picture order count type, whose extra
                            // fields depend on its value.
                            reader.readUnsignedExpGolomb();
                            int picOrderCntType = reader.readUnsignedExpGolomb();
                            if (picOrderCntType == 0) {
                                reader.readUnsignedExpGolomb();
                            } else if (picOrderCntType == 1) {
                                reader.skipBits(1);
                                reader.readSignedExpGolomb();
                                reader.readSignedExpGolomb();
                                int refFrameCount = reader.readUnsignedExpGolomb();
                                for (int frame = 0; frame < refFrameCount; frame++) {
                                    reader.readSignedExpGolomb();
                                }
                            }
                            // Reference frame count and gaps flag, then the size in macroblocks
                            // and map units, each coded minus one.
                            reader.readUnsignedExpGolomb();
                            reader.skipBits(1);
                            int widthInMbs = reader.readUnsignedExpGolomb() + 1;
                            int heightInMapUnits = reader.readUnsignedExpGolomb() + 1;
                            int frameMbsOnly = reader.readBits(1);
                            // Streams that are not frame-only carry an extra adaptive frame/field
                            // flag; 455 then skips the direct 8x8 inference flag.
                            if (frameMbsOnly == 0) {
                                reader.skipBits(1);
                            }
                            reader.skipBits(1);
                            int cropLeft;
                            int cropRight;
                            int cropTop;
                            int cropBottom;
                            if (reader.readBits(1) == 1) {
                                cropLeft = reader.readUnsignedExpGolomb();
                                cropRight = reader.readUnsignedExpGolomb();
                                cropTop = reader.readUnsignedExpGolomb();
                                cropBottom = reader.readUnsignedExpGolomb();
                            } else {
                                cropBottom = 0;
                                cropLeft = 0;
                                cropRight = 0;
                                cropTop = 0;
                            }
                            int cropUnitY;
                            int cropUnitX;
                            // Crop units: monochrome gives 1 horizontally, 4:2:0 and 4:2:2 give 2
                            // and 4:4:4 gives 1. Vertical units double when frameMbsOnly is 0.
                            if (chromaFormatIdc == 0) {
                                cropUnitY = 2 - frameMbsOnly;
                                cropUnitX = 1;
                            } else {
                                cropUnitX = chromaFormatIdc == 3 ? 1 : 2;
                                cropUnitY = (chromaFormatIdc == 1 ? 2 : 1) * (2 - frameMbsOnly);
                            }
                            // Example: 120 and 68 units with frameMbsOnly 1 give 1920x1088, and a
                            // bottom crop of 4 at unit 2 gives 1080.
                            int spsWidth = widthInMbs * 16 - (cropLeft + cropRight) * cropUnitX;
                            int spsHeight = (2 - frameMbsOnly) * heightInMapUnits * 16
                                    - (cropTop + cropBottom) * cropUnitY;
                            size = spsWidth > 0 && spsHeight > 0 ? new int[]{spsWidth, spsHeight} : null;
                        } catch (IndexOutOfBoundsException e) {
                            size = null;
                        }
                        resolution = new ServiceEndpoint("h264", size != null ? size[0] : 0,
                                size != null ? size[1] : 0);
                        break;
                    }
                }
                // A positive parsed size wins; otherwise the size from onVideoFormat is used.
                int frameWidth = resolution != null && resolution.port > 0 ? resolution.port : width;
                int frameHeight = resolution != null && resolution.type > 0 ? resolution.type : height;
                // A null resolution means the packet held no SPS, so even a known format size does
                // not announce the stream without one.
                if (resolution == null || frameWidth <= 0 || frameHeight <= 0) {
                    // Resolution unknown: request a keyframe at most once a second and drop
                    // data until one carries its parameter sets.
                    long nowMs = SystemClock.elapsedRealtime();
                    if (nowMs - lastKeyFrameRequestMs >= PeerManager.KEYFRAME_REQUEST_THROTTLE_MS) {
                        lastKeyFrameRequestMs = nowMs;
                        NativeSinkControl.requestKeyFrame(nativePtr);
                    }
                    return;
                }
                // add returns false if another packet already announced this connection, so the
                // ready call goes out once; the data below is still sent.
                if (owner.videoCastReady.add(connection)) {
                    Log.i(PeerManager.TAG, "OnVidCastReady(" + connection + ", " + frameWidth
                            + "x" + frameHeight + ", " + resolution.host
                            + "), first video pts " + pts + " ms");
                    callback.OnVidCastReady(connection, new int[]{frameWidth, frameHeight},
                            resolution.host);
                }
            }
            // Only packets for announced connections get here, since every path above that leaves
            // the connection unannounced returns.
            callback.OnVidCastData(connection, sampleData, pts);
        } else if (streamIndex == 1) {
            // A single read of the volatile format, so resolving the codec and logging use the
            // same object.
            VSAudioFormat fmt = audioFormat;
            IConnectionCallback callback = owner.session.callback;
            if (callback == null || sampleData.length == 0) return;

            if (!owner.audioCastReady.contains(connection)) {
                // Unlike sendAudioCastReady, which passes empty data, the codec here is resolved
                // against this packet.
                String mime = PeerManager.resolveAudioCodec(fmt, sampleData);
                if (mime == null) return; // format not usable yet; drop the packet
                // sendAudioCastReady also adds to this set, so whichever runs first announces the
                // connection.
                if (owner.audioCastReady.add(connection)) {
                    Log.i(PeerManager.TAG, "OnAudCastReady(" + connection + ", " + fmt.getSampleRate()
                            + ", " + fmt.getChannelCount() + ", " + mime + ")");
                    callback.OnAudCastReady(connection, fmt.getSampleRate(), fmt.getChannelCount(), mime);
                }
            }
            // Logged once per connection across all sinks, since the set belongs to the owner.
            if (owner.audioPtsReported.add(connection)) {
                Log.i(PeerManager.TAG, "first audio pts on " + connection + ": " + pts + " ms");
            }
            callback.OnAudCastData(connection, sampleData, pts);
        }
    }

    @Override
    public final String toString() {
        return "cast sink " + Long.toHexString(nativePtr) + " (view " + viewId + ")";
    }
}

package nss.translator.InformWall;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.Locale;

/**
 * Decoder lookups and per-decoder SPS quirks for H264Helper, read from the platform's codec list.
 */
public class MediaCodecHelper {
    private static final String AVC = "video/avc";

    private MediaCodecHelper() {}

    /**
     * Software decoders run on the CPU and need no latency fixups.
     */
    private static boolean isSoftwareDecoder(String decoderName) {
        String name = decoderName.toLowerCase(Locale.US);
        return name.startsWith("omx.google.") || name.startsWith("c2.android.") || name.startsWith("omx.ffmpeg.");
    }

    private static MediaCodecInfo findDecoderByName(String decoderName) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() && info.getName().equalsIgnoreCase(decoderName)) {
                return info;
            }
        }
        return null;
    }

    private static boolean supportsMime(MediaCodecInfo info, String mime) {
        for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The AVC profiles the decoder lists; empty when it is unknown or lists none.
     */
    private static MediaCodecInfo.CodecProfileLevel[] avcProfiles(String decoderName) {
        MediaCodecInfo info = findDecoderByName(decoderName);
        if (info == null || !supportsMime(info, AVC)) {
            return new MediaCodecInfo.CodecProfileLevel[0];
        }
        try {
            return info.getCapabilitiesForType(AVC).profileLevels;
        } catch (IllegalArgumentException e) {
            return new MediaCodecInfo.CodecProfileLevel[0];
        }
    }

    /**
     * Hardware decoders hold frames back for reordering unless the SPS states that none is needed.
     */
    public static boolean decoderNeedsSpsBitstreamRestrictions(String decoderName) {
        return !isSoftwareDecoder(decoderName);
    }

    /**
     * True when the decoder lists Baseline profiles only: it takes no other profile_idc.
     */
    public static boolean decoderNeedsBaselineSpsHack(String decoderName) {
        MediaCodecInfo.CodecProfileLevel[] profiles = avcProfiles(decoderName);
        if (profiles.length == 0) {
            return false;
        }
        for (MediaCodecInfo.CodecProfileLevel level : profiles) {
            if (level.profile != MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
                    && level.profile != MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the decoder lists Constrained High, so High streams should say they have no
     * B-frames.
     */
    public static boolean decoderNeedsConstrainedHighProfile(String decoderName) {
        for (MediaCodecInfo.CodecProfileLevel level : avcProfiles(decoderName)) {
            if (level.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh) {
                return true;
            }
        }
        return false;
    }

    /**
     * Samsung Exynos 4 boards (smdk4x12 and the like).
     */
    public static boolean isExynos4Device() {
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase(Locale.US);
        String board = Build.BOARD == null ? "" : Build.BOARD.toLowerCase(Locale.US);
        return hardware.contains("exynos4") || hardware.startsWith("smdk4")
                || board.contains("exynos4") || board.startsWith("smdk4");
    }

    /**
     * The first hardware decoder for mime that lists the profile, or null.
     */
    public static MediaCodecInfo findProbableSafeDecoder(String mime, int profile) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() || isSoftwareDecoder(info.getName()) || !supportsMime(info, mime)) {
                continue;
            }
            try {
                for (MediaCodecInfo.CodecProfileLevel level : info.getCapabilitiesForType(mime).profileLevels) {
                    if (level.profile == profile) {
                        return info;
                    }
                }
            } catch (IllegalArgumentException e) {
                // The codec does not describe this type after all
            }
        }
        return null;
    }

    /**
     * The first decoder for mime in the platform's order, or null.
     */
    public static MediaCodecInfo findFirstDecoder(String mime) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() && supportsMime(info, mime)) {
                return info;
            }
        }
        return null;
    }
}

package nss.nativepeer;

/**
 * Receives the video stream format. Codec ids are the values passed to the video format callback.
 */
public interface VideoFormatReceiver {
    /**
     * Ids must match the values the video format callback sends.
     */
    int VS_VIDEO_CODEC_H264 = 5;
    int VS_VIDEO_CODEC_H265 = 7;
    int VS_VIDEO_CODEC_VP8  = 8;

    /** Maps a VS_VIDEO_CODEC_* id to the Android MIME type, or null when unsupported. */
    static String mimeOf(int codec) {
        return switch (codec) {
            case VS_VIDEO_CODEC_H264 -> "video/avc";
            case VS_VIDEO_CODEC_H265 -> "video/hevc";
            case VS_VIDEO_CODEC_VP8  -> "video/x-vnd.on2.vp8";
            // Any id not listed above maps to null, so callers must handle null.
            default -> null;
        };
    }

    void onVideoFormat(int codec, int width, int height);
}

package com.dorrovik.libavacast.cast;

/**
 * Config keys GarvoDex understands on top of the module properties. They arrive
 * through {@link GarvoDex#cfg(String, Object)} as strings or numbers.
 */
public final class GarvoDexCfg
{
    /**
     * The audio format of the casts, one of the audio FORMAT constants.
     */
    public static final String AUD_CAST_FORMAT = "aud-cast-format";
    /**
     * Keys are compared with the trimmed, lowercased input of cfg(), so these must stay lowercase.
     */
    public static final String VID_CAST_FORMAT = "vid-cast-format";
    public static final String VID_CAST_4K_BITRATE = "vid-cast-4k-bitrate";
    public static final String VID_CAST_2K_BITRATE = "vid-cast-2k-bitrate";
    /**
     * Timeout of the connection heartbeat in seconds. Values are clamped to
     * a safe range at apply time.
     */
    public static final String CONNECTION_KEEPALIVE = "Connection-keepalive";

    /**
     * Values of AUD_CAST_FORMAT and VID_CAST_FORMAT.
     */
    public static final String FORMAT_AAC = "aac";
    /**
     * Values are matched after trim and lowercase. h264 and h265 pass only when the device has a
     * decoder.
     */
    public static final String FORMAT_PCM = "pcm";
    public static final String FORMAT_OPUS = "opus";
    public static final String FORMAT_H264 = "h264";
    public static final String FORMAT_H265 = "h265";

}

/*
 * Holds an audio stream's codec id, sample rate, channel count, bits per sample and frame size as
 * immutable values, built directly or through the mutable Builder. resolveMime maps the codec id
 * to a MediaCodec mime type. It falls back to raw PCM when a packet's length exactly matches one
 * PCM frame of the described format. Equality and hashing cover all five values, so two formats
 * with the same values compare equal and can key the same map entry.
 */
package com.dorrovik.libavacast.media;

import android.media.MediaFormat;
import android.util.Log;

/** The properties of an audio stream. */
public final class VSAudioFormat
{
    /**
     * Codec ids that resolveMime recognises; any other id resolves to no mime unless the PCM frame
     * check matches.
     */
    public static final int VS_AUDIO_CODEC_PCM  = 15;
    public static final int VS_AUDIO_CODEC_MP3  = 12;
    public static final int VS_AUDIO_CODEC_AAC  = 13;
    public static final int VS_AUDIO_CODEC_OPUS = 16;

    public final int codecId;
    public final int sampleRate;
    public final int channelCount;
    public final int bitsPerSample;
    /**
     * resolveMime multiplies this by the channel count and bytes per sample to get one PCM frame's
     * byte length, so there it counts samples per channel.
     */
    public final int frameSize;

    public VSAudioFormat(int codecId, int sampleRate, int channelCount,
                         int bitsPerSample, int frameSize)
    {
        this.codecId = codecId;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bitsPerSample = bitsPerSample;
        this.frameSize = frameSize;
    }

    /**
     * One of {@link #VS_AUDIO_CODEC_PCM}, {@link #VS_AUDIO_CODEC_MP3},
     * {@link #VS_AUDIO_CODEC_AAC} or {@link #VS_AUDIO_CODEC_OPUS}.
     */
    public int getCodecId()
    {
        return codecId;
    }

    public int getBitsPerSample()
    {
        return bitsPerSample;
    }

    public int getChannelCount()
    {
        return channelCount;
    }

    public int getFrameSize()
    {
        return frameSize;
    }

    public int getSampleRate()
    {
        return sampleRate;
    }

    /** True when both the sample rate and the channel count are positive. */
    public boolean isComplete()
    {
        // Codec, sample width and frame size are not checked, and a Builder with no sample rate or
        // channels set builds an incomplete format.
        return sampleRate > 0 && channelCount > 0;
    }

    /**
     * Resolves the MediaCodec mime this stream should be decoded with. A
     * packet of a non-PCM codec that is exactly one PCM frame of this format
     * long is decoded as PCM, with a warning.
     */
    public String resolveMime(byte[] packet)
    {
        String mime;
        switch (codecId)
        {
            case VS_AUDIO_CODEC_PCM:
                mime = MediaFormat.MIMETYPE_AUDIO_RAW;
                break;
            case VS_AUDIO_CODEC_MP3:
                mime = MediaFormat.MIMETYPE_AUDIO_MPEG;
                break;
            case VS_AUDIO_CODEC_AAC:
                mime = MediaFormat.MIMETYPE_AUDIO_AAC;
                break;
            case VS_AUDIO_CODEC_OPUS:
                mime = MediaFormat.MIMETYPE_AUDIO_OPUS;
                break;
            default:
                mime = null;
                break;
        }

        // The frame check also runs for an unknown codec id, whose mime is null, so such a packet
        // can still resolve to PCM.
        if (!MediaFormat.MIMETYPE_AUDIO_RAW.equals(mime))
        {
            // Worked example: frameSize 1024, 2 channels and 16 bits give 1024 * 2 * 2 = 4096
            // bytes, so a 4096-byte AAC packet is decoded as PCM while a 4095-byte one stays AAC.
            // Integer division drops partial bytes, so 12 bits count as 1 byte and anything under
            // 8 bits gives 0.
            int expectedFrame = frameSize * channelCount * (bitsPerSample / 8);
            // An expected length of zero or less, as when any of the three factors is 0, disables
            // the fallback.
            if (expectedFrame > 0 && packet.length == expectedFrame)
            {
                Log.w("VSAudioFormat", "Codec id " + codecId
                        + " was announced but the packet is " + packet.length
                        + " bytes, exactly one PCM frame - decoding it as PCM");

                mime = MediaFormat.MIMETYPE_AUDIO_RAW;
            }
        }

        // Null when the codec id is unknown and the packet is not exactly one PCM frame long.
        return mime;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof VSAudioFormat)) return false;
        VSAudioFormat other = (VSAudioFormat) o;
        // Compares the same five values that hashCode mixes, so equal formats always hash alike.
        return codecId == other.codecId && sampleRate == other.sampleRate
                && channelCount == other.channelCount && bitsPerSample == other.bitsPerSample
                && frameSize == other.frameSize;
    }

    @Override
    public int hashCode()
    {
        // Standard 31-multiplier mix; an overflow simply wraps around, as int arithmetic does.
        int result = codecId;
        result = 31 * result + sampleRate;
        result = 31 * result + channelCount;
        result = 31 * result + bitsPerSample;
        result = 31 * result + frameSize;
        return result;
    }

    @Override
    public String toString()
    {
        return "VSAudioFormat(codecId=" + codecId + ", sampleRate=" + sampleRate
                + ", channelCount=" + channelCount + ", bitsPerSample=" + bitsPerSample
                + ", frameSize=" + frameSize + ")";
    }

    /** Assembles a format from individually set values. */
    public static final class Builder
    {
        /**
         * Fields start at 0 and stay 0 unless set, so an unset sample rate or channel count yields
         * a format whose isComplete is false.
         */
        public int codecId;
        public int sampleRate;
        public int channelCount;
        public int bitsPerSample;
        public int frameSize;

        /**
         * Each setter returns the same builder so calls can be chained, and a value set twice
         * keeps the later one.
         */
        public Builder codec(int codecId)
        {
            this.codecId = codecId;
            return this;
        }

        public Builder sampleRate(int sampleRate)
        {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder channels(int channelCount)
        {
            this.channelCount = channelCount;
            return this;
        }

        public Builder bitsPerSample(int bitsPerSample)
        {
            this.bitsPerSample = bitsPerSample;
            return this;
        }

        public Builder frameSize(int frameSize)
        {
            this.frameSize = frameSize;
            return this;
        }

        public VSAudioFormat build()
        {
            // Takes a snapshot of the current values, so the builder can be changed and built
            // again without affecting formats already built.
            return new VSAudioFormat(codecId, sampleRate, channelCount, bitsPerSample, frameSize);
        }
    }
}

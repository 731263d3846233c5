package nss.translator.InformWall;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.android.grafika.gles.Texture2dProgram;

import java.nio.ByteBuffer;

/**
 * AndroidSurface render whose stream is decoded in Java: the engine pushes compressed video and
 * audio in through the NSVideoSurface_PushIn it gets from GetVideoSurface, and a HardwareDecoder
 * decodes the video into this render's surface and the AAC audio to PCM for an AudioTrack. PCM
 * audio goes straight to the audio render of the base class.
 *
 * The decoders start with the first data and restart when the render's surface changes.
 */
public class NSInformViewRender_HardwareDecode extends NSInformViewRender_AndroidSurface {
    private static final String TAG = "NSInformViewRender_HardwareDecode";
    private static final int ADTS_HEADER_SIZE = 7;
    private static final int[] ADTS_SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private NSVideoSurface_PushIn m_PushInSurface = null;
    private HardwareDecoder m_VideoDecoder = null;
    private Surface m_DecoderSurface = null;
    private HardwareDecoder m_AudioDecoder = null;
    private volatile AudioRender m_AacOutput = null;
    private byte[] m_PcmBuffer = new byte[0];

    public NSInformViewRender_HardwareDecode(Texture2dProgram glProgram, int glTextureID, NSInformWallRender wallRender) {
        super(glProgram, glTextureID, wallRender);
    }

    /**
     * The base class's surface, wrapped for push-in; a new wrapper follows each new surface.
     */
    @Override
    public NSVideoSurface GetVideoSurface() {
        NSVideoSurface_AndroidSurface surface = (NSVideoSurface_AndroidSurface) super.GetVideoSurface();
        if (surface == null) {
            return null;
        }
        synchronized (this) {
            if (m_PushInSurface == null || m_PushInSurface.GetSurface() != surface.GetSurface()) {
                m_PushInSurface = new NSVideoSurface_PushIn(NSVideoSurface.kVideoSurfaceType_PushIn,
                        surface.GetSurface(), surface.GetSurfaceTexture(), this);
            }
            return m_PushInSurface;
        }
    }

    /**
     * Returns HardwareDecoder.putVideoData's result: 0 queued, 1 busy, -1 error (also when there
     * is no surface or the format has no decoder).
     */
    public synchronized int InputVideoData(byte[] data, int size, long presentationTimeUs) {
        Surface surface = m_Surface;
        if (m_VideoDecoder != null && m_DecoderSurface != surface) {
            StopVideoDecoder();
        }
        if (m_VideoDecoder == null) {
            String mime = VideoMime(m_VideoSetting.Format);
            if (surface == null || mime == null) {
                return -1;
            }
            m_VideoDecoder = new HardwareDecoder(0);
            m_VideoDecoder.createVideoDecoder(mime, m_VideoSetting.Width, m_VideoSetting.Height, surface);
            m_VideoDecoder.runVideoOutputThread();
            m_DecoderSurface = surface;
            Log.i(TAG, "Video decoder started: " + mime + " " + m_VideoSetting.Width + "x" + m_VideoSetting.Height);
        }
        return m_VideoDecoder.putVideoData(data, size, presentationTimeUs);
    }

    /**
     * PCM is played as it is; AAC frames (with their ADTS header) are decoded first. False when the
     * data is not taken.
     */
    public synchronized boolean InputAudioData(byte[] data, int size, long presentationTimeUs) {
        int audioFormat = m_VideoSetting.AudioFormat;
        if (audioFormat == NSInformWallManager.NSIWRenderFormat.kIWRF_PCM) {
            if (m_AudioRender == null) {
                return false;
            }
            m_AudioRender.PlayData(data, size);
            return true;
        }
        if (audioFormat != NSInformWallManager.NSIWRenderFormat.kIWRF_AAC || size < ADTS_HEADER_SIZE) {
            return false;
        }
        if (m_AudioDecoder == null && !StartAacDecoder(data)) {
            return false;
        }
        return m_AudioDecoder.putAudioData(data, size, presentationTimeUs);
    }

    @Override
    public void Dispose() {
        synchronized (this) {
            StopVideoDecoder();
            StopAacDecoder();
            m_PushInSurface = null;
        }
        super.Dispose();
    }

    private static String VideoMime(int format) {
        switch (format) {
            case NSInformWallManager.NSIWRenderFormat.kIWRF_h264:
                return MediaFormat.MIMETYPE_VIDEO_AVC;
            case NSInformWallManager.NSIWRenderFormat.kIWRF_h265:
                return MediaFormat.MIMETYPE_VIDEO_HEVC;
            case NSInformWallManager.NSIWRenderFormat.kIWRF_vp8:
                return MediaFormat.MIMETYPE_VIDEO_VP8;
            default:
                return null;
        }
    }

    /**
     * The sample rate and channel count come from the first frame's ADTS header.
     */
    private boolean StartAacDecoder(byte[] adtsFrame) {
        int rateIndex = (adtsFrame[2] & 0x3C) >> 2;
        int channels = ((adtsFrame[2] & 0x01) << 2) | ((adtsFrame[3] & 0xC0) >> 6);
        if (rateIndex >= ADTS_SAMPLE_RATES.length || channels == 0) {
            Log.w(TAG, "Unsupported ADTS header: rate index " + rateIndex + ", channels " + channels);
            return false;
        }
        int sampleRate = ADTS_SAMPLE_RATES[rateIndex];
        AudioRender output = new AudioRenderHelper();
        if (!output.Init(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT)) {
            output.Cleanup();
            return false;
        }
        output.Start();
        m_AacOutput = output;
        m_AudioDecoder = new HardwareDecoder(0);
        m_AudioDecoder.createAudioDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels, this::PlayDecodedAudio);
        m_AudioDecoder.runAudioOutputThread();
        Log.i(TAG, "AAC decoder started: " + sampleRate + " Hz, " + channels + " channels");
        return true;
    }

    /**
     * Runs on the decoder's audio thread.
     */
    private void PlayDecodedAudio(ByteBuffer decoded, MediaCodec.BufferInfo info) {
        AudioRender output = m_AacOutput;
        if (output == null || info.size <= 0) {
            return;
        }
        if (m_PcmBuffer.length < info.size) {
            m_PcmBuffer = new byte[info.size];
        }
        decoded.position(info.offset);
        decoded.get(m_PcmBuffer, 0, info.size);
        output.PlayData(m_PcmBuffer, info.size);
    }

    private void StopVideoDecoder() {
        if (m_VideoDecoder != null) {
            m_VideoDecoder.stopVideoRenderThread();
            m_VideoDecoder = null;
            m_DecoderSurface = null;
        }
    }

    private void StopAacDecoder() {
        if (m_AudioDecoder != null) {
            m_AudioDecoder.stopAudioDecodeThread();
            m_AudioDecoder = null;
        }
        if (m_AacOutput != null) {
            m_AacOutput.Stop();
            m_AacOutput.Cleanup();
            m_AacOutput = null;
        }
    }
}

package nss.translator.InformWall;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.ThreadUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 encoder fed through its input Surface: an OES texture of a sharing EGL context is drawn
 * into that surface, and each encoded access unit goes to the frame listener. Key frames carry the
 * SPS/PPS in front.
 *
 * With its own thread (the default) init and draws run on getEncodeHandler(); without one, on the
 * caller's GL thread. release may be called from any thread.
 */
public class SimpleSurfaceEncoder {
    public interface FrameListener {
        void onFrame(byte[] data, long presentationTimeUs, boolean keyFrame);
    }

    private static final String TAG = "SimpleSurfaceEncoder";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL_SEC = 1;
    private static final float BITS_PER_PIXEL = 0.15f;

    private final boolean m_bOwnThread;
    private HandlerThread m_Thread = null;
    private volatile Handler m_Handler = null;
    private volatile FrameListener m_FrameListener = null;

    private MediaCodec m_Codec = null;
    private Surface m_InputSurface = null;
    private EglBase m_EglBase = null;
    private boolean m_bOwnsEglBase = false;
    private int m_Width = 0;
    private int m_Height = 0;
    private byte[] m_CodecConfig = null;
    private int m_CopyFramebuffer = 0;
    private int m_CopyTexture = 0;
    private final float[] m_IdentityMatrix = new float[16];
    private final MediaCodec.BufferInfo m_BufferInfo = new MediaCodec.BufferInfo();
    private volatile boolean m_bReleaseComplete = true;

    public SimpleSurfaceEncoder() {
        this(true);
    }

    public SimpleSurfaceEncoder(boolean ownThread) {
        m_bOwnThread = ownThread;
        Matrix.setIdentityM(m_IdentityMatrix, 0);
        createHandlerIfNeeded();
    }

    /**
     * Starts the encode thread again after release; does nothing without an own thread.
     */
    public void createHandlerIfNeeded() {
        if (!m_bOwnThread || m_Handler != null) {
            return;
        }
        m_Thread = new HandlerThread(TAG);
        m_Thread.start();
        m_Handler = new Handler(m_Thread.getLooper());
    }

    /**
     * Null without an own thread, or after release.
     */
    public Handler getEncodeHandler() {
        return m_Handler;
    }

    public void setFrameListener(FrameListener listener) {
        m_FrameListener = listener;
    }

    public boolean isReleaseComplete() {
        return m_bReleaseComplete;
    }

    /**
     * Owns a new EGL context that shares sharedContext, whose OES textures are then drawable here.
     */
    public void initEncoderWithEGLContext(int width, int height, EGLContext sharedContext) throws IOException {
        startCodec(width, height);
        try {
            m_EglBase = EglBase.create(new WebRTCEglContextWrapper(sharedContext), EglBase.CONFIG_RECORDABLE);
            m_bOwnsEglBase = true;
            m_EglBase.createSurface(m_InputSurface);
        } catch (RuntimeException e) {
            releaseResources();
            throw e;
        }
        m_Codec.start();
    }

    /**
     * Uses the caller's EGL context, which must have no surface yet; release leaves the context
     * to the caller and only drops the surface made here.
     */
    public void initEncoderWithBorrowedEglBase(int width, int height, EglBase eglBase) throws IOException {
        startCodec(width, height);
        try {
            m_EglBase = eglBase;
            m_bOwnsEglBase = false;
            m_EglBase.createSurface(m_InputSurface);
        } catch (RuntimeException e) {
            releaseResources();
            throw e;
        }
        m_Codec.start();
    }

    /**
     * Draws the OES texture (width x height) scaled to the encoder size and encodes it. Leaves the
     * encoder's context current.
     */
    public void drawAndEncode(int oesTextureId, float[] texMatrix, int width, int height, GlRectDrawer drawer) {
        if (m_Codec == null) {
            return;
        }
        m_EglBase.makeCurrent();
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        drawer.drawOes(oesTextureId, texMatrix, width, height, 0, 0, m_Width, m_Height);
        m_EglBase.swapBuffers(System.nanoTime());
        drainOutput();
    }

    /**
     * As drawAndEncode, but the OES texture is first copied into an RGB texture of the encoder
     * size, which is then drawn; the source texture is read only once per frame.
     */
    public void drawAndEncodeWithCopy(int oesTextureId, float[] texMatrix, int width, int height,
                                      GlRectDrawer oesDrawer, GlRectDrawer rgbDrawer) {
        if (m_Codec == null) {
            return;
        }
        m_EglBase.makeCurrent();
        if (m_CopyFramebuffer == 0) {
            createCopyTarget();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, m_CopyFramebuffer);
        oesDrawer.drawOes(oesTextureId, texMatrix, width, height, 0, 0, m_Width, m_Height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        rgbDrawer.drawRgb(m_CopyTexture, m_IdentityMatrix, m_Width, m_Height, 0, 0, m_Width, m_Height);
        m_EglBase.swapBuffers(System.nanoTime());
        drainOutput();
    }

    /**
     * Stops and frees the codec, the surface and an owned EGL context, and ends the own thread.
     * Draws queued on that thread afterwards do nothing. A step that fails is retried by the next
     * release; isReleaseComplete tells when all went.
     */
    public void release() {
        Handler handler = m_Handler;
        if (handler == null) {
            releaseResources();
            return;
        }
        m_Handler = null;
        try {
            ThreadUtils.invokeAtFrontUninterruptibly(handler, this::releaseResources);
        } catch (RuntimeException e) {
            Log.w(TAG, "release on the encode thread failed", e);
        }
        handler.getLooper().quitSafely();
        m_Thread = null;
    }

    private void startCodec(int width, int height) throws IOException {
        if (m_Codec != null) {
            releaseResources();
        }
        // Encoders take even sizes only.
        m_Width = width & ~1;
        m_Height = height & ~1;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, m_Width, m_Height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (m_Width * m_Height * FRAME_RATE * BITS_PER_PIXEL));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SEC);
        m_bReleaseComplete = false;
        m_Codec = MediaCodec.createEncoderByType(MIME_TYPE);
        try {
            m_Codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            m_InputSurface = m_Codec.createInputSurface();
        } catch (RuntimeException e) {
            releaseResources();
            throw e;
        }
        m_CodecConfig = null;
        Log.i(TAG, "Encoder configured " + m_Width + "x" + m_Height);
    }

    private void createCopyTarget() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        m_CopyTexture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_CopyTexture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, m_Width, m_Height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glGenFramebuffers(1, ids, 0);
        m_CopyFramebuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, m_CopyFramebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, m_CopyTexture, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("Copy framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
    }

    /**
     * Hands every finished access unit to the listener without waiting for more.
     */
    private void drainOutput() {
        while (true) {
            int index = m_Codec.dequeueOutputBuffer(m_BufferInfo, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = m_Codec.getOutputFormat();
                if (format.containsKey("csd-0") && format.containsKey("csd-1")) {
                    ByteBuffer sps = format.getByteBuffer("csd-0");
                    ByteBuffer pps = format.getByteBuffer("csd-1");
                    byte[] config = new byte[sps.remaining() + pps.remaining()];
                    sps.duplicate().get(config, 0, sps.remaining());
                    pps.duplicate().get(config, sps.remaining(), pps.remaining());
                    m_CodecConfig = config;
                }
                continue;
            }
            if (index < 0) {
                continue;
            }
            ByteBuffer output = m_Codec.getOutputBuffer(index);
            if (output != null && m_BufferInfo.size > 0) {
                byte[] data = new byte[m_BufferInfo.size];
                output.position(m_BufferInfo.offset);
                output.limit(m_BufferInfo.offset + m_BufferInfo.size);
                output.get(data);
                if ((m_BufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    m_CodecConfig = data;
                } else {
                    boolean keyFrame = (m_BufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                    if (keyFrame && m_CodecConfig != null) {
                        byte[] withConfig = new byte[m_CodecConfig.length + data.length];
                        System.arraycopy(m_CodecConfig, 0, withConfig, 0, m_CodecConfig.length);
                        System.arraycopy(data, 0, withConfig, m_CodecConfig.length, data.length);
                        data = withConfig;
                    }
                    FrameListener listener = m_FrameListener;
                    if (listener != null) {
                        listener.onFrame(data, m_BufferInfo.presentationTimeUs, keyFrame);
                    }
                }
            }
            m_Codec.releaseOutputBuffer(index, false);
        }
    }

    private void releaseResources() {
        boolean complete = true;
        if (m_Codec != null) {
            try {
                m_Codec.stop();
            } catch (IllegalStateException e) {
                // Never started, or already in error: release still frees it
            }
            try {
                m_Codec.release();
                m_Codec = null;
            } catch (RuntimeException e) {
                Log.w(TAG, "MediaCodec release failed", e);
                complete = false;
            }
        }
        if (m_EglBase != null) {
            try {
                if (m_CopyFramebuffer != 0 && m_EglBase.hasSurface()) {
                    m_EglBase.makeCurrent();
                    GLES20.glDeleteFramebuffers(1, new int[] {m_CopyFramebuffer}, 0);
                    GLES20.glDeleteTextures(1, new int[] {m_CopyTexture}, 0);
                }
                m_CopyFramebuffer = 0;
                m_CopyTexture = 0;
                if (m_bOwnsEglBase) {
                    m_EglBase.release();
                } else {
                    m_EglBase.releaseSurface();
                }
                m_EglBase = null;
            } catch (RuntimeException e) {
                Log.w(TAG, "EGL release failed", e);
                complete = false;
            }
        }
        if (m_InputSurface != null) {
            m_InputSurface.release();
            m_InputSurface = null;
        }
        m_CodecConfig = null;
        m_bReleaseComplete = complete;
    }
}

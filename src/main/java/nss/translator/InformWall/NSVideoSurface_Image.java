/*
 * Double-buffers raw video frames between a producer thread and a GL render thread and uploads
 * them into textures: format 5 frames go into one RGBA texture, and format 4 frames go as packed
 * I420 planes into three luminance textures. The producer calls DequeueBuffer for a free slot
 * index, fills that slot's direct buffer obtained through GetBufferInfos, then calls
 * EnqueueBuffer. UpdateTexImage peeks the oldest queued slot, uploads it with glTexSubImage2D and
 * only then removes it. Texture storage is allocated by BindBuffer2GLTexutre, at construction when
 * a texture handle is given or later from AttachGLContext, and must exist before any upload.
 */
package nss.translator.InformWall;

import com.android.grafika.gles.Drawable2d;

import android.opengl.GLES20;
import android.util.Log;

import com.android.grafika.gles.GlUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

import nss.model.LogHelper;
import nss.utils.Logger;

public class NSVideoSurface_Image extends NSVideoSurface {

    /**
     * Two slots, so one can wait in the queue while the other is filled; DequeueBuffer never hands
     * out the slot uploaded last.
     */
    private static final int MAX_QUEUE_SIZE = 2;

    private int       m_Width = 0;
    private int       m_Height = 0;
    /**
     * Packed-plane layout for format 4: Y row width, chroma plane size and the byte offsets of the
     * U and V planes inside a slot buffer, set in the constructor and again in SetBufferConfig.
     */
    private int       m_yWidth = 0;
    private int       m_uvWidth = 0;
    private int       m_uvHeight = 0;
    private int       m_uStart = 0;
    private int       m_vStart = 0;
    private int       m_TextWidth = 0;
    private int       m_TextHeight = 0;
    private int       m_Format;

    /**
     * Fixed slot pool; a slot's array position equals its BufferInfo.index, which is what
     * DequeueBuffer returns and EnqueueBuffer takes.
     */
    BufferInfo[] m_BufferInfos = new BufferInfo[MAX_QUEUE_SIZE];
    /**
     * Slot handed out by the last successful DequeueBuffer; the search for the next free slot
     * starts after it.
     */
    int m_CurrentBufferIndex = 0;

    /**
     * FIFO of filled slots awaiting upload; its own monitor guards its use in DequeueBuffer,
     * EnqueueBuffer, isFrameUpdate and UpdateTexImage.
     */
    ArrayBlockingQueue<BufferInfo> m_VideoFilledBufferQueue = new ArrayBlockingQueue<BufferInfo>(MAX_QUEUE_SIZE);

    int   m_TextureHandle = 0;
    int   m_Texture1Handle = 0;     // U
    int   m_Texture2Handle = 0;      // V
    private int m_TextureFormat = GLES20.GL_RGBA;

    Drawable2d m_Drawable2d = null;
    BufferConfig m_BufferConfig = null;

    /**
     * Slot most recently uploaded to the textures, or -1 before the first upload; it is redrawn
     * when the queue is empty, so DequeueBuffer keeps it away from the producer.
     */
    int m_LastUpdateBufIndex = -1;

    /**
     * One slot: its fixed index, the direct buffer the producer writes a frame into, and that
     * frame's presentation timestamp.
     */
    public class BufferInfo
    {
        public BufferInfo(int _index, ByteBuffer _buffer, long _presentationTimestampUs)
        {
            index = _index;
            buffer = _buffer;
            presentationTimestampUs = _presentationTimestampUs;
        }

        public int       index;
        public ByteBuffer buffer;
        public long      presentationTimestampUs;

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public int getIndex() {
            return index;
        }

        public long getPresentationTimestampUs() {
            return presentationTimestampUs;
        }

        public void setPresentationTimestampUs(long presentationTimestampUs) {
            this.presentationTimestampUs = presentationTimestampUs;
        }
    }

    /**
     * Forwards activation and deactivation of the GL surface to native code, passing the native
     * handler address it was built with.
     */
    public class SurfaceEventHandler
    {
        private long m_HandlerAN = 0;

        public SurfaceEventHandler(long handler)
        {
            m_HandlerAN = handler;
        }

        public void Activated()
        {
            ActivatedAN(m_HandlerAN);
        }

        public void Deactivated()
        {
            DeactivatedAN(m_HandlerAN);
        }

        native private void ActivatedAN(long handlerAddr);
        native private void DeactivatedAN(long handlerAddr);
    }

    SurfaceEventHandler m_SurfaceEventHandler = null;
    boolean m_isGLAttached = false;

    /**
     * Source plane strides handed to SetBufferConfig; they are stored and logged, while the upload
     * layout stays packed.
     */
    public static class BufferConfig
    {
        public final static int kTop_I420 = 0;

        public int Topology = kTop_I420;
        public int ySpan = 0;
        public int uSpan = 0;
        public int vSpan = 0;
    }

    /**
     * For format 4 the last two handles become the U and V textures; format 5 keeps only
     * textureHandle. A zero textureHandle leaves the surface detached until AttachGLContext.
     */
    public NSVideoSurface_Image(int index, NSInformViewRender.VideoSetting videoSetting, Drawable2d drawable2d, int textureHandle, int yTextureHandle, int uvTextureHandle) {
        super(index);

        LogHelper.appendAndLog(new StringBuilder("[I420] NSVideoSurface_Image() input=").append(videoSetting.Width).append("x")
                .append(videoSetting.Height).append(" stride(y)=").append(videoSetting.BufferWidth)
                .append(" packed=").append(videoSetting.Width).append("x"), videoSetting.Height>>1<<1, 2);

        m_Format = videoSetting.Format;
        m_Width = videoSetting.Width;
        // Height is rounded down to an even value so the chroma planes cover every row
        m_Height = videoSetting.Height>>1<<1;
        m_Drawable2d = drawable2d;
        int frameSize = 0;

        // Example: a 1280x720 RGBA frame needs 1280*720*4 = 3,686,400 bytes per slot.
        if (m_Format == 5)
        {
            // RGBA frame sized from the unrounded input height
            int bmpW = m_Width;
            int bmpH = videoSetting.Height;
            frameSize = bmpW * bmpH * 4;

            m_TextureHandle = textureHandle;
        }
        else if (m_Format == 4)
        {
            m_Width = videoSetting.Width;
            m_Height = videoSetting.Height;
            m_Height = m_Height>>1<<1;

            // Packed I420: Y plane of Width x Height followed by the U and V planes
            frameSize = m_Width * m_Height + 2 * (m_Width / 2 * m_Height / 2);

            m_TextureHandle = textureHandle;
            m_Texture1Handle = yTextureHandle;
            m_Texture2Handle = uvTextureHandle;
            m_TextureFormat = GLES20.GL_LUMINANCE;
        }

        // Each slot gets its own direct buffer of frameSize bytes; for a format other than 4 or 5
        // that size stays 0.
        for (int i = 0; i < MAX_QUEUE_SIZE; i++)
        {
            ByteBuffer buffer = ByteBuffer.allocateDirect(frameSize);
            BufferInfo bufferInfo = new BufferInfo(i, buffer, 0);
            m_BufferInfos[i] = bufferInfo;
        }

        BindBuffer2GLTexutre();

        // The attached flag follows whether a texture handle was supplied, since
        // BindBuffer2GLTexutre does nothing when it is zero.
        if (m_TextureHandle == 0)
            m_isGLAttached = false;
        else
            m_isGLAttached = true;

        if (m_Format == 4) {
            // packed plane layout
            m_yWidth = m_Width;
            m_uvWidth = m_Width / 2;
            m_uvHeight = m_Height / 2;
            // Example: 1280x720 puts U at 921,600 and V at 921,600 + 640*360 = 1,152,000.
            m_uStart = m_Width * m_Height;
            m_vStart = m_uStart + m_uvWidth * m_uvHeight;
        }
    }

    //constructor 실행시, m_TextureHandle에 texture handle이 세팅 안됨
    private void BindBuffer2GLTexutre()
    {
        // Allocates texture storage of the frame's size with glTexImage2D, seeded from slot 0, so
        // later glTexSubImage2D calls in UpdateTexImage can overwrite it; with no handle yet it
        // returns, and AttachGLContext repeats the call.
        if (m_TextureHandle == 0)
            return;

        if (m_Format == 5)
        {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureHandle);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, m_TextureFormat, m_Width, m_Height, 0, m_TextureFormat, GLES20.GL_UNSIGNED_BYTE, m_BufferInfos[0].getBuffer());
        }
        else if (m_Format == 4)
        {
            // Y texture
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureHandle);
            // Alignment 1 lets GL read luminance rows of any width, such as an odd chroma width of
            // 645, without row padding.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, m_Width, m_Height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, m_BufferInfos[0].getBuffer());
            GlUtil.checkGlError("create image texture");

            // U texture
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_Texture1Handle);
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            // duplicate() gives a view with its own position, so moving it to the U offset leaves
            // the slot buffer's position unchanged.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, m_Width / 2, m_Height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ((Buffer) m_BufferInfos[0].getBuffer().duplicate()).position(m_Width * m_Height));
            GlUtil.checkGlError("create image texture");

            // V texture
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_Texture2Handle);
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            // V starts after Y and U at W*H + (W/2*H)/2, which equals m_vStart because the height
            // is even.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, m_Width / 2, m_Height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ((Buffer) m_BufferInfos[0].getBuffer().duplicate()).position(m_Width * m_Height + m_Width / 2 * m_Height / 2));
            GlUtil.checkGlError("create image texture");
        }
    }

    /**
     * Runs on the render thread: stores the handles, allocates their storage, marks the surface
     * attached and notifies native code. SetSurfaceEventHandler must already have been given a
     * non-zero handle, because the handler is called unconditionally; the result is always true.
     */
    public boolean AttachGLContext(int textureHandle, int yTextureHandle, int uvTextureHandle)
    {
        // executed on render thread
        if (m_Format == 5) {
            m_TextureHandle = textureHandle;
        }
        else if (m_Format == 4) {
            m_TextureHandle = textureHandle;
            m_Texture1Handle = yTextureHandle;
            m_Texture2Handle = uvTextureHandle;
        }

        BindBuffer2GLTexutre();

        m_isGLAttached = true;
        m_SurfaceEventHandler.Activated();
        return true;
    }

    /**
     * Marks the surface detached and notifies native code; textures and slots are left as they
     * are.
     */
    public void DeattachGLContext()
    {
        m_isGLAttached = false;
        m_SurfaceEventHandler.Deactivated();
    }

    /**
     * Returns the next slot round-robin (the first call gives 1), skipping slots that are queued
     * or were uploaded last, or -1 while no slot is free.
     */
    public int DequeueBuffer()
    {
        synchronized (m_VideoFilledBufferQueue)
        {
            // 모든 버퍼가 Enqueue 상태면 입력 제한
            if (m_VideoFilledBufferQueue.size() == MAX_QUEUE_SIZE)
                return -1;

            // Probes the slots after the current one, wrapping round, so the current slot is tried
            // last. Example: current 0, last uploaded 1, queue empty: slot 1 is skipped and slot 0
            // is returned again.
            for (int i = 1; i <= MAX_QUEUE_SIZE; i++)
            {
                int next = (m_CurrentBufferIndex + i) % MAX_QUEUE_SIZE;
                if (next != m_LastUpdateBufIndex && !m_VideoFilledBufferQueue.contains(m_BufferInfos[next]))
                {
                    m_CurrentBufferIndex = next;
                    return m_CurrentBufferIndex;
                }
            }
        }

        return -1;
    }

    /**
     * Empties the queue and nulls every slot, so methods that index m_BufferInfos afterwards meet
     * null entries.
     */
    public void Dispose()
    {
        m_VideoFilledBufferQueue.clear();

        for (int i = 0; i< MAX_QUEUE_SIZE; i++)
        {
            m_BufferInfos[i].buffer = null;
            m_BufferInfos[i] = null;
        }

        m_CurrentBufferIndex = 0;
    }

    /**
     * Marks a slot from DequeueBuffer as filled. With isRender false only the timestamp is stored
     * and the slot is not queued, so it stays free for the next DequeueBuffer. Returns 0, or -1
     * when put is interrupted or an IllegalStateException arises.
     */
    public int EnqueueBuffer(int index, long presentationTimestamp, boolean isRender)
    {
        try {
            BufferInfo bufferInfo = m_BufferInfos[index];
            bufferInfo.setPresentationTimestampUs(presentationTimestamp);

            if (isRender)
            {
                synchronized (m_VideoFilledBufferQueue)
                {
                    // put waits for space; DequeueBuffer hands out only unqueued slots, so a slot
                    // taken from it and queued once finds room.
                    m_VideoFilledBufferQueue.put(bufferInfo);
                }

            }
        }
        catch (InterruptedException e)
        {
            Logger.OutputLog(Log.INFO, "InterruptedException");
            return -1;
        }
        catch (IllegalStateException e)
        {
            Logger.OutputLog(Log.INFO, "IllegalStateException");
            return -1;
        }

        return 0;
    }

    public boolean isFrameUpdate()
    {
        synchronized (m_VideoFilledBufferQueue)
        {
            // a filled frame is waiting to be drawn
            if (m_VideoFilledBufferQueue.size() > 0)
                return true;
        }

        return false;
    }

    /**
     * The list holds the slot objects themselves, so the producer writes frames through it into
     * the same buffers UpdateTexImage uploads.
     */
    public ArrayList<BufferInfo> GetBufferInfos()
    {
        ArrayList<BufferInfo> bufferInfos = new ArrayList<BufferInfo>();
        for (int i = 0; i< MAX_QUEUE_SIZE; i++)
        {
            bufferInfos.add(m_BufferInfos[i]);
        }

        return bufferInfos;
    }

    /**
     * The config's spans are only stored and logged; the layout stays packed, and the method
     * always returns 0.
     */
    public  int SetBufferConfig(BufferConfig currentBufferConfig)
    {
        m_BufferConfig = currentBufferConfig;
        // plane sizes and offsets are recomputed from the packed width/height
        m_yWidth = m_Width;
        m_uvWidth = m_Width / 2;
        m_uvHeight = m_Height / 2;
        m_uStart = m_Width * m_Height;
        m_vStart = m_uStart + m_uvWidth * m_uvHeight;
        Logger.OutputLog(Log.VERBOSE, "[I420] SetBufferConfig srcStride(y/u/v)=" + currentBufferConfig.ySpan + "/" + currentBufferConfig.uSpan + "/" + currentBufferConfig.vSpan
                + " packed=" + m_Width + "x" + m_Height + " ySize=" + (m_Width*m_Height) + " uvSize=" + (m_uvWidth*m_uvHeight));

        return 0;
    }

    /**
     * A zero handle removes the handler; AttachGLContext and DeattachGLContext call it without a
     * null check.
     */
    public void SetSurfaceEventHandler(long handler)
    {
        if (handler == 0)
            m_SurfaceEventHandler = null;
        else
            m_SurfaceEventHandler = new SurfaceEventHandler(handler);
    }

    public boolean IsSurfaceActivated()
    {
        return m_isGLAttached;
    }

    /**
     * Uploads the oldest queued frame, or re-uploads the last one when nothing is queued, and
     * returns 1 only if neither exists, else 0. The slot is peeked, not removed, while GL reads
     * it, so DequeueBuffer cannot give it to the producer mid-upload.
     */
    public int UpdateTexImage()
    {
        BufferInfo currentBufferInfo = null;
        boolean isBufferPoped = false;

        synchronized (m_VideoFilledBufferQueue) {
            currentBufferInfo = m_VideoFilledBufferQueue.peek();
        }

        if (currentBufferInfo != null)
        {
            isBufferPoped = true;
        }
        else
        {
            // 업데이트 할 프레임이 없음면 이전 프레임을 사용
            if (m_LastUpdateBufIndex != -1)
                currentBufferInfo = m_BufferInfos[m_LastUpdateBufIndex];
        }

        if (currentBufferInfo == null)
            return 1;

        // Filters are set again on every RGBA upload, and the updated region spans the
        // even-rounded width and height.
        if (m_Format == 5)
        {
            // executed on render thread
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureHandle);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GlUtil.checkGlError("loadImageTexture");
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, m_Width, m_Height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, currentBufferInfo.getBuffer());
            GlUtil.checkGlError("loadImageTexture");
        }
        else
        {
            // Y
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            // Every format other than 5 takes this branch as packed I420, and the Y plane is read
            // from the slot buffer's own position.
            Buffer planeBuffer = currentBufferInfo.getBuffer();

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureHandle);
            // Y texture spans the packed m_yWidth
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, m_yWidth, m_Height, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planeBuffer);
            GlUtil.checkGlError("loadImageTexture");

            // U
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_Texture1Handle);
            planeBuffer = ((Buffer) currentBufferInfo.getBuffer().duplicate()).position(m_uStart);
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, m_uvWidth, m_uvHeight, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planeBuffer);
            GlUtil.checkGlError("loadImageTexture");
            // V
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_Texture2Handle);
            planeBuffer = ((Buffer) currentBufferInfo.getBuffer().duplicate()).position(m_vStart);
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, m_uvWidth, m_uvHeight, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planeBuffer);
            GlUtil.checkGlError("loadImageTexture");
        }

        // Recorded before the poll, so once the slot leaves the queue, m_LastUpdateBufIndex still
        // keeps DequeueBuffer from handing it out.
        m_LastUpdateBufIndex = currentBufferInfo.index;

        if (isBufferPoped == true)
        {
            synchronized (m_VideoFilledBufferQueue) {
                m_VideoFilledBufferQueue.poll();
            }
        }

        return 0;
    }
}

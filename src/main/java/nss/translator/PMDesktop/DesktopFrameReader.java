/*
 * Receives MediaProjection frames and hands them to a consumer through two reusable slots.
 */
package nss.translator.PMDesktop;

import android.annotation.SuppressLint;
import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import nss.utils.Logger;

public class DesktopFrameReader {
    /**
     * One slot: its index and its direct buffer. The timestamp is set to 0 here and is left for
     * the consumer to set.
     */
    public class BufferInfo{
        public int index = 0;
        public ByteBuffer buffer = null;
        public long presentationTimestampUs;

        public BufferInfo(int bufferIndex,ByteBuffer byteBuffer, long ptsUs){
            index = bufferIndex;
            buffer = byteBuffer;
            presentationTimestampUs=ptsUs;
        }

        public ByteBuffer getBuffer(){
            return buffer;
        }
        public int getIndex(){
            return index;
        }
        public long getPresentationTimestampUs()
        {
            return presentationTimestampUs;
        }
        public void setPresentationTimestampUs(long tsUs)
        {
            presentationTimestampUs = tsUs;
        }
    }

    private static String TAG = "DesktopFrameReader";

    public ImageReader mImageReader;

    public HandlerThread mdataHandleThread;
    public Handler mDataHandler;
    private byte[] byteData;
    private int m_VideoHeight,m_VideoWidth,m_VideoStride=0;
    private VirtualDisplay mVirtualDisplay = null;
    private Surface mSurface=null;
    private static final int MAX_QUEUE_SIZE = 2;
    private static final int DISPLAY_FLAGS =
            android.hardware.display.DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC |
                    android.hardware.display.DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;

    private static final int VIRTUAL_DISPLAY_DPI = 400;

    /**
     * Slots hold null buffers until the first frame with a nonzero row stride allocates them.
     */
    BufferInfo[] m_BufferInfos = new BufferInfo[MAX_QUEUE_SIZE];
    int m_CurrentBufferIndex=0;
    /**
     * True means the current slot holds a frame that has not been consumed; setData() ignores new
     * frames while it is set.
     */
    boolean m_BufferFilled=false;

    public DesktopFrameReader(){
        for(int i=0;i< MAX_QUEUE_SIZE;i++){
            m_BufferInfos[i]=null;
        }
    }

    /**
     * The handler thread is quit before the display and reader are released, and all slots are
     * nulled, so Init() must run again before reuse.
     */
    public void Dispose(){
        if(mdataHandleThread!=null){
            mdataHandleThread.quit();
            mdataHandleThread=null;
        }

        if(mDataHandler!=null){
            mDataHandler = null;
        }

        if(mVirtualDisplay!=null){
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }

        if(mImageReader!=null){
            mImageReader.close();
            mImageReader=null;
        }

        for(int i=0;i<MAX_QUEUE_SIZE;i++){
            if(m_BufferInfos[i]!=null){
                m_BufferInfos[i].buffer=null;
                m_BufferInfos[i]=null;
            }
        }

        // A value of -1 marks the reader as disposed; Init() resets it to 0.
        m_CurrentBufferIndex=-1;
    }

    /**
     * The list always has MAX_QUEUE_SIZE entries, which may be null before the first frame or
     * after Dispose().
     */
    public ArrayList<BufferInfo> GetBufferInfos(){
        ArrayList<BufferInfo> bufferInfos = new ArrayList<>();
        for(int i=0;i<MAX_QUEUE_SIZE;i++){
            bufferInfos.add(m_BufferInfos[i]);
        }
        return  bufferInfos;
    }

    @SuppressLint("WrongConstant")
    public boolean Init(){
        Logger.OutputLog(Log.VERBOSE,TAG+"Init");
        int width = DisplayManager.defaultManager().GetCaptureWidth();
        int height = DisplayManager.defaultManager().GetCaptureHeight();
        // RGBA_8888 is 4 bytes per pixel, matching getBitsPerPixel() of 32; up to 3 images can be
        // held at once.
        mImageReader = ImageReader.newInstance(width,height, PixelFormat.RGBA_8888,3);

        if(mImageReader == null){
            Logger.OutputLog(Log.INFO,"Get image reader failed!!!");
            return false;
        }

        mSurface = mImageReader.getSurface();

        mdataHandleThread = new HandlerThread("dataHandleThread");
        mdataHandleThread.start();
        mDataHandler = new Handler(mdataHandleThread.getLooper());

        MediaProjection mediaProjection = DisplayManager.defaultManager().GetMediaProjection();

        // The display renders into the reader's surface, and display callbacks run on the data
        // handler thread.
        mVirtualDisplay = mediaProjection.createVirtualDisplay("ScreenCapture", width, height, VIRTUAL_DISPLAY_DPI, DISPLAY_FLAGS, mSurface, null, mDataHandler);
        if(mVirtualDisplay == null){
            return false;
        }

        m_VideoWidth = width;
        m_VideoHeight = height;
        m_VideoStride = 0;
        m_CurrentBufferIndex = 0;
        m_BufferFilled = false;

        // Placeholder slots with null buffers. Because the stride was just reset to 0, the first
        // frame's row stride always differs and triggers allocation.
        for(int i=0;i< MAX_QUEUE_SIZE;i++){
            BufferInfo bufferInfo = new BufferInfo(i, null,0);
            m_BufferInfos[i]=bufferInfo;
        }

        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener(){
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = null;
                try {
                    // acquireLatestImage discards older pending images, so only the newest frame
                    // is copied.
                    image = reader.acquireLatestImage();
                    if (image != null) {
                        Image.Plane[] planes = image.getPlanes();
                        if (planes[0].getBuffer() == null)
                        {
                            return;
                        }

                        int rowStride = planes[0].getRowStride();

                        setVideoStride(rowStride);
                        ByteBuffer buffer = planes[0].getBuffer();
                        setData(buffer);
                        image.close();
                    }
                } catch (Exception e) {
                    if (image != null) {
                        image.close();
                        image = null;
                    }
                } finally {
                    if (image != null) {
                        image.close();
                    }
                }
            }},mDataHandler);

        return true;
    }

    synchronized public boolean IsBufferFilled(){
        return m_BufferFilled;
    }

    /**
     * Called by the consumer to choose the next slot to fill; clearing the flag lets the next
     * frame be copied.
     */
    synchronized public void SetCurrentBufferIndex(int index){
        m_CurrentBufferIndex = index;
        m_BufferFilled =false;
    }

    public byte[] getByteData(){
        return byteData;
    }

    /**
     * Take-once read: returns byteData and nulls it, so a second call returns null.
     */
    synchronized public byte[] getFrameData(){
        byte[] res = byteData;
        byteData=null;
        return res;
    }

    public int getBitsPerPixel(){
        return 32;
    }

    public int getVideoHeight(){
        return  m_VideoHeight;
    }
    public int getVideoStride(){
        return  m_VideoStride;
    }
    public int getVideoWidth(){
        return  m_VideoWidth;
    }

    synchronized public void setData(ByteBuffer data){
        if(m_BufferFilled==true)
            return;

        // Rewinding makes the copy start at the plane's first byte; put() copies all remaining
        // bytes and throws if they exceed the slot's space.
        data.rewind();
        ByteBuffer buffer = m_BufferInfos[m_CurrentBufferIndex].buffer;
        buffer.position(0);
        buffer.put(data);

        m_BufferFilled = true;
    }

    public void setVideoHeight(int height){
        m_VideoHeight = height;
    }

    /**
     * Both slots are discarded and rebuilt whenever the stride changes, so buffer references
     * previously handed out no longer belong to the slots.
     */
    public void setVideoStride(int stride){
        if(m_VideoStride==stride)
            return;

        for(int i = 0; i< MAX_QUEUE_SIZE; i++){
            BufferInfo bufferInfo = m_BufferInfos[i];
            if(bufferInfo != null){
                bufferInfo.buffer = null;
                m_BufferInfos[i]=null;
            }
        }

        if(stride != 0){
            for(int i=0;i<MAX_QUEUE_SIZE;i++){
                // Capacity is height × row stride bytes, for example 1080 × 7680 = 8,294,400;
                // m_VideoHeight must already be set.
                ByteBuffer buffer = ByteBuffer.allocateDirect(m_VideoHeight*stride);
                BufferInfo bufferInfo = new BufferInfo(i,buffer,0);
                m_BufferInfos[i]=bufferInfo;
            }
        }

        // Stored only after reallocation, and a stride of 0 leaves every slot null.
        m_VideoStride = stride;
    }
    public void setVideoWidth(int width){
        m_VideoWidth = width;
    }
}

/*
 * Decodes AAC audio and compressed video with Android MediaCodec, using one codec per stream.
 * Callers configure a codec with createAudioDecoder or createVideoDecoder, then call
 * runAudioOutputThread or runVideoOutputThread, which start the codec and a background thread that
 * drains its output. stopAudioDecodeThread and stopVideoRenderThread end those threads and wait
 * until the codec is released. Video input passes through two bounded queues: the output thread
 * parks free codec input buffers in m_VideoBufferQueue, putVideoData fills one and moves it to
 * m_VideoFilledBufferQueue, and the thread submits those to the codec and renders decoded frames
 * to the surface. The audio thread drops decoded audio that trails the last rendered video
 * timestamp.
 */
package nss.translator.InformWall;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

import nss.model.AppSetting;
import nss.model.LogHelper;
import nss.utils.Logger;

public class HardwareDecoder
{
	/**
	 * Pairs a codec input buffer index with its ByteBuffer, the number of bytes written and the
	 * presentation timestamp, so that a buffer filled on the caller's thread can be submitted on
	 * the output thread.
	 */
	public class VideoBufferContainer
	{
		int BufferIndex = -1;
		ByteBuffer VideoBuffer = null;
		int BufferSize = 0;
		long TimeStamp = 0;
	}
	private static final String LOG_TAG = "HardwareDecoder";
	
	/**
	 * Capacity of both video queues. The blocking put in putVideoData waits if the filled queue
	 * already holds this many entries.
	 */
	private static final int MAX_QUEUE_SIZE = 10;
	/**
	 * Used when the setting yields 0, which makes the queue-count limit effectively unbounded.
	 */
	private static final int MAX_HardwareVideoDecoderInputFrameThreshold = 1000;
	
	public interface OnAudioDecodedCallback {
		void onAudioDecoded(ByteBuffer decodedBuffer, MediaCodec.BufferInfo bufferInfo);
	};

	public interface VideoFormatChangedCallback {
		void OnVideoFormatChanged(MediaFormat format);
	}
	
	public interface VideoDecoderErrorCallback {
		/**
		 * Receives the output pts and flags of a damaged frame, or (0, -1) when the output height
		 * changes sharply.
		 */
		void OnVideoDecoderError(long presentationUs, int flags);
	}

	// Audio codecCallback and user's callback
	
	private OnAudioDecodedCallback mAudioCallback;
	// Track the decoder thread status
	private volatile boolean mIsAudioDecodeThreadStopped;
	/**
	 * Set true by the video thread as its last teardown step; stopVideoRenderThread spins on it.
	 */
	private volatile boolean mIsVideoRenderThreadStopped;
	
	private volatile boolean mAudioOutputRunning = false;
	private volatile boolean mVideoOutputRunning = false;
	
	// Audio parameters
	private String  mAudioMime;
	private int     mSampleRate;
	private int     mChannels;
	
	// Hardware stuffs
	private ByteBuffer[] mAudioInBufs;
	private ByteBuffer[] mAudioOutBufs;
	private final byte[]     mAudioOutBuf = new byte[19200];
	private MediaCodec  mAudioDecoder = null;
	private MediaCodec     mVideoDecoder = null;
	
	private VideoFormatChangedCallback		m_VideoFormatChangeCallback = null;
	private VideoDecoderErrorCallback m_VideoDecoderErrorCallback = null;

	// Configure for video codec
	private String mVideoMime;
	private int mWidth;
	private int mHeight;
	private Surface mSurface;
	/**
	 * Only the Surface built from m_sTexture is stored here, so teardown releases that one and
	 * leaves a caller's surface alone.
	 */
	private Surface mOwnedSurface = null;
	private MediaFormat mVideoFormat;

	private int	m_ID = -1;
	//timestamp
	private long mVideoTimeStamp = 0;
	/**
	 * Guards mVideoTimeStamp, which the video thread writes and the audio thread reads.
	 */
	private Object m_TimeStampLock = new Object();
	private long mAudioTimeStamp = 0;
	SurfaceTexture m_sTexture = null;
	AppSetting m_Setting = null;
	private short m_VQThreshold = 5;
	private boolean m_bThresholdControlling = false;
	
	/**
	 * Counts frames handed to putVideoData that have not yet come out of the codec. It goes up in
	 * putVideoData and down on each released output buffer or failed submit, under m_lock.
	 */
	private volatile int m_TotalCountInQueue = 0;
	private volatile boolean m_bUpVQThreshold = false;
	private Object m_lock = new Object();
	
	int timestamp = 0;
	ArrayBlockingQueue<VideoBufferContainer> m_VideoBufferQueue = new ArrayBlockingQueue<VideoBufferContainer>(MAX_QUEUE_SIZE);
	ArrayBlockingQueue<VideoBufferContainer>   m_VideoFilledBufferQueue = new ArrayBlockingQueue<VideoBufferContainer>(MAX_QUEUE_SIZE);

	
	int m_CheckCount = 0;
	// build constructor
	public HardwareDecoder(int Id, SurfaceTexture sTexture)
	{
		m_ID = Id;
		m_sTexture = sTexture;
		
		m_Setting = AppSetting.GetDefaultSetting();
		// The setting is cast to short, so it keeps only the low 16 bits of the value.
		m_VQThreshold = (short) m_Setting.HardwareVideoDecoderInputFrameThreshold();
		if (m_VQThreshold == 0)
			m_VQThreshold = MAX_HardwareVideoDecoderInputFrameThreshold;
		if (m_ID > 0)
		{
			// Secondary decoders differ only in that their output thread sleeps 15 ms instead of
			// 10 ms when no output is ready.
			Logger.OutputLog(Log.VERBOSE, "Secondary decoder (ID="+m_ID+") detected. Using throttled configuration.");
		}
	}
	
	public HardwareDecoder(int Id)
	{
		m_ID = Id;
		m_Setting = AppSetting.GetDefaultSetting();
		m_VQThreshold = (short) m_Setting.HardwareVideoDecoderInputFrameThreshold();
		if (m_VQThreshold == 0)
			m_VQThreshold = MAX_HardwareVideoDecoderInputFrameThreshold;
	}
	
	public void SetVideoDecoderErrorCallback(VideoDecoderErrorCallback callback)
	{ m_VideoDecoderErrorCallback = callback;}
	
	public void SetVideoFormatChangedCallback(VideoFormatChangedCallback callback) 
	{ m_VideoFormatChangeCallback = callback; }
	
	// Private methods
	private ByteBuffer createAacCsd0Bitpacking(int sampleRate, int numChannels) {
		// Builds the 2-byte AAC AudioSpecificConfig used as csd-0: 5 bits of object type 2
		// (AAC-LC), a 4-bit sample-rate index and a 4-bit channel count. Any rate not listed falls
		// to index 4. Example, 44100 Hz stereo: index 4 gives byte0 = 0x10 | (4>>1) = 0x12 and
		// byte1 = ((4<<7)&128) | (2<<3) = 0x10.
		int samplerate_ind;
		switch (sampleRate) {
			case 96000: samplerate_ind = 0; break;
			case 88200: samplerate_ind = 1; break;
			case 64000: samplerate_ind = 2; break;
			case 48000: samplerate_ind = 3; break;
			case 32000: samplerate_ind = 5; break;
			case 24000: samplerate_ind = 6; break;
			case 22050: samplerate_ind = 7; break;
			case 16000: samplerate_ind = 8; break;
			case 12000: samplerate_ind = 9; break;
			case 11025: samplerate_ind = 10; break;
			case 8000: samplerate_ind = 11; break;
			case 7350: samplerate_ind = 12; break;
			default: samplerate_ind = 4;
		}

		// AAC-LC - 5 bits, then 4 bits frequency index, then 4 bits channel configuration
		// create the buffer
		ByteBuffer CSD = ByteBuffer.allocate(2);
	
		byte build = 16; // 16 = 00010000
		// The top 3 bits of the 4-bit index fill the low bits of the first byte. Its lowest bit
		// moves to bit 7 of the second byte.
		build = (byte)(build | (samplerate_ind>>1));
		CSD.put(build);
		build = (byte)((byte)(samplerate_ind<<7) & 128); // 80 = 10000000
		build = (byte)(build | (byte)(numChannels<<3));
		CSD.position(1);
		CSD.put(build);
		//reset position to do reads
		CSD.flip();
		
		return CSD;
	}
	
	private static void printColorFormat(int what){
		switch(what){
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
				Logger.OutputLog(Log.VERBOSE, "color format - COLOR_FormatYUV420Planar!");
				break;
				
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
				Logger.OutputLog(Log.VERBOSE, "color format - COLOR_FormatYUV420PackedPlanar!");
				break;
				
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
				Logger.OutputLog(Log.VERBOSE, "color format - COLOR_FormatYUV420SemiPlanar!");
				break;
				
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
				Logger.OutputLog(Log.VERBOSE, "color format - COLOR_FormatYUV420PackedSemiPlanar!");
				break;
				
			case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
				Logger.OutputLog(Log.VERBOSE, "color format - COLOR_TI_FormatYUV420PackedSemiPlanar!");
				break;
				
				default:
					Logger.OutputLog(Log.VERBOSE, "color format - unknown");
					break;
				}
	}

	/**
	 * Logs the name of each decoder and any that list the MIME type; the returned value is not
	 * assigned in the loop.
	 */
	public static MediaCodecInfo selectCodec(String mimeType) {
		MediaCodecInfo rv = null;
		MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
		// find this codec
		for(MediaCodecInfo codecInfo : list.getCodecInfos())
		{
			//Find decoder
			if (codecInfo.isEncoder())
				continue;
			String[] types = codecInfo.getSupportedTypes();
			Logger.OutputLog(Log.VERBOSE, "Decoder name = " + codecInfo.getName());
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mimeType)) 
				{
					Logger.OutputLog(Log.VERBOSE, "Match mine type");
				}
			}
		}
		return rv;
	}
	// Implement methods
	public int DecodeAudio(byte[] data, int offset, int length, byte[] OutputBuffer, long timestamp)
	{
		// Scales the timestamp by 1000 before it is passed to the codec.
		timestamp = timestamp * 1000;
		int decodedlength = 0;
		try {
			boolean ret = putAudioData(data, length, timestamp);
			if (ret)
			{
				MediaCodec.BufferInfo buffer_info = new MediaCodec.BufferInfo();
				int outBufIndex = 0;
				// Only INFO_TRY_AGAIN_LATER (-1) ends the loop. Other negative status codes loop
				// again, and the first real output buffer is copied out and its size returned.
				while (outBufIndex != -1)
				{
					outBufIndex = mAudioDecoder.dequeueOutputBuffer(buffer_info, 0);
					if (outBufIndex >= 0)
					{
						ByteBuffer outBuf = mAudioDecoder.getOutputBuffers()[outBufIndex];
						decodedlength = buffer_info.size;
						outBuf.get(OutputBuffer, buffer_info.offset, buffer_info.size);
						mAudioDecoder.releaseOutputBuffer(outBufIndex, false);
						return decodedlength;
					}
				}
			}
			return 0;
		}
		catch (Exception e) {e.printStackTrace();}
		return decodedlength;
	}
	
	/**
	 * The parameters are kept so that the audio output thread can rebuild an identical codec after
	 * an IllegalStateException. If creation throws, the method returns early and
	 * runAudioOutputThread then starts nothing.
	 */
	public void createAudioDecoder(String mime, int sampleRate, int channels, OnAudioDecodedCallback callback) {
		mAudioMime = mime;
		mSampleRate = sampleRate;
		mChannels = channels;
		mAudioCallback = callback;
		LogHelper.appendAndLog(new StringBuilder("[Android RX] Audio format: \n>    MIME = ").append(mime).append("\n>    sampleRate = ").append(sampleRate).append("\n>    channels = "), channels, Log.VERBOSE);
		try {
			mAudioDecoder = MediaCodec.createDecoderByType(mAudioMime);
		} 
		catch (IOException e) {e.printStackTrace(); return;}
		
		MediaFormat format = MediaFormat.createAudioFormat(mAudioMime, mSampleRate, mChannels);
		ByteBuffer CSDbuffer = createAacCsd0Bitpacking(mSampleRate, mChannels);
		format.setByteBuffer("csd-0", CSDbuffer);
		mAudioDecoder.configure(format, null, null, 0);
	}

	public void createVideoDecoder(String Mime, int Width, int Height)
	{	
		mOwnedSurface = new Surface(m_sTexture);
		createVideoDecoder(Mime, Width, Height, mOwnedSurface);
	}
	public boolean isBusy()
	{
		// Same busy test as putVideoData: true when no free input buffer is parked, or when
		// throttling is on and more than m_VQThreshold frames are still inside the codec.
		return (m_bThresholdControlling ? m_TotalCountInQueue > m_VQThreshold : false) || m_VideoBufferQueue.isEmpty();
	}
	
	/**
	 * Strips the 7-byte ADTS header and queues the payload. Returns true only when the codec
	 * accepted it. mAudioInBufs is filled by runAudioOutputThread, so that must run first.
	 * dequeueInputBuffer(-1) blocks until an input buffer frees up.
	 */
	public boolean putAudioData(byte[] data, int lenth, long timestamp)
	{
		int index = 0;
		if (lenth < 7 || lenth > data.length) {
			Logger.OutputLog(Log.INFO, "[Android RX] Invalid audio frame length: " + lenth);
			return false;
		}
		if (mAudioDecoder == null) return false;
		try {
			index = mAudioDecoder.dequeueInputBuffer(-1);
		}
		catch (IllegalStateException e) {
			Logger.OutputLog(Log.INFO, "[Android RX] IllegalStateException (1) ");
			return false;
		}
		if (index >= 0) {
		ByteBuffer buffer = mAudioInBufs[index];
		buffer.clear();
		//Skip the ADTS header in audio frame
		int new_length = lenth - 7;
		if (new_length > buffer.remaining()) {
			try {
				// Queues an empty buffer to hand the dequeued index back to the codec, so it is
				// not lost when the frame is rejected.
				mAudioDecoder.queueInputBuffer(index, 0, 0, timestamp, 0);
			}
			catch (IllegalStateException e) {
				Logger.OutputLog(Log.INFO, "[Android RX] IllegalStateException (3) ");
			}
			Logger.OutputLog(Log.INFO, "[Android RX] Audio frame exceeds input buffer: " + new_length);
			return false;
		}
		buffer.put(data, 7, new_length);
		try {
			mAudioDecoder.queueInputBuffer(index, 0, new_length, timestamp, 0);
		}
		catch (IllegalStateException e) {
			Logger.OutputLog(Log.INFO, "[Android RX] IllegalStateException (2) ");
			return false;
		}
		}
		else {
			Logger.OutputLog(Log.INFO, "[Android RX] Dequeue in-buf timeout :(");
			return false;
		}
		return true;
	}
	
	/**
	 * Returns 0 when the frame was queued for the output thread, 1 when it should be retried later
	 * (no free buffer or over threshold), and -1 on failure or a closed decoder.
	 */
	public int putVideoData(byte[] data, int length, long timestamp)
	{
		if(mVideoDecoder == null)
			return -1;
		if ((m_bThresholdControlling ? m_TotalCountInQueue > m_VQThreshold : false) ||m_VideoBufferQueue.isEmpty())
			{
				if(m_VideoBufferQueue.isEmpty())
				{
					Logger.OutputLog(Log.VERBOSE, "Decoder id,"+ m_ID + "no video buffer");
				}
				return 1;
			}
			else{
			try {
				VideoBufferContainer bufferContainer = null;
				synchronized (m_VideoBufferQueue)
				{
					bufferContainer = m_VideoBufferQueue.poll();
				}
				bufferContainer.VideoBuffer.clear();
				// A rejected frame's container goes back onto the free queue, so its codec index
				// stays usable.
				if (length < 0 || length > data.length || length > bufferContainer.VideoBuffer.remaining())
				{
					synchronized (m_VideoBufferQueue)
					{
						m_VideoBufferQueue.offer(bufferContainer);
					}
					Logger.OutputLog(Log.INFO, "[Android RX] Video frame size " + length + " exceeds input buffer");
					return -1;
				}
				bufferContainer.VideoBuffer.put(data, 0, length);
				bufferContainer.BufferSize = length;
				bufferContainer.TimeStamp = timestamp;
				synchronized (m_VideoFilledBufferQueue)
				{
					m_VideoFilledBufferQueue.put(bufferContainer);
				}
				synchronized (m_lock)
				{
					m_TotalCountInQueue++;
				}
				
				m_CheckCount++;
				// Logs the in-codec count once every 121 queued frames.
				if (m_CheckCount > 120)
				{
					m_CheckCount = 0;
					Logger.OutputLog(Log.VERBOSE, "Decoder id,"+ m_ID + ":queueInputBuffer - m_TotalCountInQueue:" + m_TotalCountInQueue);
				}
			} catch (InterruptedException e) {
				Logger.OutputLog(Log.INFO, "[Android RX] InterruptedException");
				return -1;
			} catch(IllegalStateException e) {
				Logger.OutputLog(Log.INFO, "[Android RX] IllegalStateException");
				return -1;
			}
		}
		return 0;
	}
	
	public void reset() {
		if (mVideoDecoder != null) {
			try {
				mVideoDecoder.flush();
			}
			catch (Exception e) {e.printStackTrace();}
			clearVideoQueues();
		}
	}

	/** Drops the queued input and output indices, which a flushed or new codec no longer knows. */
	private void clearVideoQueues() {
		synchronized (m_VideoBufferQueue)
		{
			m_VideoBufferQueue.clear();
		}
		synchronized (m_VideoFilledBufferQueue)
		{
			m_VideoFilledBufferQueue.clear();
		}
		synchronized (m_lock)
		{
			m_TotalCountInQueue = 0;
		}
	}
	
	public void runAudioOutputThread() {
		// No thread when createAudioDecoder failed.
		if (mAudioDecoder == null) return;
		// Input and output buffer arrays are read only after start, because the codec hands them
		// out in that state.
		mAudioDecoder.start();
		mAudioInBufs = mAudioDecoder.getInputBuffers();
		mAudioOutBufs = mAudioDecoder.getOutputBuffers();

		// Audio output thread
		Thread aop = new Thread() {
			private final String LOG_TAG = "HardwareDecoder.runAudioOutputThread()";
			private MediaCodec.BufferInfo mBufInfo = new MediaCodec.BufferInfo();
			private int mBufIdx;
			
			@Override
			public void run() {
				mAudioOutputRunning = true;
				while (mAudioOutputRunning) {
					try {
						// A 10 µs timeout keeps the loop responsive to mAudioOutputRunning. On
						// INFO_TRY_AGAIN_LATER it sleeps 3 ms instead.
						mBufIdx = mAudioDecoder.dequeueOutputBuffer(mBufInfo, 10);
					} 
					catch (IllegalStateException e) {
						Logger.OutputLog(Log.INFO, "Error happened, trying to restart audio decoder :(");
						mAudioDecoder.stop();
						mAudioDecoder.release();
						// Rebuilds from the stored MIME, rate and channels, and refetches the
						// buffer arrays because the old ones belong to the released codec.
						createAudioDecoder(mAudioMime, mSampleRate, mChannels, mAudioCallback);
						mAudioDecoder.start();
						mAudioInBufs = mAudioDecoder.getInputBuffers();
						mAudioOutBufs = mAudioDecoder.getOutputBuffers();
						Logger.OutputLog(Log.DEBUG, "Audio decoder restarted! ");
						continue;
					}
					if (mBufIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
						//Wait for new buffers available
						try {Thread.sleep(3);} 
						catch (InterruptedException e) {e.printStackTrace();}
						continue;
					}
					else if (mBufIdx >= 0) {
						ByteBuffer outBuf = mAudioOutBufs[mBufIdx];
						boolean drop_audio = false;	
						synchronized (m_TimeStampLock)
						{
							// Drop audio that lags too far behind the rendered video
							if (mBufInfo.presentationTimeUs + 150 < mVideoTimeStamp)
							{
								Logger.OutputLog(Log.VERBOSE, "drop audio time stamp, video timestamp:" + mVideoTimeStamp + ", audio timestamp:" + mBufInfo.presentationTimeUs);
								drop_audio = true;
							}
						}
						if (!drop_audio)
							mAudioCallback.onAudioDecoded(outBuf, mBufInfo);
						// Clearing the buffer resets position and limit before the index goes back
						// to the codec.
						outBuf.clear();
						mAudioDecoder.releaseOutputBuffer(mBufIdx, false);
					}
					else if (mBufIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
					{
						Logger.OutputLog(Log.VERBOSE, "Audio Output buffers changed!");
						// The stored array may be stale once the codec signals this, so it is
						// fetched again before any index is used.
						mAudioOutBufs = mAudioDecoder.getOutputBuffers();
						continue;
					}
					else if (mBufIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
					{
						Logger.OutputLog(Log.VERBOSE, "Audio New format: " + mAudioDecoder.getOutputFormat());
						continue;
					}
					else {
						Logger.OutputLog(Log.INFO, "Impossible to get there :(");
						continue;
					}
				} //end of while output thread is running.
				// Teardown runs on this thread once the loop exits. The flag is set last, so
				// stopAudioDecodeThread returns only after the codec is released.
				mAudioInBufs = mAudioOutBufs = null;
				mAudioDecoder.flush();			
				mAudioDecoder.stop();
				mAudioDecoder.release();
				mAudioDecoder = null;

				mIsAudioDecodeThreadStopped = true;
			}
		};
		aop.setPriority(Thread.MAX_PRIORITY);
		aop.setDaemon(true);
		aop.start();
	}
		
	public void runVideoOutputThread() {
		// No thread when createVideoDecoder failed; putVideoData then returns -1.
		if (mVideoDecoder == null) return;
		mVideoDecoder.start();
	
		// Single loop: top up free input buffers, submit filled ones, then drain one output
		// buffer. The codec is used only from this thread once started, apart from reset.
		Thread vop = new Thread() {
			private final String LOG_TAG = "HardwareDecoder.runVideoOutputThread()"; 
			private MediaCodec.BufferInfo VideoBufInfo = new MediaCodec.BufferInfo();
			
			@Override
			public void run() {
				int VideoOutBufIndex = -1;
				int count = 0;
				while (mVideoOutputRunning) {
					// Keep a few free input buffers available for putVideoData
					while (m_VideoBufferQueue.size() <= 2)
					{
						int VideoInBufIndex;
						VideoInBufIndex = mVideoDecoder.dequeueInputBuffer(0);
						if (VideoInBufIndex >= 0){
							VideoBufferContainer entry = new VideoBufferContainer();
							entry.BufferIndex = VideoInBufIndex;
							entry.VideoBuffer = mVideoDecoder.getInputBuffer(VideoInBufIndex);
							synchronized(m_VideoBufferQueue)
							{
								m_VideoBufferQueue.add(entry);
							}
							//pushed it into buffer
						}
						else
						{
							break;
						}
					}
					if (m_VideoFilledBufferQueue.size() > 0)
					{	
						ArrayList<VideoBufferContainer> list = new ArrayList<>();
						synchronized (m_VideoFilledBufferQueue)
						{
							// Draining under the lock moves every filled entry at once. Submission
							// then runs without holding the lock that putVideoData needs.
							m_VideoFilledBufferQueue.drainTo(list);
						}
						for (VideoBufferContainer entry : list)
						{	
							try
							{
								mVideoDecoder.queueInputBuffer(entry.BufferIndex, 
									  0,
									  entry.BufferSize, 
									  entry.TimeStamp,
									  0);
							}
							catch (IllegalStateException | IllegalArgumentException e)
							{
								Logger.OutputLog(Log.INFO, "[Android RX] Video input buffer no longer valid, frame dropped");
								synchronized (m_lock)
								{
									// A frame that never reached the codec will produce no output,
									// so it leaves the in-codec count here.
									m_TotalCountInQueue--;
								}
							}
						}
					}
					
					try 
					{
						VideoOutBufIndex = mVideoDecoder.dequeueOutputBuffer(VideoBufInfo, 0);
					} 
					catch (IllegalStateException e) 
					{
						Logger.OutputLog(Log.INFO, "[Android RX] Error happened, trying to restart video decoder :(");
						mVideoDecoder.stop();
						mVideoDecoder.release();
						// Parked indices belong to the old codec and would be rejected by the new
						// one, so both queues and the count are cleared before the rebuild with
						// the stored MIME, size and surface.
						clearVideoQueues();
						createVideoDecoder(mVideoMime, mWidth, mHeight, mSurface);
						mVideoDecoder.start();
						Logger.OutputLog(Log.VERBOSE, "[Android RX] Video decoder restarted! ");
						continue;
					}
					if (VideoOutBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) 
					{
						count++;
						if (count > 240)
						{
							count = 0;
						}
						//Wait for new buffers available
						try {Thread.sleep(m_ID > 0 ? 15 : 10);} catch (InterruptedException e) {}
						continue;
					}
					else if (VideoOutBufIndex >= 0) 
					{
						// A partial frame, or an empty buffer that is not codec config, is
						// reported with its pts and flags but still released like any other
						// output.
						if ((VideoBufInfo.flags & MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) != 0 || (VideoBufInfo.size == 0 && (VideoBufInfo.flags&MediaCodec.BUFFER_FLAG_CODEC_CONFIG)==0))
						{
							LogHelper.appendAndLog(new StringBuilder("[Android RX] Error frame detected! pts=").append(VideoBufInfo.presentationTimeUs).append(" flags="), VideoBufInfo.flags, Log.INFO);
							if (m_VideoDecoderErrorCallback != null)
							{
								m_VideoDecoderErrorCallback.OnVideoDecoderError(VideoBufInfo.presentationTimeUs, VideoBufInfo.flags);
							}
						}
							// Empty buffers are released without rendering, and anything else goes
							// to the surface.
							boolean Render = (VideoBufInfo.size!=0);
						synchronized(m_TimeStampLock)
						{
							// Updated before release so the audio thread compares against the
							// frame being shown.
							mVideoTimeStamp = VideoBufInfo.presentationTimeUs;
						}
						mVideoDecoder.releaseOutputBuffer(VideoOutBufIndex, Render);
						
						synchronized(m_lock)
						{
							m_TotalCountInQueue--;
							// Clears m_bUpVQThreshold once the count falls to one or two below the
							// threshold. Example: threshold 5 clears it at count 4 or 3.
							if( m_TotalCountInQueue == m_VQThreshold - 1|| m_TotalCountInQueue == m_VQThreshold - 2)
							{
								m_bUpVQThreshold = false;
							}
						}
					}
					else if (VideoOutBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
					{
						Logger.OutputLog(Log.VERBOSE, "[Android RX] Output buffer changed");
						continue;
					}
					else if (VideoOutBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
					{
						MediaFormat out_format = mVideoDecoder.getOutputFormat();
						Logger.OutputLog(Log.VERBOSE, "[Android RX] Video New format: " + out_format);

						int h = 0, sh = 0;
						if (out_format.containsKey(MediaFormat.KEY_HEIGHT)) {
							h = out_format.getInteger(MediaFormat.KEY_HEIGHT);
						}
						if (out_format.containsKey("slice-height")) {
							sh = out_format.getInteger("slice-height");
						}

						// Report a large height or slice-height change as a decoder error
						if ((h > 0 && Math.abs(h - mHeight) > 32) || (sh > 0 && Math.abs(sh - mHeight) > 32)) {
							LogHelper.appendAndLog(new StringBuilder("[Android RX] Detected radical format change (Possible RK slice-height flip). Current: ").append(mHeight).append(" New: ").append(h).append(" Slice: "), sh, Log.DEBUG);
								if ( m_VideoDecoderErrorCallback != null )
									m_VideoDecoderErrorCallback.OnVideoDecoderError(0, -1);
						}

							printColorFormat(out_format.getInteger(MediaFormat.KEY_COLOR_FORMAT));
	

						if ( m_VideoFormatChangeCallback != null )
							m_VideoFormatChangeCallback.OnVideoFormatChanged(out_format);
						continue;
					}
					else {
						Logger.OutputLog(Log.INFO, "[Android RX] Impossible to get there :(");
						continue;
					}
				} // end of while output thread is running.
				Logger.OutputLog(Log.VERBOSE, "Decoder id," + m_ID +" stop decoding!!! obj:" + mVideoDecoder.toString());
				// Teardown runs here on the output thread once the loop exits. The queues are
				// emptied first because their indices die with the codec.
				m_VideoBufferQueue.clear();
				m_VideoFilledBufferQueue.clear();
				mVideoDecoder.flush();
				mVideoDecoder.stop();
				mVideoDecoder.release();
				mVideoDecoder = null;
				mSurface = null;
				if (mOwnedSurface != null)
				{
					mOwnedSurface.release();
					mOwnedSurface = null;
				}
				// The count is reset after release so that a later start begins at zero.
				m_TotalCountInQueue = 0;
				mIsVideoRenderThreadStopped = true;
			}
		};
		
		mVideoOutputRunning = true;
		vop.start();
	}
	
	public void stopAudioDecodeThread() {
		if (mAudioOutputRunning) {
			// The stopped flag is cleared before the loop is told to stop, so a true left from an
			// earlier run cannot end the wait early.
			mIsAudioDecodeThreadStopped = false;
			mAudioOutputRunning = false;
			while(!mIsAudioDecodeThreadStopped); //spinwait.
		}
	}

	public void stopVideoRenderThread() {
		// The flag is reset before stopping the loop, so the wait ends only when the output thread
		// finishes teardown. Returns at once when runVideoOutputThread started no thread.
		if (!mVideoOutputRunning) return;
		mIsVideoRenderThreadStopped = false;
		mVideoOutputRunning = false;
		while(!mIsVideoRenderThreadStopped); //spinwait.
	}
	
	
	/**
	 * Stores MIME, size and surface so the output thread can rebuild the codec after an error. The
	 * codec renders straight to the given surface.
	 */
	public void createVideoDecoder(String mime, int width, int height, Surface surface)
	{	
		LogHelper.appendAndLog(new StringBuilder("Video format: \n>    MIME = ").append(mime).append("\n>    width = ").append(width).append("\n>    height = "), height, Log.VERBOSE);
		mVideoMime = mime; mWidth = width; mHeight = height;
		mSurface = surface;

		selectCodec(mime);
		mVideoFormat = MediaFormat.createVideoFormat(mime, mWidth, mHeight);
		// 2MB input buffer for frames above 2 million pixels, else 1MB
		int frameSize = width * height > 2000000 ? 2097152 : 1048576;
		mVideoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameSize);
		try {
			mVideoDecoder = MediaCodec.createDecoderByType(mime);
		}
		catch (IOException e) { e.printStackTrace(); return; }
		try {
			// A configure failure is only logged. mVideoDecoder stays set, so runVideoOutputThread
			// will still try to start it.
			mVideoDecoder.configure(mVideoFormat, mSurface, null, 0);
		}
		catch (Exception ex)
		{
			Logger.OutputLog(Log.INFO, "Media codec config failed!!!");
		}
		Logger.OutputLog(Log.VERBOSE, "Video decoder created - obj:" + mVideoDecoder.toString());
	}
}

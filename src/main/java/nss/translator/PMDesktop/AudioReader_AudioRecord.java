/*
 * Records PCM audio through an Android AudioRecord and hands each 10 ms chunk to native code
 * through a direct ByteBuffer whose address the native side caches once. The intended order is
 * InitRecording (sizes the buffer, builds the recorder, enables effects), then StartRecording
 * (starts the recorder and an AudioRecordThread), then StopRecording (stops and joins the thread,
 * then releases effects and recorder). The record thread fills the shared buffer and calls
 * NotifyDataRecordedAN after each full read. Failures are reported through m_Device.ErrorEvents as
 * a two-element list of error code and message, and every release ends with
 * m_Device.OnReaderDispose.
 */
package nss.translator.PMDesktop;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import nss.utils.Logger;

import org.webrtc.ThreadUtils;
import org.webrtc.voiceengine.WebRtcAudioEffects;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class AudioReader_AudioRecord {

	/**
	 * Native handle passed as the first argument of every native call from this class.
	 */
	private final long m_ReaderAN;
	private int m_Format;

	private AudioDevice_AudioRecord m_Device;
	private int m_ChannelCount, m_SampleRate, m_SourceScenario;
	private static final long AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS = 2000;
	private static final int CALLBACK_BUFFER_SIZE_MS = 10;

	/**
	 * 1000 / 10 = 100 buffers per second, so framesPerBuffer is sampleRate / 100, for example 480
	 * frames at 48000 Hz.
	 */
	private static final int BUFFERS_PER_SECOND = 1000 / CALLBACK_BUFFER_SIZE_MS;
	private static final String TAG = "AudioReader_AudioRecord";
	/**
	 * Maps an encoding to bytes per sample. An unknown encoding throws IllegalArgumentException,
	 * which GetConfig and the size computation in InitRecording do not catch.
	 */
	private static int getBytesPerSample(int m_Format)
	{
		switch (m_Format)
		{
		case AudioFormat.ENCODING_PCM_FLOAT:
			return 4;
		case AudioFormat.ENCODING_PCM_16BIT:
		case AudioFormat.ENCODING_DEFAULT:
		case AudioFormat.ENCODING_IEC61937:
			return 2;
		case AudioFormat.ENCODING_PCM_8BIT:
			return 1;
		}
		throw new IllegalArgumentException("Bad audio format " + m_Format);
	}
	 
	private WebRtcAudioEffects effects;
	/**
	 * Static and shared by every instance. setAudioSource changes it, and the new value is only
	 * read when InitRecording builds a recorder.
	 */
	private static final int DEFAULT_AUDIO_SOURCE = getDefaultAudioSource();
	private static int audioSource = DEFAULT_AUDIO_SOURCE;
	/**
	 * Filled by the record thread and read by native code through the address cached in
	 * InitRecording. It must stay the same object for the whole recording.
	 */
	private ByteBuffer byteBuffer;
	/**
	 * Volatile because SetMicrophoneMute runs on a caller thread while the record thread reads the
	 * flag on every buffer.
	 */
	private volatile boolean microphoneMute;
	private AudioRecord audioRecord;
	private AudioRecordThread audioThread;
	private static final int BUFFER_SIZE_FACTOR = 2;
	/**
	 * Zero-filled array the size of byteBuffer, copied over the data when muted.
	 */
	private byte[] emptyBytes;
	
	/**
	 * nativeReader is the native handle passed back on every native call. effects may be null, which the AEC
	 * and NS methods and InitRecording allow for.
	 */
	public AudioReader_AudioRecord(long nativeReader, AudioDevice_AudioRecord device, int sourceScenario, int format, int sampleRate, int channelCount) {
		m_ReaderAN = nativeReader;
		effects = WebRtcAudioEffects.create();
		m_SourceScenario = sourceScenario;
		m_Format = format;
		m_SampleRate = sampleRate;
		m_ChannelCount = channelCount;
		m_Device = device;
	}
	
	private AudioConfig GetConfig()
	{
		AudioConfig c = new AudioConfig();
		c.SamplesPerSec = m_SampleRate;
		c.Channels = m_ChannelCount;
		c.Format = m_Format;
		// 16-bit gives 2 * 8 = 16 whatever the channel count.
		c.BitsPerSample = getBytesPerSample(c.Format) * 8;
		return c;
	}

	/**
	 * Only a count of 1 gives mono, and any other count, including 0, is mapped to stereo.
	 */
	private int channelCountToConfiguration(int channels) {
	    return (channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
	  }
	  
	  private int InitRecording() {
		  	Logger.OutputLog(Log.VERBOSE, TAG + "-initRecording(sampleRate=" + m_SampleRate + ", channels=" + m_ChannelCount + ")");
		    // A recorder left from an earlier call means StopRecording has not run yet, so the
		    // call fails without touching the existing recorder.
		    if (audioRecord != null) {
		        ArrayList<Object> list = new ArrayList<Object>();
				list.add(new Integer(AudioDevice.ErrorCode.kErr_Init.getValue()));
				list.add("InitRecording called twice without StopRecording.");
				m_Device.ErrorEvents.Raise(this, list);
		        return -1;
		      }
		    // Example for 16-bit stereo at 48000 Hz: bytesPerFrame = 2 * 2 = 4 and framesPerBuffer
		    // = 480, so the buffer holds 1920 bytes.
		    final int bytesPerFrame = m_ChannelCount * (getBytesPerSample(m_Format));
		    final int framesPerBuffer = m_SampleRate / BUFFERS_PER_SECOND;
		    // Must be a direct buffer, because JNI can only take the address of direct buffers.
		    byteBuffer = ByteBuffer.allocateDirect(bytesPerFrame * framesPerBuffer);
		    Logger.OutputLog(Log.VERBOSE, TAG + "-byteBuffer.capacity: " + byteBuffer.capacity());
		    emptyBytes = new byte[byteBuffer.capacity()];
		    
		    // Rather than passing the ByteBuffer with every callback, the
		    // native side caches the address of the buffer once.
		    SetCacheDirectBufferAddressAN(m_ReaderAN,byteBuffer);
		    final int channelConfig = channelCountToConfiguration(m_ChannelCount);
		    // getMinBufferSize signals an unsupported rate, channel or format combination with
		    // negative error codes instead of throwing.
		    final int minBufferSize = AudioRecord.getMinBufferSize(m_SampleRate, channelConfig, m_Format);
		    if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
		        ArrayList<Object> list = new ArrayList<Object>();
				list.add(new Integer(AudioDevice.ErrorCode.kErr_Init.getValue()));
				list.add("AudioRecord.getMinBufferSize failed: " + minBufferSize);
				m_Device.ErrorEvents.Raise(this, list);
		        return -1;
		    }
		    Logger.OutputLog(Log.VERBOSE, TAG + "-AudioRecord.getMinBufferSize: " + minBufferSize);

		    // Use a larger buffer size than the minimum required when creating the
		    // AudioRecord instance to ensure smooth recording under load.
		    int bufferSizeInBytes = Math.max(BUFFER_SIZE_FACTOR * minBufferSize, byteBuffer.capacity());
		    // Example: a minimum of 3840 bytes gives max(7680, 1920) = 7680 bytes for the
		    // recorder's internal buffer.
		    Logger.OutputLog(Log.VERBOSE, TAG + "-bufferSizeInBytes: " + bufferSizeInBytes);
		    try {
		        // Despite its name, this helper always uses AudioRecord.Builder. Its build can
		        // throw the two exceptions caught below.
		        audioRecord = createAudioRecordOnMOrHigher(
		            audioSource, m_SampleRate, channelConfig, m_Format, bufferSizeInBytes);
		    } catch (IllegalArgumentException | UnsupportedOperationException e) {
		        ArrayList<Object> list = new ArrayList<Object>();
				list.add(new Integer(AudioDevice.ErrorCode.kErr_Init.getValue()));
				list.add(e.getMessage());
				m_Device.ErrorEvents.Raise(this, list);
		      // releaseAudioResources also calls OnReaderDispose, so the device is told about the
		      // disposal even when initialization fails.
		      releaseAudioResources();
		      return -1;
		    }
		    // An AudioRecord can be constructed yet be left uninitialized, for example when the
		    // source is busy, so the state is checked separately from exceptions.
		    if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
		        ArrayList<Object> list = new ArrayList<Object>();
				list.add(new Integer(AudioDevice.ErrorCode.kErr_Init.getValue()));
				list.add("Failed to create a new AudioRecord instance");
				m_Device.ErrorEvents.Raise(this, list);
		      releaseAudioResources();
		      return -1;
		    }
		    // Effects attach to the recorder's session id. A null effects object simply skips this
		    // step.
		    if (effects != null) {
		      effects.enable(audioRecord.getAudioSessionId());
		    }
		    logMainParameters();
		    logMainParametersExtended();
		    
		    // The count of other active recording sessions is only logged and does not stop the
		    // initialization.
		    int activeOtherSessions = m_Device.GetSoundManager().LogRecordingConfigurations(false, audioRecord);
		    if(activeOtherSessions != 0) {
		    	Logger.OutputLog(Log.INFO, TAG + " - Potential microphone conflict. Active sessions: " + activeOtherSessions);
		    }
		    
		    // Returns frames per buffer, for example 480, on success, and -1 on every failure
		    // path.
		    return framesPerBuffer;
		  }

		  private static AudioRecord createAudioRecordOnMOrHigher(
		      int audioSource, int sampleRate, int channelConfig, int m_Format, int bufferSizeInBytes) {
			  Logger.OutputLog(Log.VERBOSE, TAG + "-  createAudioRecordOnMOrHigher");
		    return new AudioRecord.Builder()
		        .setAudioSource(audioSource)
		        .setAudioFormat(new AudioFormat.Builder()
		                            .setEncoding(m_Format)
		                            .setSampleRate(sampleRate)
		                            .setChannelMask(channelConfig)
		                            .build())
		        .setBufferSizeInBytes(bufferSizeInBytes)
		        .build();
		  }

		  @SuppressWarnings("deprecation")
		  private static AudioRecord createAudioRecordOnLowerThanM(
		      int audioSource, int sampleRate, int channelConfig, int audioFormat, int bufferSizeInBytes) {
			  Logger.OutputLog(Log.VERBOSE, TAG + " - createAudioRecordOnLowerThanM");
		    return new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSizeInBytes);
		  }

		  /**
		   * assertTrue throws AssertionError if InitRecording has not succeeded or if a record
		   * thread already exists.
		   */
		  private boolean StartRecording() {
		    Logger.OutputLog(Log.VERBOSE, TAG + "-startRecording");
		    assertTrue(audioRecord != null);
		    assertTrue(audioThread == null);
		    try {
		      audioRecord.startRecording();
		    } catch (IllegalStateException e) 
		    {
		        ArrayList<Object> list = new ArrayList<Object>();
				list.add(new Integer(AudioDevice.ErrorCode.kErr_Start.getValue()));
				list.add("AudioRecord.startRecording failed: " + e.getMessage());
				m_Device.ErrorEvents.Raise(this, list);
		      return false;
		    }
		    // startRecording can return without throwing while the recorder still is not
		    // recording, so the state is checked again.
		    if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
		        ArrayList<Object> list = new ArrayList<Object>();
				list.add(new Integer(AudioDevice.ErrorCode.kErr_StateMismatch.getValue()));
				list.add("AudioRecord.startRecording failed - incorrect state :" + audioRecord.getRecordingState());
				m_Device.ErrorEvents.Raise(this, list);
		      return false;
		    }
		    // The thread is created only after the recording state is confirmed, because run
		    // asserts that state before its first read.
		    audioThread = new AudioRecordThread("AudioRecordJavaThread");
		    audioThread.start();
		    return true;
		  }

		  private boolean StopRecording() {
			  Logger.OutputLog(Log.VERBOSE, TAG + "-stopRecording");
		    assertTrue(audioThread != null);
		    audioThread.stopThread();
		    // The wait is bounded at 2000 ms. On timeout it only logs, and cleanup goes on while
		    // the thread may still be inside read.
		    if (!ThreadUtils.joinUninterruptibly(audioThread, AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS)) {
		    	Logger.OutputLog(Log.INFO, TAG + "-Join of AudioRecordJavaThread timed out");
		      WebRtcAudioUtils.logAudioState(TAG);
		    }
		    audioThread = null;
		    if (effects != null) {
		      effects.release();
		    }
		    releaseAudioResources();
		    return true;
		  }

		  private void logMainParameters() {
		    Logger.OutputLog(Log.VERBOSE, TAG + "- AudioRecord: "
		            + "session ID: " + audioRecord.getAudioSessionId() + ", "
		            + "channels: " + audioRecord.getChannelCount() + ", "
		            + "sample rate: " + audioRecord.getSampleRate() );
		  }

		  private void logMainParametersExtended() {
		      Logger.OutputLog(Log.VERBOSE, TAG + "-AudioRecord: "
		              // The frame count of the native AudioRecord buffer.
		              + "buffer size in frames: " + audioRecord.getBufferSizeInFrames() );
		  }

		  /**
		   * Tells native code that bytes bytes of new data are ready at the cached buffer address.
		   */
		  private native void NotifyDataRecordedAN(long nativeAudioRecord, int bytes);
		  
		 private native void SetCacheDirectBufferAddressAN(long nativeAudioRecord,ByteBuffer buffer);

		  public class AudioRecordThread extends Thread {
		    private volatile boolean keepAlive = true;

		    public AudioRecordThread(String name) {
		      super(name);
		    }
		    @Override
		    public void run() {
		      // Urgent-audio priority reduces the risk of the scheduler delaying reads long enough
		      // to overrun the recorder buffer.
		      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		      Logger.OutputLog(Log.VERBOSE, TAG + "-AudioRecordThread" + WebRtcAudioUtils.getThreadInfo());
		      assertTrue(audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
		      System.nanoTime();
		      while (keepAlive) 
		      {
		        // The two-argument read blocks until the requested bytes arrive or an error
		        // occurs. Anything other than a full buffer goes to the else branch.
		        int bytesRead = audioRecord.read(byteBuffer, byteBuffer.capacity());
		        if (bytesRead == byteBuffer.capacity()) 
		        {
		          // When muted, clear resets the position and the zero array overwrites the whole
		          // capacity, so native code receives silence of the same length.
		          if (microphoneMute) {
		            ((Buffer) byteBuffer).clear();
		            byteBuffer.put(emptyBytes);
		          }
		    	  if (keepAlive)
		    	  {
			          // It's possible we've been shut down during the read, and stopRecording() tried and
			          // failed to join this thread. To be a bit safer, try to avoid calling any native methods
			          // in case they've been unregistered after stopRecording() returned.
			          NotifyDataRecordedAN(m_ReaderAN, bytesRead); 
		          
		    	  }
		        } else {
		          String errorMessage = "AudioRecord.read failed: " + bytesRead;
		          Logger.OutputLog(Log.INFO, TAG + "-" + errorMessage);
		          // Only ERROR_INVALID_OPERATION ends the loop and raises a recording error. Short
		          // reads and other error codes are logged, and the loop reads again.
		          if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
		            keepAlive = false;
			        ArrayList<Object> list = new ArrayList<Object>();
					list.add(new Integer(AudioDevice.ErrorCode.kErr_Recording.getValue()));
					list.add(errorMessage);
					m_Device.ErrorEvents.Raise(this, list);
		          }
		        }
		      }
		      // The recorder is stopped by this thread after the loop, not by StopRecording.
		      try {
		        if (audioRecord != null) {
		          audioRecord.stop();
		        }
		      } catch (IllegalStateException e) {
		    	Logger.OutputLog(Log.INFO, TAG + "-AudioRecord.stop failed: " + e.getMessage());
		      }
		    }
		    public void stopThread() {
		      Logger.OutputLog(Log.VERBOSE,  TAG + "-stopThread");
		      keepAlive = false;
		    }
		  }
		  
		  /**
		   * Unlike Java's assert statement, this check always runs, even when assertions are
		   * disabled.
		   */
		  private static void assertTrue(boolean condition) {
		    if (!condition) {
		      throw new AssertionError("Expected condition to be true");
		    }
		  }

		  private static int getDefaultAudioSource() {
		    return AudioSource.VOICE_COMMUNICATION;
		  }

		  // Sets the audio source used for new recorders.
		  public static synchronized void setAudioSource(int source) {
			  Logger.OutputLog(Log.DEBUG, TAG + "-Audio source is changed from: "
		        + audioSource + " to " + source);
		    audioSource = source;
		  }
		  
		  /**
		   * Called on init failures and from StopRecording. The device is notified even when no
		   * recorder exists.
		   */
		  private void releaseAudioResources() {
			  Logger.OutputLog(Log.VERBOSE, TAG + "-releaseAudioResources");
		    if (audioRecord != null) {
		      audioRecord.release();
		      audioRecord = null;
		    }
		    m_Device.OnReaderDispose(this);
		  }

		  /**
		   * Returns false when effects are unavailable; otherwise returns whatever setAEC reports.
		   * setNS in EnableBuiltInNS behaves the same way.
		   */
		  public boolean EnableBuiltInAEC(boolean enable) {
			    Logger.OutputLog(Log.VERBOSE, TAG + "-enableBuiltInAEC(" + enable + ")");
			    if (effects == null) {
			      Logger.OutputLog(Log.INFO, TAG + "-Built-in AEC is not supported on this platform");
			      return false;
			    }
			    return effects.setAEC(enable);
			  }

		  public boolean EnableBuiltInNS(boolean enable) {
			    Logger.OutputLog(Log.VERBOSE,TAG + "-enableBuiltInNS(" + enable + ")");
			    if (effects == null) {
			      Logger.OutputLog(Log.INFO, TAG + "-Built-in NS is not supported on this platform");
			      return false;
			    }
			    return effects.setNS(enable);
			  }

		  
		  // Sets all recorded samples to zero if |mute| is true, i.e., ensures that
		  // the microphone is muted.
		  public void SetMicrophoneMute(boolean mute) {
			  Logger.OutputLog(Log.DEBUG, TAG + "-setMicrophoneMute(" + mute + ")");
		    microphoneMute = mute;
		  }

}

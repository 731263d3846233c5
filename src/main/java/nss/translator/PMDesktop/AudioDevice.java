/*
 * Base settings holder for an audio capture device created by a SoundManager. It keeps an id,
 * device type, sample rate, format, capture source and stereo flag, plus hardware echo-cancel and
 * noise-suppress flags checked against device support. Reader creation and mute are left to
 * subclasses; here they throw UnsupportedOperationException.
 */
package nss.translator.PMDesktop;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.util.Log;

import nss.model.NSSEvent;
import nss.utils.Logger;

import org.webrtc.voiceengine.WebRtcAudioEffects;

public class AudioDevice {
	private static final String TAG = "AudioDevice";
	/**
	 * GenerateNewID pre-increments, so the first device id handed out is 2.
	 */
	static int g_NextID =1;
	/**
	* Default audio data format.
	*/
	public static final int DEFAULT_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

	/**
	* Default audio source.
	*/
	public static final int DEFAULT_AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

	/**
	 * Integer codes for capture results: 0 for no error and negative values for each failure kind.
	 */
	public static enum ErrorCode {
		kErr_Noerr(0),
		kErr_Generic(-1),
		kErr_Init(-2),
		kErr_Start(-3),
		kErr_StateMismatch(-4),
		kErr_Recording(-5);

		ErrorCode(int value) {
		this.value = value;
		}

		public int getValue() {
		return value;
		}

		private final int value;
	}
	public NSSEvent ErrorEvents = new NSSEvent();
	
	SoundManager  m_SoundManager;
	SoundManager.DeviceType m_DeviceType;
	int m_DeviceID=0;
	int m_SampleRate =0;
	int m_Format =DEFAULT_AUDIO_FORMAT;
	int m_SourceScenario = DEFAULT_AUDIO_SOURCE;
	/**
	 * Both hardware-effect flags start as whatever the device reports it supports.
	 */
	boolean m_useHardwareAcousticEchoCanceler=isBuiltInAcousticEchoCancelerSupported();
	boolean m_useStereoSound =true;
	boolean m_useHardwareNoiseSuppressor = isBuiltInNoiseSuppressorSupported();
	/**
	* @return true if the device supports a built-in acoustic echo canceler.
	*/
	public static boolean isBuiltInAcousticEchoCancelerSupported() 
	{
		return WebRtcAudioEffects.isAcousticEchoCancelerSupported();
	}

	/**
	* @return true if the device supports a built-in noise suppressor.
	*/
	public static boolean isBuiltInNoiseSuppressorSupported() 
	{
		return WebRtcAudioEffects.isNoiseSuppressorSupported();
	}
	/**
	 * Ids come from a static counter shared by all devices.
	 */
	public static int GenerateNewID()
	{
		return ++g_NextID;
	}
	public Object CreateAudioReader(long NativeReader) 
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	public int GetDeviceID()
	{
		return m_DeviceID;
	}

	public SoundManager.DeviceType GetDeviceType()
	{
		return m_DeviceType;
	}

	public int GetFormat()
	{
		return m_Format;
	}
	public boolean GetMute() 
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	public int GetSampleRate()
	{
		return m_SampleRate;
	}
	public SoundManager GetSoundManager()
	{
		return m_SoundManager;
	}

	public int GetSourceScenario()
	{
		return m_SourceScenario;
	}
	public boolean GetUseHardwareAcousticEchoCanceler() 
	{
		return m_useHardwareAcousticEchoCanceler;
	}
	public boolean GetUseHardwareNoiseSuppressor()
	{
		return m_useHardwareNoiseSuppressor;
	}

	/**
	 * The sample rate is copied from the SoundManager once; later changes there do not reach this
	 * device.
	 */
	public AudioDevice(SoundManager sound_manager, SoundManager.DeviceType type)
	{
		m_DeviceID = GenerateNewID();
		m_SoundManager = sound_manager;
		m_SampleRate = m_SoundManager.GetSampleRate();
		m_DeviceType = type;
	}
	public void SetFormat(int nFormat)
	{
		m_Format =nFormat;
	}
	public void SetMute(boolean b) {
		throw new UnsupportedOperationException("Not yet implemented");

	}
	public void SetSampleRate(int nSampleRate)
	{
		m_SampleRate =nSampleRate;
	}

	public void SetSourceScenario(int nScenario)
	{
		m_SourceScenario = nScenario;
	}
	public void SetUseHardwareAcousticEchoCanceler(boolean b)
	{
	  // Hardware AEC was requested but the device does not support it.
	  if (b && !isBuiltInAcousticEchoCancelerSupported()) 
	  {
	    Logger.OutputLog(Log.INFO, "AudioDevice - HW AEC not supported");
	    b = false;
	  }
		m_useHardwareAcousticEchoCanceler = b;
	}
	/**
	 * Like the echo-cancel setter, a request for unsupported hardware is stored as false.
	 */
	public void SetUseHardwareNoiseSuppressor(boolean b)
	{
		// If we don't have HW NS then it has no point in trying to use it.
	    if (b && !isBuiltInNoiseSuppressorSupported()) 
	    {
	      Logger.OutputLog(Log.INFO, "AudioDevice - HW NS not supported");
	      b = false;
	    }
		m_useHardwareNoiseSuppressor =b;
	}
	public void SetUseStereo(boolean useStereo)
	{
		m_useStereoSound = useStereo;
	}
}

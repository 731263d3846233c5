/*
 * AudioRecord-backed capture device that keeps a list of the readers it creates. Mute and
 * hardware-effect changes are pushed to every live reader, and each reader must call
 * OnReaderDispose to be dropped from the list.
 */
package nss.translator.PMDesktop;

import java.util.ArrayList;

public class AudioDevice_AudioRecord extends AudioDevice
{
	boolean m_Mute=false;
	ArrayList<AudioReader_AudioRecord> m_Readers = new ArrayList<AudioReader_AudioRecord>();
	public AudioDevice_AudioRecord(SoundManager sound_manager, SoundManager.DeviceType type)
	{
		super(sound_manager, type);
	}

	@Override
	public Object CreateAudioReader(long NativeReader) 
	{
		// Stereo setting decides the reader's channel count: 2 or 1.
		final int nReaderChannle = (m_useStereoSound) ? 2 : 1;
		// The new reader gets the device's current effect and mute state before it is listed, so
		// later changes reach it too.
		AudioReader_AudioRecord reader = new AudioReader_AudioRecord(NativeReader, this, m_SourceScenario, m_Format, m_SampleRate, nReaderChannle);
		reader.EnableBuiltInAEC(this.GetUseHardwareAcousticEchoCanceler());
		reader.EnableBuiltInNS(this.GetUseHardwareNoiseSuppressor());
		reader.SetMicrophoneMute(m_Mute);
		m_Readers.add(reader);
		return reader;
	}
	@Override
	public boolean GetMute() 
	{
		return m_Mute;
	}
	/**
	 * Removes the first entry that is the same object, not an equal one. The break after removal
	 * keeps the loop from resuming and throwing ConcurrentModificationException.
	 */
	public void OnReaderDispose(AudioReader_AudioRecord Reader)
	{
		int nIndex =-1;
		for(AudioReader_AudioRecord Item : m_Readers)
		{
			nIndex +=1;
			if(Item ==Reader)
			{
				m_Readers.remove(nIndex);
				break;
			}
		}
	}

	/**
	 * Readers are updated only when the mute state actually changes.
	 */
	@Override
	public void SetMute(boolean b) 
	{
		if(m_Mute !=b)
		{
			m_Mute =b;
			for(AudioReader_AudioRecord Item : m_Readers)
			{
				Item.SetMicrophoneMute(m_Mute);
			}
		}
	}
	@Override
	public void SetUseHardwareAcousticEchoCanceler(boolean b)
	{
		// The test uses the requested value before the base setter may force it to false, and
		// readers receive the stored value.
		if(m_useHardwareAcousticEchoCanceler !=b)
		{
			super.SetUseHardwareAcousticEchoCanceler(b);
			for(AudioReader_AudioRecord Item : m_Readers)
			{
				Item.EnableBuiltInAEC(m_useHardwareAcousticEchoCanceler);
			}
		}
	}
	@Override
	public void SetUseHardwareNoiseSuppressor(boolean b)
	{
		if(m_useHardwareNoiseSuppressor !=b)
		{
			super.SetUseHardwareNoiseSuppressor(b);
			for(AudioReader_AudioRecord Item : m_Readers)
			{
				Item.EnableBuiltInNS(m_useHardwareNoiseSuppressor);
			}
		}
	}
}

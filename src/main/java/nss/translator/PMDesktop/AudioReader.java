/*
 * Contract for a PCM capture source: buffer size, reading bytes, starting and stopping. Defaults
 * report 48 kHz, 16-bit, stereo.
 */
package nss.translator.PMDesktop;

public interface AudioReader 
{
	public default int GetSampleRate() {
		return 48000;
	}
	public default int GetBitsPerSample() {
		return 16;
	}
	public default int GetChannelCount() 
	{
		return 2;
	}
	public int GetMiniBufferSize();
	public byte[] ReadData();
	public void StartRecording();
	public void StopRecording();
	public boolean isRecording();

}

/*
 * Contract for a PCM audio sink that is set up with Init, started, fed buffers through PlayData,
 * stopped and finally released with Cleanup.
 */
package nss.translator.InformWall;

public interface AudioRender {
    boolean Init(int samplingFrequency, int channelConfig, int encoding);
    void Cleanup();
    void PlayData(byte[] audioData, int sizeInBytes);
    void Start();
    void Stop();

}

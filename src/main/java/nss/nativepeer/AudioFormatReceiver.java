package nss.nativepeer;

/** Receives the audio stream format. */
public interface AudioFormatReceiver {
    /**
     * All format fields arrive together in one call.
     */
    void onAudioFormat(int codec, int sampleRate, int channels, int bitsPerSample, int blockAlign);
}

/*
 * Plays raw 16-bit PCM through a streaming AudioTrack created on the first Init. Start arms
 * playback and Stop disarms it through a shared flag, and PlayData writes only while that flag is
 * set. Cleanup releases the track so a later Init can build a new one. The static helpers dump,
 * generate or delta-encode sample buffers and are independent of the track.
 */
package nss.translator.InformWall;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import nss.utils.Logger;

public class AudioRenderHelper implements AudioRender{
    private AudioTrack audioTrack;

    private boolean mIsPlaying = false;

    public AudioRenderHelper() {
        audioTrack = null;

    }

    public boolean Init(int samplingFrequency,int channelConfig, int encoding) {
        // A value of 2 selects stereo and any other value selects mono.
        int ChannelConfig = channelConfig ==2? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;

        int iMinBufSize;
        // Once a track exists, Init returns true without rebuilding it, even if the arguments
        // differ.
        if (audioTrack ==null) {
            // The buffer is always sized for 16-bit PCM, matching the format given to the track
            // below.
            iMinBufSize = AudioTrack.getMinBufferSize(samplingFrequency, ChannelConfig,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (iMinBufSize == AudioTrack.ERROR_BAD_VALUE ||
                    iMinBufSize == AudioTrack.ERROR) {
                return false;
            }

            {
                Logger.OutputLog(Log.VERBOSE, String.format("iMinBufSize=%d", iMinBufSize));
            }

            boolean ok = false;

            try {
                // The AudioTrack constructor throws IllegalArgumentException on unsupported
                // parameters, and that case makes Init return false with audioTrack still null.
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        samplingFrequency, ChannelConfig, AudioFormat.ENCODING_PCM_16BIT,
                        iMinBufSize, AudioTrack.MODE_STREAM);
                ok =true;

            } catch (IllegalArgumentException e) {

                e.printStackTrace();

            }
            return ok;
        }
        return true;
    }

    public static String dumpData(short[] data){
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("playData(): Dump bytes: \n");
        // Prints at most the last 40 samples and adds a line break after each index divisible by
        // 20.
        for (int i = Math.max(0, data.length-40); i < data.length; i++) {
            stringBuffer.append(" ");
            stringBuffer.append(String.format("%d", data[i]));
            if ((i%20) == 0) {
                stringBuffer.append("\n");
            }
        }
        return stringBuffer.toString();
    }

    static byte level =50;
    public static byte[] generateAudioData(int size){
        byte [] retValue = new byte[size];
        for (int i=0; i< size; i++){
            retValue[i]= level++;
            if (level>=255)level=0;
        }
        return retValue;
    }

    public static void linearPCM2differentiatePCMInStereoMode(short[] pcm){
        // Walks backwards so each frame subtracts the still-unchanged previous frame per channel.
        // For example, [10,20,15,26,18,30] becomes [10,20,5,6,3,4], and the first frame stays
        // absolute.
        for (int i = pcm.length / 2 -2; i >=0;i--){
            pcm[i*2+2] -= pcm[i*2];
            pcm[i*2+3] -= pcm[i*2+1];
        }
    }
    public void PlayData(byte[] audioData, int sizeInBytes){

        // Data arriving before Start, after Stop or after Cleanup is silently dropped.
        if (mIsPlaying && audioTrack != null) {
            audioTrack.write(audioData, 0, sizeInBytes);
        }
    }

    public void Cleanup(){
        if (audioTrack != null) {
            // Pausing and flushing before release discards queued audio, and nulling the field
            // lets the next Init recreate the track.
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
            mIsPlaying = false;
        }
    }

    public void Start(){
        if (audioTrack != null) {
            Logger.OutputLog(Log.VERBOSE, "[Android RX] play() is called.");
            mIsPlaying = true;
            audioTrack.play();
        }
    }

    public void Stop(){
        if (audioTrack != null) {
            Logger.OutputLog(Log.VERBOSE, "[Android RX] stop() is called.");
            // Only the flag is cleared, so the track is not paused and later PlayData calls are
            // ignored.
            mIsPlaying=false;
        }
    }
}

/*
 * One captured PCM chunk queued for playback; size counts the valid bytes of data.
 */
package nss.HDMI;

class AudioData {
    int size;
    byte[] data;

    public AudioData(int len) {
        data = new byte[len];
    }
}

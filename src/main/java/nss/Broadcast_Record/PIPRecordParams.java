/*
 * Mutable settings holder handed to SystemRecord.init: video size, frame and bit rates, target
 * URL, screen density and audio format, plus integer constants 1 to 8 naming the record and
 * streaming targets. Numeric fields start at 0 and url starts null.
 */
package nss.Broadcast_Record;

public class PIPRecordParams {

    public static final int RECORD = 1;
    public static final int YOUTUBE =2;
    public static final int YOUTUBE_SIDE_RECORD = 3;
    public static final int TWITCH =4;
    public static final int TWITCH_SIDE_RECORD = 5;
    public static final int FACEBOOK =6;
    public static final int FACEBOOK_SIDE_RECORD = 7;
    public static final int CUSTOM_RTMP = 8;

    public int width = 0;
    public int height = 0;
    public int frameRate = 0;
    public int frameInterval = 0;
    public int bitRate = 0;
    public String url;
    public int streamTarget;
    public int screenDensity = 0;
    public int sampleRate = 0;
    public int channelCount = 0;

    public PIPRecordParams() {

    }
}

/*
 * Process-wide status codes and the current cast, camera, webcam and RTMP bandwidth state, kept in
 * public static fields that any code may read or write.
 */
package nss.Broadcast_Record;

public class SynLiveStatus {
    private SynLiveStatus() {
    }

    /**
     * Each group of codes uses its own hex range (0x00, 0x10, 0x100, 0x1000, 0x10000), so a value
     * from one group never equals a value from another.
     */
    public static final int CAST_STATUS_NOTHING = 0x00;
    public static final int CAST_STATUS_RECORDING = 0x01;
    public static final int CAST_STATUS_YOUTUBE_STREAMING = 0x02;
    public static final int CAST_STATUS_TWITCH_STREAMING = 0x03;
    public static final int CAST_STATUS_CUSTOM_RTMP_STREAMING = 0x04;
    public static int castStatus = CAST_STATUS_NOTHING;

    public static final int CAMERA_STATUS_STOP = 0x10;
    public static final int CAMERA_STATUS_SMALLSCREEN = 0x11;
    public static final int CAMERA_STATUS_FULLSCREEN = 0x12;
    public static int cameraStatus = CAMERA_STATUS_STOP;
    public static boolean is_webcam_plugedin = false;

    public static final int RECORD_STOP = 0x10000;
    public static final int RECORD_NO_FREE_SIZE = 0x10001;
    public static final int RECORD_CHECK_FREE_SIZE = 0x10002;

    public static final int STREAM_CLICK_NORMAL = 0x100;
    /**
     * RtmpHandler raises this code from its uncaught-exception handler as well as passing it on
     * from onNetworkStatusUpdate.
     */
    public static final int STREAM_CLICK_DISCONNECT = 0x101;
    public static final int STREAM_CLICK_CONNECTFAILED = 0x102;

    public static final int NETWORK_BANDWIDTH_NOTHING = 0x1000;
    public static final int NETWORK_BANDWIDTH_IS_ENOUGH = 0x1001;
    public static final int NETWORK_BANDWIDTH_IS_LOW = 0x1002;
    public static final int NETWORK_BANDWIDTH_IS_TOO_LOW = 0x1003;
    public static int rtmpNetworkStatus = NETWORK_BANDWIDTH_NOTHING;

}

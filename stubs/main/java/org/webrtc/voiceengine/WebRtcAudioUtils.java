// Stand-in for WebRTC's Android classes (org.webrtc.voiceengine), written for this project's callers.
package org.webrtc.voiceengine;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

/**
 * Names of audio constants for log lines.
 */
public final class WebRtcAudioUtils {
    private WebRtcAudioUtils() {}

    public static String getThreadInfo() {
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    /** Logs the device and the calling thread; no Context is at hand for the audio settings. */
    public static void logAudioState(String tag) {
        Log.d(tag, "Android SDK: " + Build.VERSION.SDK_INT + ", Release: " + Build.VERSION.RELEASE
                + ", Brand: " + Build.BRAND + ", Device: " + Build.DEVICE + ", Id: " + Build.ID
                + ", Hardware: " + Build.HARDWARE + ", Manufacturer: " + Build.MANUFACTURER
                + ", Model: " + Build.MODEL + ", Product: " + Build.PRODUCT);
        Log.d(tag, "Thread: " + getThreadInfo());
    }

    public static String audioSourceToString(int source) {
        switch (source) {
            case MediaRecorder.AudioSource.DEFAULT: return "DEFAULT";
            case MediaRecorder.AudioSource.MIC: return "MIC";
            case MediaRecorder.AudioSource.VOICE_UPLINK: return "VOICE_UPLINK";
            case MediaRecorder.AudioSource.VOICE_DOWNLINK: return "VOICE_DOWNLINK";
            case MediaRecorder.AudioSource.VOICE_CALL: return "VOICE_CALL";
            case MediaRecorder.AudioSource.CAMCORDER: return "CAMCORDER";
            case MediaRecorder.AudioSource.VOICE_RECOGNITION: return "VOICE_RECOGNITION";
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION: return "VOICE_COMMUNICATION";
            case MediaRecorder.AudioSource.REMOTE_SUBMIX: return "REMOTE_SUBMIX";
            case MediaRecorder.AudioSource.UNPROCESSED: return "UNPROCESSED";
            case MediaRecorder.AudioSource.VOICE_PERFORMANCE: return "VOICE_PERFORMANCE";
            default: return "INVALID";
        }
    }

    public static String channelMaskToString(int mask) {
        switch (mask) {
            case AudioFormat.CHANNEL_IN_MONO: return "IN_MONO";
            case AudioFormat.CHANNEL_IN_STEREO: return "IN_STEREO";
            case AudioFormat.CHANNEL_INVALID: return "INVALID";
            default: return "0x" + Integer.toHexString(mask);
        }
    }

    public static String audioEncodingToString(int encoding) {
        switch (encoding) {
            case AudioFormat.ENCODING_INVALID: return "INVALID";
            case AudioFormat.ENCODING_PCM_16BIT: return "PCM_16BIT";
            case AudioFormat.ENCODING_PCM_8BIT: return "PCM_8BIT";
            case AudioFormat.ENCODING_PCM_FLOAT: return "PCM_FLOAT";
            case AudioFormat.ENCODING_PCM_24BIT_PACKED: return "PCM_24BIT_PACKED";
            case AudioFormat.ENCODING_PCM_32BIT: return "PCM_32BIT";
            case AudioFormat.ENCODING_AC3: return "AC3";
            case AudioFormat.ENCODING_E_AC3: return "E_AC3";
            case AudioFormat.ENCODING_DTS: return "DTS";
            case AudioFormat.ENCODING_DTS_HD: return "DTS_HD";
            case AudioFormat.ENCODING_MP3: return "MP3";
            case AudioFormat.ENCODING_AAC_LC: return "AAC_LC";
            default: return "encoding " + encoding;
        }
    }

    public static String deviceTypeToString(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_UNKNOWN: return "TYPE_UNKNOWN";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "TYPE_BUILTIN_EARPIECE";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "TYPE_BUILTIN_SPEAKER";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "TYPE_WIRED_HEADSET";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "TYPE_WIRED_HEADPHONES";
            case AudioDeviceInfo.TYPE_LINE_ANALOG: return "TYPE_LINE_ANALOG";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL: return "TYPE_LINE_DIGITAL";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "TYPE_BLUETOOTH_SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "TYPE_BLUETOOTH_A2DP";
            case AudioDeviceInfo.TYPE_HDMI: return "TYPE_HDMI";
            case AudioDeviceInfo.TYPE_HDMI_ARC: return "TYPE_HDMI_ARC";
            case AudioDeviceInfo.TYPE_USB_DEVICE: return "TYPE_USB_DEVICE";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY: return "TYPE_USB_ACCESSORY";
            case AudioDeviceInfo.TYPE_DOCK: return "TYPE_DOCK";
            case AudioDeviceInfo.TYPE_FM: return "TYPE_FM";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "TYPE_BUILTIN_MIC";
            case AudioDeviceInfo.TYPE_FM_TUNER: return "TYPE_FM_TUNER";
            case AudioDeviceInfo.TYPE_TV_TUNER: return "TYPE_TV_TUNER";
            case AudioDeviceInfo.TYPE_TELEPHONY: return "TYPE_TELEPHONY";
            case AudioDeviceInfo.TYPE_AUX_LINE: return "TYPE_AUX_LINE";
            case AudioDeviceInfo.TYPE_IP: return "TYPE_IP";
            case AudioDeviceInfo.TYPE_BUS: return "TYPE_BUS";
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "TYPE_USB_HEADSET";
            case AudioDeviceInfo.TYPE_REMOTE_SUBMIX: return "TYPE_REMOTE_SUBMIX";
            default: return "TYPE " + type;
        }
    }
}

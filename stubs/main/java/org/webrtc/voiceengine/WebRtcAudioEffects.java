// Stand-in for WebRTC's Android classes (org.webrtc.voiceengine), written for this project's callers.
package org.webrtc.voiceengine;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

/**
 * The platform's acoustic echo canceler and noise suppressor for one recording session. setAEC and
 * setNS record what is wanted; enable applies it to a session.
 */
public class WebRtcAudioEffects {
    private static final String TAG = "WebRtcAudioEffects";

    private AcousticEchoCanceler aec = null;
    private NoiseSuppressor ns = null;
    private boolean shouldEnableAec = false;
    private boolean shouldEnableNs = false;

    public static boolean isAcousticEchoCancelerSupported() {
        return AcousticEchoCanceler.isAvailable();
    }

    public static boolean isNoiseSuppressorSupported() {
        return NoiseSuppressor.isAvailable();
    }

    public static WebRtcAudioEffects create() {
        return new WebRtcAudioEffects();
    }

    private WebRtcAudioEffects() {}

    /** Returns false when the device has no echo canceler. */
    public boolean setAEC(boolean enable) {
        if (!isAcousticEchoCancelerSupported()) {
            shouldEnableAec = false;
            return false;
        }
        shouldEnableAec = enable;
        if (aec != null) {
            aec.setEnabled(enable);
        }
        return true;
    }

    /** Returns false when the device has no noise suppressor. */
    public boolean setNS(boolean enable) {
        if (!isNoiseSuppressorSupported()) {
            shouldEnableNs = false;
            return false;
        }
        shouldEnableNs = enable;
        if (ns != null) {
            ns.setEnabled(enable);
        }
        return true;
    }

    /** Attaches the effects to the recording session; effects of an earlier session are released. */
    public void enable(int audioSession) {
        release();
        if (isAcousticEchoCancelerSupported()) {
            aec = AcousticEchoCanceler.create(audioSession);
            if (aec != null) {
                int result = aec.setEnabled(shouldEnableAec);
                Log.d(TAG, "AcousticEchoCanceler enabled=" + shouldEnableAec + " result=" + result);
            }
        }
        if (isNoiseSuppressorSupported()) {
            ns = NoiseSuppressor.create(audioSession);
            if (ns != null) {
                int result = ns.setEnabled(shouldEnableNs);
                Log.d(TAG, "NoiseSuppressor enabled=" + shouldEnableNs + " result=" + result);
            }
        }
    }

    public void release() {
        if (aec != null) {
            aec.release();
            aec = null;
        }
        if (ns != null) {
            ns.release();
            ns = null;
        }
    }
}

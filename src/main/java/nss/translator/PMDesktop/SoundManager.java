/*
 * Chooses and builds the audio capture path for the app and keeps one shared SoundManager.
 * CreateDefaultSoundManager must run first so that defaultManager has an instance to return.
 * SetMediaProjection then decides whether CreateAudioReader returns a projection-capture reader, a
 * reader that waits for a projection, or a microphone reader. GetAudioDevice caches one
 * AudioDevice per DeviceType in m_Devices, and CreateAudioReader(int, long) finds a cached device
 * by its ID to build a reader for a given format. The static capture gain is shared process-wide,
 * and LogRecordingConfigurations logs, and can cross-check, what the OS reports about active
 * recordings against a given AudioRecord.
 */
package nss.translator.PMDesktop;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nss.utils.Logger;

import org.webrtc.voiceengine.WebRtcAudioUtils;

public class SoundManager {

    /**
     * Shared across threads; volatile makes every read see the latest clamped value written by
     * SetCaptureGain.
     */
    private static volatile float s_CaptureGain = 1.0f;
    /**
     * The single instance; it stays null until CreateDefaultSoundManager runs, so defaultManager
     * returns null before then.
     */
    static SoundManager g_Manager = null;
    /**
     * Fallback used by GetSampleRateForApiLevel when the audio service reports no output sample
     * rate.
     */
    private static final int DEFAULT_SAMPLE_RATE_HZ = 16000;

    Context m_appContext = null;
    /**
     * Set only through SetMediaProjection; when non-null it makes CreateAudioReader choose
     * projection capture over the microphone.
     */
    MediaProjection m_mediaProjection = null;

    AudioManager m_AndroidAudioManager;

    /**
     * Cached devices keyed by their own device ID; insertion order is kept, so GetAudioDevice
     * returns the earliest added device of a type.
     */
    LinkedHashMap<Integer, AudioDevice> m_Devices = new LinkedHashMap<>();

    /**
     * Throws AssertionError whatever the JVM assertion setting, unlike the assert keyword.
     */
    private static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }

    public static SoundManager defaultManager(){
        return g_Manager;
    }

    /**
     * Returns the existing instance if there is one, so the Context of any later call is ignored;
     * e.g. a second call with another Context returns the manager built with the first.
     */
    public static SoundManager CreateDefaultSoundManager(Context context){

        if(g_Manager != null) {

            return g_Manager;
        }

        g_Manager = new SoundManager(context);

        return g_Manager;
    }

    public static float GetCaptureGain(){

        return s_CaptureGain;
    }

    /**
     * Out-of-range values are clamped rather than rejected, e.g. 1.5 is stored as 1.0 and -0.2 as
     * 0.0.
     */
    public static void SetCaptureGain(float gain){

        // Clamp the gain to the range [0, 1].
        s_CaptureGain = Math.max(0.0f, Math.min(1.0f, gain));
    }

    /**
     * Two devices match only when both ID and type agree; an equal ID with a different type does
     * not match.
     */
    private static boolean checkDeviceMatch(
            AudioDeviceInfo device1, AudioDeviceInfo device2) {
        return (device1.getId() == device2.getId()
                && device1.getType() == device2.getType());
    }

    /**
     * Precondition: configs must not be empty. Writes one verbose log entry per configuration with
     * the client source and session, the device-side format, the client-side format and, if
     * present, the routed input device; the caller's own session is printed in parentheses beside
     * each client session so the two can be compared.
     */
    private static boolean logActiveRecordingConfigs(
            int session, List<AudioRecordingConfiguration> configs) {

        assertTrue(!configs.isEmpty());

        final Iterator<AudioRecordingConfiguration> it = configs.iterator();
        Logger.OutputLog(Log.VERBOSE, "AudioRecordingConfigurations: ");

        while (it.hasNext()) {

            final AudioRecordingConfiguration config = it.next();
            StringBuilder conf = new StringBuilder();

            //只需要获取一次就好
            final int audioSource = config.getClientAudioSource();

            conf.append("  client audio source=")
                    .append(WebRtcAudioUtils.audioSourceToString(audioSource))
                    .append(", client session id=")
                    .append(config.getClientAudioSessionId())
                    .append(" (")
                    .append(session)
                    .append(")");

            conf.append("\n  Device AudioFormat: ");
            final AudioFormat device = config.getFormat();

            conf.append("channel count=")
                    .append(device.getChannelCount())
                    .append(", channel index mask=")
                    .append(device.getChannelIndexMask());
            conf.append(", channel mask=")
                    .append(WebRtcAudioUtils.channelMaskToString(device.getChannelMask()));

            conf.append(", encoding=")
                    .append(WebRtcAudioUtils.audioEncodingToString(
                            device.getEncoding()));
            conf.append(", sample rate=")
                    .append(device.getSampleRate());

            conf.append("\n  Client AudioFormat: ");
            final AudioFormat client = config.getClientFormat();

            conf.append("channel count=").append(client.getChannelCount());
            conf.append(", channel index mask=")
                    .append(client.getChannelIndexMask());

            conf.append(", channel mask=")
                    .append(WebRtcAudioUtils.channelMaskToString(client.getChannelMask()));

            conf.append(", encoding=")
                    .append(WebRtcAudioUtils.audioEncodingToString(client.getEncoding()));
            conf.append(", sample rate=")
                    .append(client.getSampleRate());

            conf.append("\n");

            final AudioDeviceInfo audioDevice = config.getAudioDevice();
            if (audioDevice != null) {

                // A device routed to a recording must be an input, so a non-source device here
                // throws AssertionError.
                assertTrue(audioDevice.isSource());
                conf.append("  AudioDevice: type=")
                        .append(WebRtcAudioUtils.deviceTypeToString(audioDevice.getType()))
                        .append(", id=")
                        .append(audioDevice.getId());
            }

            Logger.OutputLog(Log.VERBOSE, conf.toString());
        }

        return true;
    }

    /**
     * Both checks must hold: hardware "goldfish" and a brand beginning with "generic_".
     */
    public static boolean runningOnEmulator() {

        return Build.HARDWARE.equals("goldfish") && Build.BRAND.startsWith("generic_");
    }

    /**
     * Precondition: configs must not be empty. Returns true on the first configuration that has a
     * routed device, agrees with the recorder on source, session, client encoding, sample rate and
     * both channel masks, reports a usable device-side format, and whose device has the same ID
     * and type as the given device; otherwise logs FAILED and returns false.
     */
    private static boolean verifyAudioConfig(int source, int session, AudioFormat format,
                                             AudioDeviceInfo device, List<AudioRecordingConfiguration> configs) {
        assertTrue(!configs.isEmpty());

        final Iterator<AudioRecordingConfiguration> it = configs.iterator();

        while (it.hasNext()) {

            final AudioRecordingConfiguration config = it.next();

            //统一找到就返回
            final AudioDeviceInfo configDevice = config.getAudioDevice();
            // A configuration with no routed device cannot be compared to the recorder's device,
            // so it is skipped.
            if (configDevice == null) {

                continue;
            }

            // Skip on any client-side mismatch, or when the device-side format is unusable:
            // invalid encoding, a sample rate of zero or less, or both channel masks invalid; one
            // valid mask is enough to continue.
            if ((source != config.getClientAudioSource())
                            ||(session != config.getClientAudioSessionId())
                            || (config.getClientFormat().getEncoding() != format.getEncoding())
                            || (config.getClientFormat().getSampleRate() != format.getSampleRate())
                            || (config.getClientFormat().getChannelMask() != format.getChannelMask())
                            || (config.getClientFormat().getChannelIndexMask() != format.getChannelIndexMask())
                            || (config.getFormat().getEncoding() == AudioFormat.ENCODING_INVALID)
                            || (config.getFormat().getSampleRate() <= 0)
                            || ((config.getFormat().getChannelMask() == AudioFormat.CHANNEL_INVALID) &&
                            (config.getFormat().getChannelIndexMask() == AudioFormat.CHANNEL_INVALID))) {
                continue;
            }

            // A null device matches nothing because its ID and type cannot be read.
            if(device != null && checkDeviceMatch(configDevice, device)){

                Logger.OutputLog(Log.VERBOSE, " verifyAudioConfig: PASS");
                return true;
            }
        }

        Logger.OutputLog(Log.INFO, "verifyAudioConfig: FAILED");
        return false;
    }

    public SoundManager(Context context){
        m_appContext = context;
        m_AndroidAudioManager = (AudioManager)m_appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Checks in a fixed order: a stored projection wins; otherwise a DisplayManager that is
     * waiting for a projection gets a reader that waits for one; in every other case, including
     * when there is no DisplayManager, the microphone reader is used.
     */
    public AudioReader CreateAudioReader(){
        if(m_mediaProjection != null) {
                return new AudioReader_APCapture(this);
        }

        final DisplayManager pDisplayManager = DisplayManager.defaultManager();
        if(pDisplayManager != null){

            if(pDisplayManager.IsWaitForProjection()){

                return new AudioReader_WaitForProjection(this);
            }
        }

        return new AudioReader_Mic();
    }

    public AudioManager GetAndroidAudioManager(){

        return m_AndroidAudioManager;
    }

    //建议不加入synchronized
    public AudioDevice GetAudioDevice(DeviceType deviceType){

        // Returns the first cached device of the requested type, so repeated calls for one type
        // share a single instance.
        for (Map.Entry<Integer, AudioDevice> entry : m_Devices.entrySet()) {

            AudioDevice pDevice = entry.getValue();
            if(pDevice.GetDeviceType() == deviceType){

                return pDevice;
            }
        }

        AudioDevice pDevice_new = null;
        // Both types are served by AudioDevice_AudioRecord, which receives the requested type.
        if(deviceType == DeviceType.kType_System){

            pDevice_new = new AudioDevice_AudioRecord(this, deviceType);
        }
        else {

            pDevice_new = new AudioDevice_AudioRecord(this, deviceType);
        }

        // Keyed by the device's own ID so that CreateAudioReader(int, long) can find it; an
        // existing entry with an equal ID would be replaced.
        m_Devices.put(pDevice_new.GetDeviceID(), pDevice_new);

        return pDevice_new;
    }

    public MediaProjection GetMediaProjection(){

        return m_mediaProjection;
    }

    /**
     * On an emulator the rate is forced to 8000 Hz; otherwise it comes from
     * GetSampleRateForApiLevel.
     */
    public int GetSampleRate(){

        if (runningOnEmulator()) {

            Logger.OutputLog(Log.VERBOSE, "Running emulator, overriding sample rate to 8 kHz.");
            return 8000;
        }

        int sampleRateHz = GetSampleRateForApiLevel();
        Logger.OutputLog(Log.VERBOSE, "Sample rate is set to " + sampleRateHz + " Hz");
        return sampleRateHz;
    }

    public void SetMediaProjection(MediaProjection mediaProject){

        m_mediaProjection = mediaProject;
    }

    /**
     * Parses the output sample rate string from the audio service, e.g. "48000" gives 48000; a
     * null property gives 16000, and a non-numeric string makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int GetSampleRateForApiLevel() {

        String getPropertyResult = m_AndroidAudioManager.getProperty(
                AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);

        return (getPropertyResult != null) ? Integer.parseInt(getPropertyResult)
                : DEFAULT_SAMPLE_RATE_HZ;
    }

    /**
     * Returns the number of active recording sessions, zero when there are none. audioRecord is
     * read only when at least one session is active, and both the per-config log and the optional
     * check use this recorder's session ID.
     */
    public int LogRecordingConfigurations(boolean verifyAudioConfig, AudioRecord audioRecord) {
        List<AudioRecordingConfiguration> configs;
        int numActiveRecordingSessions;

        // Get a list of the currently active audio recording configurations of
        // the device (can be more than one). An empty list is returned if there
        // are no current recording configurations.
        configs = m_AndroidAudioManager.getActiveRecordingConfigurations();
        numActiveRecordingSessions = configs.size();
        Logger.OutputLog(Log.VERBOSE, "Number of active recording sessions: " + numActiveRecordingSessions);
        if (!configs.isEmpty()) {

            final int session = audioRecord.getAudioSessionId();

            logActiveRecordingConfigs(session, configs);

            if (verifyAudioConfig) {

                // Checks that the audio configuration of this recorder matches what the OS reports.
                verifyAudioConfig(audioRecord.getAudioSource(), session, audioRecord.getFormat(),
                        audioRecord.getRoutedDevice(), configs);
            }
        }

        return numActiveRecordingSessions;
    }

    /**
     * Looks up a device already cached by GetAudioDevice; an unknown ID returns null instead of
     * creating a device.
     */
    public Object CreateAudioReader(int deviceID, long nFormat){

        AudioDevice pDevice = m_Devices.get(deviceID);
        if(pDevice == null){

            return null;
        }

        return pDevice.CreateAudioReader(nFormat);
    }

    /**
     * Passed to GetAudioDevice to select or create the cached device of that type.
     */
    public enum DeviceType{

        kType_Mic,

        kType_System
    }

}

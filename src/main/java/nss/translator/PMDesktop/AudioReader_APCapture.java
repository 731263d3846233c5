package nss.translator.PMDesktop;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

/**
 * Captures audio that other apps play back, through a MediaProjection, as 48 kHz 16-bit stereo in
 * fixed 4096-byte reads. The recorder and buffer size are static, so every instance shares one
 * recorder.
 */
public class AudioReader_APCapture implements AudioReader
{
    SoundManager m_Manager = null;
    private static MediaProjection projection;
    private static final int RECORDER_SAMPLERATE = 48000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_STEREO;
    /**
     * One 4096-byte read is 1024 frames of 4 bytes, about 21.3 ms at 48000 Hz, so an idle poll
     * waits roughly one buffer's length.
     */
    private static final long EMPTY_READ_SLEEP_MS = 21L;

    private float m_AppliedGain;
    
    private static AudioRecord mAudioRecorder;
    private static int minbuffersize;


    public AudioReader_APCapture(SoundManager manager)
    {
        // Seeding with the current gain makes the first buffer ramp from the live value rather
        // than from zero.
        m_AppliedGain = SoundManager.GetCaptureGain();
        m_Manager = manager;
    }

    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Playback capture still needs RECORD_AUDIO; without it Init returns false before touching the
     * existing recorder.
     */
    public static boolean checkRecordingPermission(SoundManager SoundManager) {
        if (SoundManager.m_appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public static void releaseRecorder() {
        if (mAudioRecorder == null) {
            return;
        }
        mAudioRecorder.release();
        mAudioRecorder = null;
    }
   
    @Override
    public int GetMiniBufferSize() {
    	// Reports 0 until Init has run once.
    	Log.v("AudioReaderHelper", "GetMiniBufferSize " + minbuffersize);
    	return  minbuffersize;
    }
    
    @SuppressLint("NewApi")
    public boolean Init() {
        try {
            Log.v("AudioReaderHelper", "initialize() is called.");
            projection = m_Manager.GetMediaProjection();

            //result of the initialization
            boolean initialized = false;

            //checks to see if we have permission
            if (checkRecordingPermission(m_Manager)) {
                Log.v("AudioReaderHelper", "initialize() has permission");
            } else {
                Log.e("AudioReaderHelper", "initialize() no permission");
                initialized = false;
                return initialized;
            }

            //fixed capture buffer size
            minbuffersize = 4096;
            
            //we have to have SDK API level 29 or higher (Android 10.0 Q) for
            //AudioPlaybackCaptureConfiguration
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                final AudioPlaybackCaptureConfiguration config =
                        new AudioPlaybackCaptureConfiguration
                                .Builder(projection)
                                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                                .build();

                final AudioFormat audioFormat = new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(RECORDER_SAMPLERATE)
                        .setChannelMask(RECORDER_CHANNELS)
                        .build();

                // only dispose previous recorder if permission was given
                if (mAudioRecorder != null) {
                    mAudioRecorder.release();
                    mAudioRecorder = null;
                }
                AudioRecord record = new AudioRecord.Builder()
                        .setAudioFormat(audioFormat)
                        .setBufferSizeInBytes(minbuffersize)
                         .setAudioPlaybackCaptureConfig(config)
                        .build();
                // The builder can return a recorder that failed to initialise; it is released here
                // and the static field stays null.
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.e("AudioReaderHelper", "initialize() AudioRecord not initialized");
                    record.release();
                    return false;
                }
                mAudioRecorder = record;

                initialized = true;
            } else {
                Log.e("AudioReaderHelper", "android version < 10, could not record internal audio");
            }
           
            return initialized;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    @Override
	public byte[] ReadData() {
    	
        // Without a running recorder the call sleeps one buffer's length and returns null, so a
        // polling loop does not spin. The interrupt flag is restored for the caller.
        if (mAudioRecorder == null || mAudioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            try {
                Thread.sleep(EMPTY_READ_SLEEP_MS);
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
            }
            return null;
        }

        final byte[] bytes = new byte[minbuffersize];
        final int length = mAudioRecorder.read(bytes, 0, minbuffersize);
        // Only full 4096-byte reads are returned; partial reads and errors both give null, which
        // also keeps the gain ramp's frame count at 1024.
        if (
                length == AudioRecord.ERROR_INVALID_OPERATION
                        || length == AudioRecord.ERROR_BAD_VALUE
                        || length < minbuffersize
        ) {
            return null;
        }

        // apply capture gain to byte-array
        applyCaptureGain(bytes, length);

        return bytes;
    }

    /**
     * Arithmetic shift halves each byte in place, rounding toward negative infinity: 5 becomes 2,
     * -5 becomes -3.
     */
    public static void antiEcho(byte[] dataBuffer, int offset, int datalen) {
        for (int i = 0; i < datalen; i++) {
            int newWave = (int) dataBuffer[i + offset] >> 1;
            
            dataBuffer[i + offset] = (byte) newWave;
        }
    }
    
    /**
     * Ramps linearly from the gain used for the previous buffer to the current one. From 1.0 to
     * 0.5 over 1024 frames, each frame drops by about 0.000488; frame 0 gets about 0.9995 and the
     * last frame exactly 0.5. The buffer is left untouched only when both gains are 1.0 or more.
     */
    private void applyCaptureGain(byte[] buffer, int bufferSize) {

        // get value of capture gain for applying to current-playback-frame
        float g_now = SoundManager.GetCaptureGain();
        float g_last = m_AppliedGain;
        // Stored before processing so the next buffer ramps from this value.
        m_AppliedGain = g_now;

        // capture gain is selected to be
        // disabled if it is set to 1.0f
        // hence we do nothing if g_now/g_then are both at 1.0f
        if(!(g_last >= 1.0f) || !(g_now >= 1.0f)) {

            // we want to apply the gain smoothly across the buffer:
            // this creates a linear change-slope from the gain-value
            // that was active during the previous frame-data read to the
            // new gain-factor that is freshly read at the beginning of this method.

            // the audio is 16bit stereo, so there are 2 bytes per sample
            // and 4 bytes per frame, hence the number of 4-byte groups
            // in our byte[] equals the number of frames in it.
            int numframes = bufferSize / 4;

            // then figure the numerical value (positive or negative) to add to the gain per frame
            float g_delta_perframe = (g_now - g_last) / numframes;

            // go through encoded bytes, inc. number of frames as we go,
            // then modify their value by multiplying the current gain-multiplier
            for (int frameindex = 0; frameindex < numframes; frameindex++) {

                // gain applied to the current frame, moving from the last set gain-value towards the new one
                float g_val = (frameindex + 1) * g_delta_perframe + g_last;

                // apply this gain to 2 bytes at a time as this is our 16bit stereo
                for (int i = frameindex * 4; i < ((frameindex + 1) * 4); i = i + 2) {

                    // read Byte[] as Short[], which is the same as two bytes, one after the other, converted to a number in range -32768..+32767
                    short dataVal = (short) (
                            (buffer[i] & 0xFF) |
                                    (buffer[i + 1] << 8)
                    );

                    // modify to the result of newdata * gain
                    dataVal = (short) Math.round(dataVal * g_val);

                    // split this new modified value into 2bytes again and store them for the return-value
                    buffer[i + 0] = (byte) dataVal;
                    // The short cast keeps the low 16 bits, so an out-of-range product wraps:
                    // 36000 becomes -29536. Bytes go back low first, matching how they were read.
                    buffer[i + 1] = (byte) (dataVal >> 8);
                }
            }
        }
    }

    @Override
	public void StartRecording() {
        // Every start rebuilds the recorder through Init, releasing the previous one; on failure
        // nothing is started and no error reaches the caller.
        if (!Init() || mAudioRecorder == null) {
            Log.e("AudioReaderHelper", "startRecording() aborted - recorder init failed.");
            return;
        }

        Log.v("AudioReaderHelper", "startRecording() is called.");
        try {
        	mAudioRecorder.startRecording();
        } catch (IllegalStateException e) {
            Log.e("AudioReaderHelper", "startRecording() failed", e);
        }		
	}

	@Override
	public void StopRecording() {
        Log.v("AudioReaderHelper", "stopRecording() is called.");
        // Stops without releasing; the recorder lives until the next Init or releaseRecorder.
        if (mAudioRecorder == null || mAudioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
            return;
        }
        try {
            // stop recording
        		mAudioRecorder.stop();
        } catch (IllegalStateException e) {
            Log.e("AudioReaderHelper", "stopRecording() failed", e);
        }
	}

	@Override
	public boolean isRecording() {
		return mAudioRecorder == null ? false : mAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
	}
}

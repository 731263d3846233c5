package nss.translator.PMDesktop;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Opens the microphone by probing rate and channel-mask pairs, and always hands out 16-bit
 * interleaved stereo PCM whether capture ended up mono or stereo.
 */
public class AudioReader_Mic implements AudioReader {
    private static final String TAG = "AudioReader_Mic";

    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int BYTES_PER_SAMPLE = 2;

    private AudioRecord mAudioRecorder = null;
    private int mSampleRate = 48000;
    // How many channels the AudioRecord actually delivered (1 = mono on low-end hardware).
    private int mCaptureChannels = 2;
    private int mFramesPerRead = 1024;

    private int mCaptureChunkBytes; // bytes pulled from AudioRecord per read
    private int mOutputChunkBytes;  // bytes returned to the encoder (always stereo)
    private byte[] mCaptureBuffer;

    // Sample-rate candidates, highest quality first; each is probed with every channel mask.
    private static final int[] CANDIDATE_RATES = {48000, 44100, 32000, 16000, 8000};
    private static final int[] CANDIDATE_CHANNEL_MASKS =
            {AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};

    @Override
    public int GetMiniBufferSize() {
        // Until tryOpen has succeeded the chunk size is unknown, so a fixed 4096 is reported.
        if (mOutputChunkBytes > 0) {
            return mOutputChunkBytes;
        }
        return 4096;
    }

    @Override
    public int GetSampleRate() {
        return mSampleRate;
    }

    /**
     * Idempotent: a second call keeps the existing recorder. The loops stop at the first pair that
     * opens. Mono is tried before stereo at each rate, so stereo capture is used only when mono
     * fails at that rate.
     */
    public synchronized boolean Init(){
        if (mAudioRecorder != null) {
            return true;
        }

        try{
            for (int rate : CANDIDATE_RATES) {
                for (int channelMask : CANDIDATE_CHANNEL_MASKS) {
                    if (tryOpen(rate, channelMask)) {
                        return true;
                    }
                }
            }
            Log.e(TAG, "AudioRecord initialization failed for every rate/channel combination");
            return false;
        }catch(SecurityException e){
            Log.e(TAG, "Permission denied for RECORD_AUDIO", e);
            return false;
        }catch (Exception e) {
            Log.e(TAG, "Exception during AudioRecord initialization", e);
            return false;
        }
    }

    // Try to open an AudioRecord at `sampleRate` with `channelMask`; on success adopt its configuration.
    private boolean tryOpen(int sampleRate, int channelMask) {
        int channelCount = (channelMask == AudioFormat.CHANNEL_IN_STEREO) ? 2 : 1;

        int minSize = AudioRecord.getMinBufferSize(
                sampleRate, channelMask, RECORDER_AUDIO_ENCODING);
        if (minSize <= 0) {
            return false; // device can't even report a buffer for this rate
        }

        // Keep the internal buffer above the platform minimum and at least four reads deep.
        int framesPerRead = (sampleRate >= 32000) ? 1024 : 480;
        // Example at 48000 Hz stereo: 1024 * 2 * 2 * 4 = 16384 bytes, unless twice the platform
        // minimum is larger.
        int recordBufferSize = Math.max(minSize * 2,
                framesPerRead * channelCount * BYTES_PER_SAMPLE * 4);

        AudioRecord recorder;
        try {
            recorder = new AudioRecord(
                    MediaRecorder.AudioSource.MIC, sampleRate, channelMask,
                    RECORDER_AUDIO_ENCODING, recordBufferSize);
        } catch (IllegalArgumentException e) {
            Log.v(TAG, "rate=" + sampleRate + " channels=" + channelCount
                    + " rejected: " + e.getMessage());
            return false;
        }

        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            Log.v(TAG, "rate=" + sampleRate + " channels=" + channelCount + " not initialized");
            return false;
        }

        // Adopt this configuration.
        mAudioRecorder = recorder;
        // The recorder's own reported values take precedence; the requested ones are used only
        // when it reports zero or less.
        mSampleRate = recorder.getSampleRate();
        mCaptureChannels = recorder.getChannelCount();
        if (mSampleRate <= 0) mSampleRate = sampleRate;
        if (mCaptureChannels <= 0) mCaptureChannels = channelCount;
        mFramesPerRead = (mSampleRate >= 32000) ? 1024 : 480;
        // Example at 48000 Hz mono: capture 1024 * 1 * 2 = 2048 bytes and output 4096 bytes. At
        // 16000 Hz the chunk is 480 frames, so mono capture gives 960 bytes and output 1920.
        mCaptureChunkBytes = mFramesPerRead * mCaptureChannels * BYTES_PER_SAMPLE;
        mOutputChunkBytes = mFramesPerRead * 2 * BYTES_PER_SAMPLE; // always stereo output
        mCaptureBuffer = new byte[mCaptureChunkBytes];

        Log.i(TAG, "AudioRecord opened rate=" + mSampleRate
                + " captureChannels=" + mCaptureChannels
                + " minBuf=" + minSize + " recordBuffer=" + recordBufferSize
                + " framesPerRead=" + mFramesPerRead
                + " captureChunk=" + mCaptureChunkBytes + " outputChunk=" + mOutputChunkBytes
                + (mCaptureChannels == 1 ? " (up-mixing mono to stereo)" : ""));
        return true;
    }

    @Override
    public byte[] ReadData() {
        // Returns null unless the recorder is actively recording, so callers have to handle null
        // both before start and after stop.
        if (mAudioRecorder == null ||
                mAudioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            return null;
        }

        // Read one full capture chunk, looping to fill it (a single read() may return less
        // than requested). Never return a partial buffer.
        int got = 0;
        while (got < mCaptureChunkBytes) {
            int read = mAudioRecorder.read(mCaptureBuffer, got, mCaptureChunkBytes - got);
            if (read <= 0) {
                return null; // error or not recording — drop this cycle entirely
            }
            got += read;
        }

        if (mCaptureChannels == 2) {
            // Native stereo — return a copy of the buffer.
            byte[] stereo = new byte[mOutputChunkBytes];
            // Copied because mCaptureBuffer is overwritten on the next read. For stereo, capture
            // and output sizes are equal.
            System.arraycopy(mCaptureBuffer, 0, stereo, 0, mOutputChunkBytes);
            return stereo;
        }

        // Mono capture — up-mix to stereo interleaved (L = R = mono sample).
        byte[] stereo = new byte[mOutputChunkBytes];
        int srcPos = 0;
        int dstPos = 0;
        // Each 2-byte mono sample becomes one 4-byte stereo frame, so the output is exactly twice
        // the capture size.
        for (int i = 0; i < mFramesPerRead; i++) {
            // Read 16-bit mono sample (2 bytes, little-endian)
            byte lo = mCaptureBuffer[srcPos++];
            byte hi = mCaptureBuffer[srcPos++];

            // Write to both L and R channels
            stereo[dstPos++] = lo;   // L channel - low byte
            stereo[dstPos++] = hi;   // L channel - high byte
            stereo[dstPos++] = lo;   // R channel - low byte (duplicate)
            stereo[dstPos++] = hi;   // R channel - high byte (duplicate)
        }

        return stereo;
    }

    @Override
    public synchronized void StartRecording() {
        if(mAudioRecorder == null){
            if(!Init()){
                return;
            }
        }

        // If Init failed, or the recorder is not initialized, this returns silently and ReadData
        // keeps returning null.
        if(mAudioRecorder.getState()!= AudioRecord.STATE_INITIALIZED){
            return;
        }
        Log.v(TAG, "startRecording() called");
        mAudioRecorder.startRecording();
    }

    @Override
    public synchronized void StopRecording() {
        if(mAudioRecorder == null||mAudioRecorder.getState()!=AudioRecord.STATE_INITIALIZED){
            return;
        }
        Log.v(TAG, "stopRecording() called");
        // Stops capture but keeps the recorder, so a later StartRecording reuses the same
        // configuration without probing again.
        mAudioRecorder.stop();
    }

    @Override
    public boolean isRecording()
    {
        if(mAudioRecorder == null||mAudioRecorder.getRecordingState()!=AudioRecord.RECORDSTATE_RECORDING){
            return false;
        }else{
            return true;
        }
    }

    @Override
    public int GetBitsPerSample() {
        return 16;
    }

    // The reader always emits interleaved stereo (up-mixed if the capture was mono).
    @Override
    public int GetChannelCount() {
        return 2;
    }
}

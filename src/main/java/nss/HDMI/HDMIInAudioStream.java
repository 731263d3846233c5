/*
 * Plays HDMI-in audio to a chosen output, one worker session at a time. start checks the output
 * index, refuses a reopen while an earlier worker is alive or its cleanup failed, then runs a
 * recordSound on a new thread; stop asks it to end and waits up to 300 ms. For output 0 the worker
 * turns on a bypass parameter and idles; for the others it sets system properties, captures 44100
 * Hz 16-bit stereo PCM, hands copies through audioQueue to a playback thread writing an
 * AudioTrack, and retunes the track's rate from the measured capture rate. Every worker exit runs
 * cleanup, which records whether resources and properties were reset.
 */
package nss.HDMI;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;

public class HDMIInAudioStream {
    /**
     * Indexed by the output number given to start: entry 0 selects bypass mode in run, every other
     * entry is written as the media.audio.device_policy value, and cleanup writes entry 2 back.
     * Index 7 is an empty string yet passes the range check.
     */
    private static final String[] strOutDevice =
            {"bypass", "hdmi", "speaker", "usb", "bluetooth", "hdmi,speaker,usb,bluetooth", "hdmi,speaker",""};
    private static final String TAG = "HDMIInAudioStream";
    private Context mContext;
    private Thread record;
    private recordSound recorder;
    /**
     * Shared run flag read by the outer class and by all worker threads; start sets it,
     * requestStop clears it, and each loop re-checks it, so volatile makes the change visible
     * without locking.
     */
    private volatile boolean isRecording = true;
    /**
     * True from a successful start until the end of cleanup; together with isRecording and
     * mCurrOutput it lets start and switchAudioOutput treat a repeat request for the running
     * output as already done.
     */
    private volatile boolean mIsStartup = false;
    private int mCurrOutput;
    /**
     * Bounded hand-off from the capture loop to the playback thread: capture offers without
     * blocking and drops a chunk when 30 are pending, while playback blocks in take.
     */
    private LinkedBlockingQueue<AudioData> audioQueue = new LinkedBlockingQueue<>(30);

    public HDMIInAudioStream(Context context) {
        mContext = context;
    }

    /**
     * Calls the hidden android.os.SystemProperties.set by reflection. Any exception is logged and
     * turned into false, so each caller decides whether a failed write is fatal (requireProperty)
     * or only recorded (cleanup).
     */
    private static boolean setSystemProperty(String name, String value) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method set = systemProperties.getMethod("set", String.class, String.class);
            set.invoke(systemProperties, name, value);
            return true;
        } catch (Exception error) {
            Log.e(TAG, "Failed to set " + name + "=" + value, error);
            return false;
        }
    }

    /**
     * Synchronized so two callers cannot both pass the alive check and spawn workers. A bad index
     * throws before any state changes; otherwise true means a worker for this output is running or
     * was just started.
     */
    synchronized public boolean start(int output) {
        Log.d(TAG, "start: " + output);
        if (output < 0 || output >= strOutDevice.length) {
            throw new IllegalArgumentException("Invalid audio output: " + output);
        }
        // A live worker is accepted only while it is still recording to the same output. Any other
        // live worker is still shutting down and owns the audio objects, so a second worker would
        // compete with it for them.
        if (record != null && record.isAlive()) {
            if (isRecording && mIsStartup && output == mCurrOutput) {
                return true;
            }
            Log.w(TAG, "Previous audio workers are still stopping; reopen rejected");
            return false;
        }
        // Once the old worker has died, its cleanup result gates the next session: if a release or
        // a property reset failed, no new capture is started.
        if (recorder != null && !recorder.cleanupSucceeded()) {
            Log.e(TAG, "Previous audio cleanup failed; reopen rejected");
            return false;
        }
        // Drops chunks a previous session may have left, so the new playback thread never writes
        // stale audio.
        audioQueue.clear();
        mCurrOutput = output;
        isRecording = true;
        mIsStartup = true;
        recorder = new recordSound();
        record = new Thread(recorder, "HDMI-AudioRecord");
        try {
            record.start();
            return true;
        } catch (RuntimeException | Error error) {
            // If the thread cannot start, the flags and references are rolled back so a later
            // start sees no worker at all.
            isRecording = false;
            mIsStartup = false;
            recorder = null;
            record = null;
            Log.e(TAG, "Could not start audio worker", error);
            return false;
        }
    }

    public boolean stop() {
        Log.d(TAG, "stop");
        final Thread activeRecord;
        final recordSound activeRecorder;
        // Only the snapshot and the stop request hold the monitor; the join below runs outside it,
        // so start and switchAudioOutput are not blocked while the worker finishes. record and
        // recorder stay set, which is how the next start learns the old worker's outcome.
        synchronized (this) {
            activeRecord = record;
            activeRecorder = recorder;
            if (activeRecord == null) {
                return true;
            }
            activeRecorder.requestStop();
        }
        try {
            // Waits at most 300 ms; cleanup itself sleeps 50 ms and joins the helper threads, so a
            // slow device can leave the worker alive when this returns.
            activeRecord.join(300);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            Log.w(TAG, "Audio stop wait interrupted", error);
            return false;
        }
        final boolean active = activeRecord.isAlive();
        if (active) {
            Log.w(TAG, "Audio shutdown pending; workers still own resources");
        }
        // True only when the worker has ended and its cleanup reported success; with no worker at
        // all the early return above already gave true.
        return !active && activeRecorder.cleanupSucceeded();
    }

    /**
     * Restarts the session on a new output unless it already plays there. The index is used in the
     * log line before start validates it, so an index outside 0 to 7 throws
     * ArrayIndexOutOfBoundsException here. If the old worker has not finished within stop's wait
     * or its cleanup failed, no new session starts.
     */
    public void switchAudioOutput(int output) {
        Log.d(TAG, "switchAudioOutput to: " + strOutDevice[output]);
        synchronized (this) {
            if (mIsStartup && isRecording && output == mCurrOutput) {
                return;
            }
        }
        if (!stop()) {
            Log.w(TAG, "Audio output switch rejected; previous shutdown incomplete");
            return;
        }
        if (!start(output)) {
            Log.w(TAG, "Audio output switch rejected");
        }
    }

    /**
     * One capture session, run once on its own thread. It owns the AudioRecord, the AudioTrack, a
     * playback thread and a one-shot cancellation thread, and it writes the outer isRecording and
     * mIsStartup flags.
     */
    public class recordSound implements Runnable {
        int m_in_buf_size;
        AudioRecord m_in_rec;
        AudioTrack m_out_trk;
        byte[] m_in_bytes = null;

        /**
         * Held by run while it builds the audio objects and by the cancellation thread while it
         * pauses and stops them, so cancellation never acts on a half-built pair and waits until
         * setup is over.
         */
        private final Object audioControl = new Object();

        private Thread playback;
        private Thread cancellation;
        /**
         * Set just before each vendor setting is first touched, so cleanup undoes only what this
         * session tried, even when the attempt itself failed.
         */
        private boolean bypassAttempted;
        private boolean hdmiPropertyAttempted;
        /**
         * Written at the end of cleanup and read from the caller's thread through
         * cleanupSucceeded; both stay false until cleanup finishes.
         */
        private volatile boolean resourcesReleased;
        private volatile boolean vendorStateReset;

        public boolean cleanupSucceeded() {
            return resourcesReleased && vendorStateReset;
        }

        /**
         * Called from stop, from the playback thread's finally and from cleanup; later calls only
         * repeat the flag, interrupt and notify. Clearing isRecording ends every loop at its next
         * check, the interrupt wakes playback from take, and notifyAll wakes run from its wait in
         * bypass mode. Being synchronized, it pairs with startPlaybackThread: either the playback
         * thread is never started or it is seen here and interrupted.
         */
        public synchronized void requestStop() {
            isRecording = false;
            final Thread activePlayback = playback;
            if (activePlayback != null) {
                activePlayback.interrupt();
            }
            notifyAll();
            // The cancellation thread is created once per session and reused on later calls.
            // Pausing and stopping run on it rather than here, so a caller holding this monitor
            // does not also wait for audioControl during setup. If it fails to start, the field
            // keeps an unstarted thread, which joinWorker treats as finished.
            if (cancellation == null) {
                cancellation = new Thread(() -> {
                    synchronized (audioControl) {
                        try {
                            if (m_out_trk != null && m_out_trk.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                m_out_trk.pause();
                            }
                        } catch (RuntimeException error) {
                            Log.w(TAG, "Cancel audio playback", error);
                        }
                        try {
                            if (m_in_rec != null && m_in_rec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                m_in_rec.stop();
                            }
                        } catch (RuntimeException error) {
                            Log.w(TAG, "Cancel audio capture", error);
                        }
                    }
                }, "HDMI-AudioStop");
                try {
                    cancellation.start();
                } catch (RuntimeException | Error error) {
                    Log.e(TAG, "Could not start audio stop worker", error);
                }
            }
        }

        /**
         * Waits until the thread has ended, retrying after each interrupt without restoring the
         * interrupt status, so cleanup never releases audio objects a worker may still use. A null
         * worker returns at once.
         */
        private void joinWorker(Thread worker) {
            if (worker == null) {
                return;
            }
            while (worker.isAlive()) {
                try {
                    worker.join();
                } catch (InterruptedException ignored) {
                }
            }
        }

        /**
         * Runs on the worker thread from run's finally, once per session. The helper threads are
         * stopped and joined first so nothing still uses the objects released after them, and
         * vendor state is reset last. A failed AudioRecord or AudioTrack release keeps its
         * reference and counts against resourcesReleased; a failed pause does not.
         */
        private void cleanup() {
            requestStop();
            // Clears any interrupt status this thread carries before the blocking joins.
            Thread.interrupted();
            joinWorker(cancellation);
            joinWorker(playback);

            boolean recorderReleased = true;
            if (m_in_rec != null) {
                try {
                    m_in_rec.release();
                    m_in_rec = null;
                } catch (RuntimeException error) {
                    recorderReleased = false;
                    Log.e(TAG, "AudioRecord release", error);
                }
            }
            // Counts as done when resetAudioStream never ran; otherwise the hdmiin property must
            // be written back to 0.
            final boolean defaultPolicyChanged = !hdmiPropertyAttempted
                    || setSystemProperty("media.audio.hdmiin", "0");

            // The track is muted, paused and given 50 ms before release; problems there only log,
            // while a release failure marks resources as not released.
            if (m_out_trk != null) {
                try {
                    m_out_trk.setVolume(0);
                    m_out_trk.pause();
                    SystemClock.sleep(50);
                } catch (RuntimeException error) {
                    Log.w(TAG, "AudioTrack pause", error);
                }
                try {
                    m_out_trk.release();
                    m_out_trk = null;
                } catch (RuntimeException error) {
                    recorderReleased = false;
                    Log.e(TAG, "AudioTrack release", error);
                }
            }

            // Same pattern as the hdmiin property: true when bypass was never turned on, otherwise
            // true only once the parameter is turned off without throwing.
            boolean bypassDisabled = !bypassAttempted;
            if (bypassAttempted) {
                try {
                    ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE))
                            .setParameters("HDMIin_enable=false");
                    bypassDisabled = true;
                } catch (RuntimeException error) {
                    Log.e(TAG, "Disable HDMI bypass", error);
                }
            }

            // Written whatever output was used, so the session ends with device_policy set to
            // entry 2 of the table.
            final boolean fallbackDeviceRestored =
                    setSystemProperty("media.audio.device_policy", strOutDevice[2]);
            audioQueue.clear();
            // cleanupSucceeded becomes true only if both audio objects were released and all three
            // vendor steps succeeded; mIsStartup is cleared last.
            resourcesReleased = recorderReleased;
            vendorStateReset = defaultPolicyChanged && bypassDisabled && fallbackDeviceRestored;
            mIsStartup = false;
            Log.i(TAG, "Audio cleanup finished resourcesReleased=" + resourcesReleased
                    + " vendorStateReset=" + vendorStateReset);
        }

        /**
         * Turns a failed property write into an IllegalStateException, which run catches as a
         * RuntimeException and answers with cleanup.
         */
        private void requireProperty(String name, String value) {
            if (!setSystemProperty(name, value)) {
                throw new IllegalStateException("Required property failed: " + name + "=" + value);
            }
        }

        /**
         * Called once from run under audioControl with 44100. It zeroes the hdmiin property,
         * discards any existing record and track, builds a stereo 16-bit AudioRecord from the
         * CAMCORDER source and a streaming AudioTrack on STREAM_MUSIC at the same rate, and only
         * then starts both and sets hdmiin to 1. Any failure throws, leaving cleanup to release
         * whatever was built.
         */
        private void resetAudioStream(int sampleRate) {
            Log.d(TAG, "set media.audio.hdmiin 0");
            // Marked before the write so cleanup resets the property even if this write throws.
            hdmiPropertyAttempted = true;
            requireProperty("media.audio.hdmiin", "0");
            Log.d(TAG, "resetAudioStream sample rate: " + sampleRate);
            if (m_out_trk != null) {
                m_out_trk.stop();
                m_out_trk.release();
                m_out_trk = null;
            }
            if (m_in_rec != null) {
                m_in_rec.stop();
                m_in_rec.release();
                m_in_rec = null;
            }
            m_in_bytes = null;

            m_in_buf_size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize reports errors as negative codes, so zero or below stops setup
            // instead of creating a recorder with no buffer.
            if (m_in_buf_size <= 0) {
                throw new IllegalStateException("Invalid recording buffer size");
            }

            m_in_rec = new AudioRecord(
                    MediaRecorder.AudioSource.CAMCORDER,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    m_in_buf_size
            );
            if (m_in_rec.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord initialization failed");
            }

            // The read buffer is exactly the minimum size, and the capture loop reads whole
            // buffers of this size.
            m_in_bytes = new byte[m_in_buf_size];

            int out_buf_size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            if (out_buf_size <= 0) {
                throw new IllegalStateException("Invalid playback buffer size");
            }
            // The track buffer is raised to at least 8192 bytes: for example a 3528-byte minimum
            // becomes 8192, while a 12000-byte one is kept.
            if (out_buf_size < 8192) {
                Log.w(TAG, "Track buffer=" + out_buf_size + ", set to 8192");
                out_buf_size = 8192;
            }

            m_out_trk = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    out_buf_size,
                    AudioTrack.MODE_STREAM);
            if (m_out_trk.getState() != AudioTrack.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioTrack initialization failed");
            }

            // Skipped when a stop arrived during setup, leaving the built objects idle for
            // cleanup; hdmiin is set to 1 only if the run flag is still set after both streams
            // have started.
            if (isRecording) {
                Log.i(TAG, "out min: " + out_buf_size + ", in min: " + m_in_buf_size);

                m_in_rec.startRecording();
                m_out_trk.play();
                Log.d(TAG, "set media.audio.hdmiin 1");
                if (isRecording) {
                    requireProperty("media.audio.hdmiin", "1");
                }
            }

        }

        private void rampVolume(byte[] input, boolean dir) {
            short[] data = toShortArray(input);
            int count = (data.length / 2);
            Log.d(TAG, "ramp volume count: " + count);
            float vol = (dir) ? 0 : 1;
            float step = (dir) ? 1f / count : -1f / count;
            for (int i = 0; i < count; i++) {
                data[i * 2] = (short) (data[i * 2] * vol);
                data[i * 2 + 1] = data[i * 2];
                vol += step;
            }
            toByteArray(input, data);
        }

        /**
         * Synchronized with requestStop on this object: if stop was requested first, no thread is
         * started; otherwise the new thread is stored before requestStop can read the field, so it
         * is found there and interrupted.
         */
        synchronized private void startPlaybackThread() {
            if (!isRecording) {
                return;
            }
            Runnable playback = () -> {
                try {
                    while (isRecording) {
                        // take blocks until capture queues a chunk; requestStop's interrupt ends
                        // the wait through InterruptedException.
                        final AudioData audioData = audioQueue.take();
                        // Re-checked after waking so a chunk taken after stop is not written.
                        if (!isRecording) {
                            break;
                        }
                        final AudioTrack track = m_out_trk;
                        // Chunks are discarded while the track is not playing, for example after
                        // the cancellation thread paused it. A negative write result is an error
                        // code and ends playback only while still recording.
                        if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            final int written = track.write(audioData.data, 0, audioData.size);
                            if (written < 0 && isRecording) {
                                throw new IllegalStateException("AudioTrack write: " + written);
                            }
                        }
                    }
                } catch (InterruptedException error) {
                    if (isRecording) {
                        Log.w(TAG, "Audio playback interrupted", error);
                    }
                } catch (RuntimeException error) {
                    Log.e(TAG, "Audio playback failed", error);
                } finally {
                    // Any exit of the playback thread, a write error included, stops the whole
                    // session, so the capture loop ends at its next check.
                    requestStop();
                }

            };
            this.playback = new Thread(playback, "HDMI-AudioPlayback");
            this.playback.start();
        }

        /**
         * Every exit path, the early returns and exceptions included, reaches cleanup in finally.
         * Setup holds audioControl so cancellation waits for it; the loops run outside that lock
         * so cancellation can pause and stop the streams mid-loop.
         */
        @Override
        public void run() {
            try {
                synchronized (audioControl) {
                    // A stop requested before this thread got going skips setup; cleanup still
                    // runs.
                    if (!isRecording) {
                        return;
                    }
                    // Output 0 uses the HDMIin_enable audio parameter instead of capture and
                    // playback; other outputs write their table entry as device_policy, for
                    // example 1 gives hdmi, and then build the streams.
                    if (mCurrOutput == 0) {
                        bypassAttempted = true;
                        final AudioManager audioManager =
                                (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                        audioManager.setParameters("HDMIin_enable=true");
                    } else {
                        requireProperty("media.audio.device_policy", strOutDevice[mCurrOutput]);
                        resetAudioStream(44100);
                    }
                }

                if (mCurrOutput != 0) {
                    startPlaybackThread();
                    // The discard phase covers about half a second: 88200 bytes are 22050
                    // four-byte stereo frames at 44100 Hz. With a 3584-byte buffer this gives 24
                    // plus 1, so 25.
                    int preReadCount = ((44100 * 2) / m_in_buf_size) + 1;   // 88200 bytes / buffer size + 1
                    Log.d(TAG, "pre read count " + preReadCount);

                    int len = 0;
                    // The post-decrement test runs preReadCount + 1 reads, 26 in the example
                    // above. Their data is thrown away except the last read, whose len is queued
                    // on the first pass of the loop below.
                    while (isRecording && (preReadCount-- >= 0)) {
                        len = m_in_rec.read(m_in_bytes, 0, m_in_buf_size);
                        if (len < 0 && isRecording) {
                            throw new IllegalStateException("AudioRecord read: " + len);
                        }
                    }

                    Log.d(TAG, "pre read end");
                    if (!isRecording) {
                        return;
                    }

                    int sampleRate = 44100;
                    long readSize = 0;
                    long startTime = SystemClock.elapsedRealtime();

                    // Each pass queues the previous read and then reads the next one, so
                    // m_in_bytes holds the chunk about to be queued.
                    while (isRecording) {
                        if (len > 0 && m_out_trk != null) {
                            final AudioData audioData = new AudioData(len);
                            // The read buffer is reused by the next read, so each queued chunk
                            // gets its own copy of len bytes.
                            System.arraycopy(m_in_bytes, 0, audioData.data, 0, len);
                            audioData.size = len;
                            // offer does not block, so a stalled playback thread never slows
                            // capture; once 30 chunks are pending, new ones are dropped.
                            if (!audioQueue.offer(audioData)) {
                                Log.w(TAG, "Queue full, dropping audio frame");
                            }
                        }
                        len = m_in_rec.read(m_in_bytes, 0, m_in_buf_size);
                        if (len < 0 && isRecording) {
                            throw new IllegalStateException("AudioRecord read: " + len);
                        }
                        readSize += len;
                        long stopTime = SystemClock.elapsedRealtime();
                        long actduration = stopTime - startTime;
                        // Every window of at least 2500 ms compares the measured capture rate with
                        // the current track rate and moves the track one step along 32000, 44100,
                        // 48000 when they differ by more than 2000 Hz.
                        if (actduration >= 2500) {

                            // Four bytes per 16-bit stereo frame. Example: 480000 bytes in 2500 ms
                            // give 120000 frames, and 120000 × 1000 / 2500 = 48000 Hz; the
                            // deviation 44100 − 48000 = −3900 is below −2000, so the track moves
                            // to 48000. With 441000 bytes the estimate is 44100 and nothing
                            // changes.
                            long sampleCount = readSize >> 2;
                            int estimated_sample_rate = (int) ((sampleCount * 1000L) / actduration);
                            int deltaSample = sampleRate - estimated_sample_rate;
                            Log.d(TAG, "estimated sample rate: " + estimated_sample_rate + " dev: " + deltaSample);
                            // The rates at either end have no case in the matching switch, so
                            // 32000 stays when the estimate is lower still and 48000 stays when it
                            // is higher still.
                            if (deltaSample > 2000) {
                                switch (sampleRate) {
                                    case 44100:
                                        Log.d(TAG, "set sample rate: " + 32000);
                                        m_out_trk.setPlaybackRate(32000);
                                        sampleRate = 32000;
                                        break;
                                    case 48000:
                                        Log.d(TAG, "set sample rate: " + 44100);
                                        m_out_trk.setPlaybackRate(44100);
                                        sampleRate = 44100;
                                        break;
                                }
                            } else if (deltaSample < -2000) {
                                switch (sampleRate) {
                                    case 44100:
                                        Log.d(TAG, "set sample rate: " + 48000);
                                        m_out_trk.setPlaybackRate(48000);
                                        sampleRate = 48000;
                                        break;
                                    case 32000:
                                        Log.d(TAG, "set sample rate: " + 44100);
                                        m_out_trk.setPlaybackRate(44100);
                                        sampleRate = 44100;
                                        break;
                                }
                            }
                            // Restarts the window from this read so each estimate covers only the
                            // latest interval.
                            readSize = 0;
                            startTime = stopTime;
                        }
                    }
                } else {
                    // Bypass mode holds no streams; the thread just waits on this object until
                    // requestStop clears the flag and calls notifyAll.
                    synchronized (this) {
                        while (isRecording) {
                            wait();
                        }
                    }
                }
            } catch (InterruptedException error) {
                if (isRecording) {
                    Log.w(TAG, "Audio recording interrupted", error);
                }
            } catch (RuntimeException error) {
                Log.e(TAG, "HDMI audio failed", error);
            } finally {
                cleanup();
            }
        }

        /**
         * Little-endian packing, low byte first: 0x1234 becomes 0x34 followed by 0x12.
         */
        public byte[] toByteArray(short[] src) {

            int count = src.length;
            byte[] dest = new byte[count << 1];
            for (int i = 0; i < count; i++) {
                dest[i * 2] = (byte) (src[i]);
                dest[i * 2 + 1] = (byte) (src[i] >> 8);
            }

            return dest;
        }

        /**
         * Reads little-endian pairs and ignores an odd trailing byte. The low byte is masked so it
         * is not sign-extended, while the high byte's sign carries into the result: 0xFF,0x7F
         * gives 32767 and 0x00,0x80 gives −32768.
         */
        public short[] toShortArray(byte[] src) {

            int count = src.length >> 1;
            short[] dest = new short[count];
            for (int i = 0; i < count; i++) {
                dest[i] = (short) ((src[i * 2] & 0xff) | (src[i * 2 + 1] << 8));
            }

            return dest;
        }

        /**
         * Writes in place, stopping at whichever of src or half of dest is shorter; bytes of dest
         * past the written pairs keep their old values.
         */
        public void toByteArray(byte[] dest, short[] src) {

            int count = src.length;
            if ((dest.length / 2) < count) {
                count = dest.length / 2;
            }
            for (int i = 0; i < count; i++) {
                dest[i * 2] = (byte) (src[i]);
                dest[i * 2 + 1] = (byte) (src[i] >> 8);
            }
        }
    }
}

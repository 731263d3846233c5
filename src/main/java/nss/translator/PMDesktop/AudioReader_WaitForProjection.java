package nss.translator.PMDesktop;

import android.util.Log;

/**
 * Placeholder {@link AudioReader} that outputs no audio until a MediaProjection has been
 * granted, then switches to real playback capture while recording is still active.
 */
public class AudioReader_WaitForProjection implements AudioReader {
    private static final String TAG = "AudioReader_WaitForProjection";
    private static final int BUFFER_SIZE = 4096;
    // Pause between reads while no capture is attached.
    private static final long EMPTY_READ_SLEEP_MS = 21;

    private final SoundManager m_Manager;
    /**
     * Volatile because ReadData reads these fields without holding the lock.
     */
    private volatile AudioReader_APCapture m_Capture = null;
    private volatile boolean m_Recording = false;

    public AudioReader_WaitForProjection(SoundManager manager) {
        m_Manager = manager;
    }

    // Must be called while holding the instance lock (or from a single thread).
    private void attachCaptureIfReady() {
        if (m_Capture == null && m_Recording && m_Manager.GetMediaProjection() != null) {
            // No separate Init() — AudioReader_APCapture.StartRecording() is called directly.
            Log.i(TAG, "MediaProjection granted, switch silence to playback capture");
            AudioReader_APCapture capture = new AudioReader_APCapture(m_Manager);
            capture.StartRecording();
            m_Capture = capture;
        }
    }

    @Override
    public byte[] ReadData() {
        // Lock-free fast path. The lock is taken only while recording with no capture attached,
        // and the field is re-read inside it so that only one capture is ever created.
        AudioReader_APCapture capture = m_Capture;
        if (capture == null && m_Recording) {
            synchronized (this) {
                attachCaptureIfReady();
                capture = m_Capture;
            }
        }
        if (capture != null) {
            return capture.ReadData();
        } else {
            // No projection yet: return no data, sleeping to keep callers from busy-spinning.
            try {
                // About 21 ms per empty read; the interrupt flag is restored so callers can still
                // see it.
                Thread.sleep(EMPTY_READ_SLEEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

    @Override
    public synchronized void StartRecording() {
        // Only mark recording and attempt attach; the capture is created once a MediaProjection
        // is available, here or later from ReadData().
        m_Recording = true;
        // If no MediaProjection exists yet, attachment is retried on every ReadData until one
        // appears or recording stops.
        attachCaptureIfReady();
    }

    @Override
    public synchronized void StopRecording() {
        m_Recording = false;
        // The capture is stopped and cleared, so a later StartRecording attaches a fresh one.
        if (m_Capture != null) {
            m_Capture.StopRecording();
            m_Capture = null;
        }
    }

    @Override
    public boolean isRecording() {
        return m_Recording;
    }

    @Override
    public int GetMiniBufferSize() {
        return BUFFER_SIZE;
    }
}

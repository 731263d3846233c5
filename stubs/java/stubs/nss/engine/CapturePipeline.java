// Stands in for the native casting engine (libpmplayer): the capture pipeline it builds, by the names the app posted, for a screen-mirror feature.
package stubs.nss.engine;

import java.util.ArrayList;
import java.util.List;
import nss.translator.PMDesktop.AudioReader;
import nss.translator.PMDesktop.DesktopFrameReader;
import nss.translator.PMDesktop.DisplayManager;
import nss.translator.PMDesktop.SoundManager;
import nss.translator.PMDesktop.VSVideoEncodeReader;
import nss.translator.PMDesktop.VirtualDisplayFrameReader;
import org.robolectric.RuntimeEnvironment;

/**
 * On a mirror start the engine reads the names posted under PM_VSP_VSVideoReader_Name,
 * PM_VSP_VSVideoFrameReader_Name and PM_VSP_VSAudio_Name and creates those Java classes through
 * JNI: the encode reader with its frame reader ("VS_VIDEO_READER_EncodeAN" +
 * "VideoFrame_Reader_VirtualDisplayAN"), or the software path's DesktopFrameReader
 * ("VideoFrame_Reader_SoftwareAN"), and an audio reader from SoundManager.CreateAudioReader when
 * audio is named. It initialises and starts them at the capture size; on stop it stops them.
 * What it built, and how each step went, is kept for tests (created(), steps()).
 */
public final class CapturePipeline {
    private static final Object lock = new Object();
    private static final List<String> created = new ArrayList<>();
    private static final List<String> steps = new ArrayList<>();
    private static VSVideoEncodeReader encoder;
    private static VirtualDisplayFrameReader frameReader;
    private static DesktopFrameReader desktopReader;
    private static AudioReader audioReader;

    private CapturePipeline() {}

    /** Builds and starts the pipeline; called on the engine's job thread. */
    static void start() {
        synchronized (lock) {
            stopLocked();
            DisplayManager display = DisplayManager.defaultManager();
            String videoReader = posted("PM_VSP_VSVideoReader_Name");
            String videoFrameReader = posted("PM_VSP_VSVideoFrameReader_Name");
            int width = display == null ? 0 : display.GetCaptureWidth();
            int height = display == null ? 0 : display.GetCaptureHeight();
            if ("VS_VIDEO_READER_EncodeAN".equals(videoReader)) {
                encoder = new VSVideoEncodeReader(EngineStandIn.newHandle());
                created.add("VSVideoEncodeReader");
                if ("VideoFrame_Reader_VirtualDisplayAN".equals(videoFrameReader)) {
                    frameReader = new VirtualDisplayFrameReader(RuntimeEnvironment.getApplication(),
                            display == null ? null : display.GetMediaProjection());
                    frameReader.SetSource("SCREENCAP");
                    encoder.SetVideoFrameReader(frameReader);
                    created.add("VirtualDisplayFrameReader");
                }
                long aligned = encoder.AlignVideoSize(width, height);
                int w = (int) (aligned >> 32);
                int h = (int) aligned;
                boolean ok = encoder.Init(w, h, 30);
                steps.add("encoder Init " + w + "x" + h + " " + ok);
                if (ok) {
                    encoder.Start();
                    steps.add("encoder Start");
                }
            } else if ("VideoFrame_Reader_SoftwareAN".equals(videoFrameReader)) {
                desktopReader = new DesktopFrameReader();
                created.add("DesktopFrameReader");
                steps.add("desktop Init " + desktopReader.Init());
            }
            String audio = posted("PM_VSP_VSAudio_Name");
            SoundManager sound = SoundManager.defaultManager();
            if (audio != null && !audio.isEmpty() && sound != null) {
                audioReader = sound.CreateAudioReader();
                created.add(audioReader.getClass().getSimpleName());
                // StartRecording initialises the reader itself.
                audioReader.StartRecording();
                steps.add("audio recording " + audioReader.isRecording());
            }
        }
    }

    /** Stops what start built; called on the engine's job thread. */
    static void stop() {
        synchronized (lock) {
            stopLocked();
        }
    }

    private static void stopLocked() {
        if (audioReader != null) {
            audioReader.StopRecording();
            steps.add("audio stopped");
            audioReader = null;
        }
        if (encoder != null) {
            // The encoder stops its frame reader on its own thread.
            encoder.Stop();
            steps.add("encoder Stop");
            encoder = null;
        } else if (frameReader != null) {
            frameReader.Stop();
        }
        frameReader = null;
        if (desktopReader != null) {
            desktopReader.Dispose();
            steps.add("desktop Dispose");
            desktopReader = null;
        }
    }

    private static String posted(String name) {
        Object value = ShadowNotificationManager.lastPostedValue(name);
        return value == null ? null : value.toString();
    }

    /** Simple names of the classes created, in order, over every start. */
    public static List<String> created() {
        synchronized (lock) {
            return new ArrayList<>(created);
        }
    }

    /** The encoder of the running mirror, which the engine calls per frame; null when none. */
    public static VSVideoEncodeReader encoder() {
        synchronized (lock) {
            return encoder;
        }
    }

    /** What each start and stop did, in order, e.g. "encoder Init 1072x1920 true". */
    public static List<String> steps() {
        synchronized (lock) {
            return new ArrayList<>(steps);
        }
    }

    static void reset() {
        synchronized (lock) {
            try {
                stopLocked();
            } catch (RuntimeException e) {
                // A sandbox reset must not fail on a half-built pipeline.
            }
            created.clear();
            steps.clear();
        }
    }
}

/*
 * Contract for a video frame source: sized by Init, driven by Start, Stop and ReStart, and read
 * through blocking or non-blocking GetVideoFrame or pushed to an observer.
 */
package nss.translator.PMDesktop;

import android.graphics.Bitmap;

import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameObserver;

public interface VideoFrameReader {

    void ReStart(int timeout_ms, int lastFrameID);

    void Start();

    void Stop();

    boolean Init(int width, int height);

    VideoFrame GetVideoFrame(boolean bBlocked);

    void SetFrameObserver(VideoFrameObserver pObserver);

    void saveBitmapToMediaStore(Bitmap bitmap);

    boolean getTriggerCaptureState();
}

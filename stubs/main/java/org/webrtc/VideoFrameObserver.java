// Stand-in for WebRTC's Android classes (org.webrtc), written for this project's callers.
package org.webrtc;

/**
 * Receives the frames of a SurfaceTextureHelper that is listening. Runs on the helper's thread.
 */
public interface VideoFrameObserver {
    /** The frame's one reference belongs to the observer, which releases it when done. */
    void OnFrame(VideoFrame frame);

    /** A new picture has reached the SurfaceTexture; OnFrame follows once it is latched. */
    void OnFrameAvailable();

    int GetMode();
}

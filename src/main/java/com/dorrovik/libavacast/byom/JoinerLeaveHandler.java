package com.dorrovik.libavacast.byom;

import com.taldavik.v4l2cam.CamStreamer;

import java.util.ArrayList;

import nss.model.NSSEvent;
import nss.model.ObjectCommunicator;

/**
 * Handles the NSS {@code JoinerLeaving} event: when the leaving joiner is the
 * current camera occupier, the occupier is cleared and the camera is released.
 */
public final class JoinerLeaveHandler implements NSSEvent.EventHandler {

    @Override
    @SuppressWarnings("unchecked")
    public final void OnEvent(Object sender, Object eventRaised) {
        // Only the first entry, the leaving joiner's id, is used.
        ArrayList<String> args = (ArrayList<String>) eventRaised;
        if (args == null || args.isEmpty()) {
            return;
        }
        String leavingId = args.get(0);
        String clearedId;
        synchronized (AVAByom.lock) {
            String tracked = AVAByom.occupiers.get("0");
            // Checked and removed under the lock, so a repeated event for the same id finds no
            // occupier and returns.
            if (tracked == null || !tracked.equals(leavingId)) {
                // Either no camera occupier or a different joiner; ignore.
                return;
            }
            AVAByom.occupiers.remove("0");
            clearedId = leavingId;
        }
        // Cancel the joiner token, reset the stand-by screen and report the current device states.
        CamStreamer s = AVAByom.getStreamer();
        if (s != null) {
            s.clearCamJoinerToken();
        }
        ObjectCommunicator.getInstance().sendDataToStandByActivity("", "");
        // Both states are queried again, not taken from cached values.
        boolean camConnected = AVAByom.isCameraConnected();
        ObjectCommunicator.getInstance().sendIsDeviceExistToStandByActivity(
                "camera", camConnected ? AVAByom.STATE_CONNECTED : AVAByom.STATE_DISCONNECTED);
        AVAByom.Listener cameraListener = AVAByom.currentListener();
        if (cameraListener != null) {
            cameraListener.onCameraStateChanged(camConnected ? AVAByom.STATE_CONNECTED : AVAByom.STATE_DISCONNECTED);
        }
        boolean spkConnected = AVAByom.isSpeakerConnected();
        ObjectCommunicator.getInstance().sendIsDeviceExistToStandByActivity(
                "speaker", spkConnected ? AVAByom.STATE_CONNECTED : AVAByom.STATE_DISCONNECTED);
        AVAByom.Listener speakerListener = AVAByom.currentListener();
        if (speakerListener != null) {
            speakerListener.onSpeakerStateChanged(spkConnected ? AVAByom.STATE_CONNECTED : AVAByom.STATE_DISCONNECTED);
        }
        // onCameraReleased comes after both state callbacks; the listener is re-read for each
        // call.
        AVAByom.Listener releaseListener = AVAByom.currentListener();
        if (releaseListener != null) {
            releaseListener.onCameraReleased(clearedId);
        }
    }
}

package com.dorrovik.libavacast.byom;

import com.taldavik.v4l2cam.CamStreamer;

import nss.model.ObjectCommunicator;
import nss.utils.PMSyncEvent;

/**
 * Forwards the camera existence change to the AVAByom listener on the main
 * thread, then signals the waiting callback thread.
 */
public final class CameraStateNotifier implements Runnable {
    public final int state;
    public final PMSyncEvent syncEvent;

    public CameraStateNotifier(int state, PMSyncEvent event) {
        this.state = state;
        this.syncEvent = event;
    }

    @Override
    public final void run() {
        // On a camera drop, cancel the joiner token and forget the occupier.
        if (state <= AVAByom.STATE_DISCONNECTED) {
            CamStreamer s = AVAByom.getStreamer();
            if (s != null) s.clearCamJoinerToken();
            synchronized (AVAByom.lock) {
                AVAByom.occupiers.clear();
            }
        }
        ObjectCommunicator.getInstance().sendIsDeviceExistToStandByActivity("camera", state);
        AVAByom.Listener l = AVAByom.currentListener();
        if (l != null) {
            l.onCameraStateChanged(state);
        }
        // Signalled last so the waiting callback thread resumes only after the listener has run.
        syncEvent.doNotify();
    }
}

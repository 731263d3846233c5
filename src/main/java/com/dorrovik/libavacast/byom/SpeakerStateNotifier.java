package com.dorrovik.libavacast.byom;

import nss.model.ObjectCommunicator;

/**
 * Forwards the speakerphone state change to the AVAByom listener on the main
 * thread.
 */
public final class SpeakerStateNotifier implements Runnable {
    public final int state;

    public SpeakerStateNotifier(int state) {
        this.state = state;
    }

    @Override
    public final void run() {
        // state is 1 or 0 as posted by SpeakerMonitor. The stand-by screen is updated before the
        // listener.
        ObjectCommunicator.getInstance().sendIsDeviceExistToStandByActivity("speaker", state);
        AVAByom.Listener l = AVAByom.currentListener();
        if (l != null) {
            l.onSpeakerStateChanged(state);
        }
    }
}

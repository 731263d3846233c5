/*
 * Polls speakerphone availability on its own thread every interval while a streamer is bound. On
 * each change it posts the new state to the main thread and asks NSS to resend camera status; the
 * last state is shared with AVAByom under its lock, and interrupting the thread ends the loop.
 */
package com.dorrovik.libavacast.byom;

import com.taldavik.v4l2cam.CamStreamer;

import nss.model.NSSService;

/**
 * Periodically polls the speakerphone state and reports each change until the
 * thread is interrupted.
 */
public final class SpeakerMonitor implements Runnable {
    public final long intervalMs;

    public SpeakerMonitor(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    @Override
    public final void run() {
        while (!Thread.currentThread().isInterrupted()) {
            CamStreamer s = AVAByom.getStreamer();
            if (s != null) {
                boolean now = AVAByom.isSpeakerAvailable(s);
                boolean previous;
                synchronized (AVAByom.lock) {
                    previous = AVAByom.speakerConnected;
                    AVAByom.speakerConnected = now;
                }
                // speakerConnected starts false, so a first poll that finds a speaker reports 1.
                if (now != previous) {
                    AVAByom.mainHandler.post(new SpeakerStateNotifier(now ? 1 : 0));
                    NSSService nss = NSSService.GetDefaultNSSService();
                    if (nss != null) {
                        nss.SendCameraStatus();
                    }
                }
            }
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                // Sleep clears the interrupt flag, so it is set again before the thread returns.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}

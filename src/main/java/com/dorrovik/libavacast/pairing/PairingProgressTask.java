/*
 * Adds 5 to the restart progress every 3 seconds, capped at 80, while its session stays active in
 * state 5 and still holds this task as progressTask. Once any of these changes, it stops
 * rescheduling itself.
 */
package com.dorrovik.libavacast.pairing;

/**
 * Increases the progress gradually while the transmitter is restarting.
 */
public final class PairingProgressTask implements Runnable {

    public final PairingSession session;

    public PairingProgressTask(final PairingSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        if (session == AVAPairing.activeSession && session.state == 5
                && session.progressTask == this) {

            // For example progress 77 reports 80. At 80 or above nothing is reported, but the task
            // keeps polling.
            if (session.progress < 80) {
                AVAPairing.reportUpgradeProgress(session,
                        Math.min(80, session.progress + 5), UpgradeStage.RESTARTING);
            }
            AVAPairing.mainHandler.postDelayed(this, 3000L);
        }
    }
}

/*
 * Runs on the worker thread to end projection to one peer. If there is a session, it stops the
 * feature, waits one second and logs out. It then polls every 100 ms, for up to 5 s, until the
 * connection reports kNSSServer_Out, and finally marks the session inactive and the state idle.
 * The session object stays in the map for a later login. The posted result is always success with
 * ERROR_NONE: without a session, after a timeout or after an interrupt.
 */
package com.dorrovik.libavacast.multicast;

import android.util.Log;

import nss.model.NSSServer;

public final class LogoutTask implements Runnable {

    public final String deviceName;
    public final AVAMulticast.ResultCallback callback;

    public LogoutTask(String deviceName, AVAMulticast.ResultCallback cb) {
        this.deviceName = deviceName;
        this.callback = cb;
    }

    @Override
    public final void run() {
        String deviceName = this.deviceName;
        mirror.ScreenMirrorSession s = AVAMulticast.sessions.get(deviceName);
        if (s == null) {
            // No session: nothing to stop
            AVAMulticast.setState(AVAMulticast.STATE_IDLE, deviceName);
        } else {
            int stopped = s.server.StopFeature(s.screenMirror);
            Log.i(AVAMulticast.TAG, deviceName + ": StopFeature result " + stopped);
            // Wait a second before logging out
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
                // The interrupt flag is restored rather than swallowed, so the executor thread can
                // still see it.
                Thread.currentThread().interrupt();
            }
            // Then drop the login session; the session object itself is kept for a later login to this peer
            try {
                s.server.Logout();
            } catch (java.lang.InterruptedException ex) {
                Log.i(AVAMulticast.TAG, deviceName + ": Logout interrupted", ex);
                Thread.currentThread().interrupt();
            }
            // Wait up to five seconds for the connection to report OUT
            NSSServer sv = s.server;
            final int OUT = NSSServer.ConnectionState.kNSSServer_Out.getValue();
            // The loop ends when the status reads OUT or 5000 ms have passed, which is about 50
            // polls of 100 ms at most.
            long deadline = System.currentTimeMillis() + 5000;
            while (sv.ConnectStatus() != OUT && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(100);
                } catch (java.lang.InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            // A timeout only logs a warning; the state still goes to idle below.
            if (sv.ConnectStatus() != OUT) {
                Log.w(AVAMulticast.TAG, deviceName + ": still " + sv.ConnectStatus()
                        + " after logout, giving up on the wait");
            }
            s.active = false;
            AVAMulticast.setState(AVAMulticast.STATE_IDLE, deviceName);
        }
        AVAMulticast.postResult(callback, this.deviceName, true, AVAMulticast.ERROR_NONE);
    }
}

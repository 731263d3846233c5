/*
 * Removes one peer's session from AVAMulticast.sessions and shuts down its server executor. It is
 * queued on the worker when an idle peer stops advertising.
 */
package com.dorrovik.libavacast.multicast;

public final class ReleaseSessionTask implements Runnable {
    public final String deviceName;

    public ReleaseSessionTask(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public final void run() {
        mirror.ScreenMirrorSession s = AVAMulticast.sessions.remove(this.deviceName);
        if (s != null) {
            s.server.shutdownExecutor();
        }
    }
};

package com.dorrovik.libavacast.multicast;

/**
 * stop queues this last, after every LogoutTask, so sessions are dropped only after their logouts.
 */
public final class ClearSessionsTask implements Runnable {
    @Override
    public final void run() {
        // Runs on the worker: shut down every session's executor and forget the sessions
        for (mirror.ScreenMirrorSession s : AVAMulticast.sessions.values()) {
            s.server.shutdownExecutor();
        }
        AVAMulticast.sessions.clear();
    }
}

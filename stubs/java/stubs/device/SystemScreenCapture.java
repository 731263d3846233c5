// Stands in for Android's screen-capture consent dialog and media projection service, which Robolectric does not have.
package stubs.device;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * The answer the system's consent dialog gives: {@link #grant()} is the result Intent of an "allow"
 * (it carries a projection token, as the system's does, so MediaProjectionManager.getMediaProjection
 * turns it into a MediaProjection); {@link #systemStops()} is the user ending the capture from the
 * system UI. One instance per test; it keeps no static state.
 */
public final class SystemScreenCapture {
    /** MediaProjectionManager.EXTRA_MEDIA_PROJECTION (hidden). */
    private static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";

    /** One granted capture: the token handed to the app, and whether it still runs. */
    public static final class Token extends IMediaProjection.Stub {
        private final List<IMediaProjectionCallback> callbacks = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean stopped;

        @Override
        public synchronized void start(IMediaProjectionCallback callback) {
            started = true;
            callbacks.add(callback);
        }

        @Override
        public void stop() {
            List<IMediaProjectionCallback> toTell;
            synchronized (this) {
                if (stopped) {
                    return;
                }
                stopped = true;
                toTell = new ArrayList<>(callbacks);
            }
            for (IMediaProjectionCallback c : toTell) {
                try {
                    c.onStop();
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        /** Started by the app (a MediaProjection was made from it) and not stopped since. */
        public boolean isRunning() {
            return started && !stopped;
        }

        @Override public boolean canProjectAudio() { return true; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public synchronized void registerCallback(IMediaProjectionCallback callback) { callbacks.add(callback); }
        @Override public synchronized void unregisterCallback(IMediaProjectionCallback callback) { callbacks.remove(callback); }
        @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {}
        @Override public int getTaskId() { return -1; }
        @Override public void setTaskId(int taskId) {}
        @Override public boolean isValid() { return !stopped; }
        @Override public void notifyVirtualDisplayCreated(int displayId) {}
    }

    private final List<Token> tokens = new ArrayList<>();

    /** The result Intent of the user allowing the capture (resultCode RESULT_OK). */
    public Intent grant() {
        Token token = new Token();
        synchronized (tokens) {
            tokens.add(token);
        }
        return new Intent().putExtra(EXTRA_MEDIA_PROJECTION, token.asBinder());
    }

    public static final int GRANTED = Activity.RESULT_OK;
    public static final int DENIED = Activity.RESULT_CANCELED;

    /** The tokens granted so far, in order. */
    public List<Token> tokens() {
        synchronized (tokens) {
            return new ArrayList<>(tokens);
        }
    }

    /** The user stops the capture from the system UI: every running projection hears onStop. */
    public void systemStops() {
        for (Token t : tokens()) {
            t.stop();
        }
    }
}

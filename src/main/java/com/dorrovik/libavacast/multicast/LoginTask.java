/*
 * Runs on the worker thread to connect to one peer and project to it. It reads the record,
 * password, login id and context under the shared lock. It then reuses or creates the peer's
 * ScreenMirrorSession, logs in only if the session is not active, and starts the screen-mirror
 * feature. Every path sets a state and posts a result: STATE_MIRRORING with ERROR_NONE, or
 * STATE_IDLE with ERROR_UNKNOWN_PEER, ERROR_LOGIN_FAILED or ERROR_START_FAILED. AVAMulticast.login
 * sets STATE_CONNECTING before queuing it.
 */
package com.dorrovik.libavacast.multicast;

import android.content.Context;
import android.util.Log;

import nss.translator.PMPlayer.BelongingsRecord;
import nss.translator.PMPlayer.PMPlayerAndroid;

public final class LoginTask implements Runnable {

    public final String deviceName;
    public final AVAMulticast.ResultCallback callback;

    public LoginTask(String deviceName, AVAMulticast.ResultCallback cb) {
        this.deviceName = deviceName;
        this.callback = cb;
    }

    @Override
    public final void run() {
        String deviceName = this.deviceName;
        final AVAMulticast.ResultCallback callback = this.callback;
        BelongingsRecord record;
        String password;
        String loginId;
        Context ctx;
        synchronized (AVAMulticast.lock) {
            record = AVAMulticast.peerRecords.get(deviceName);
            AVAMulticastConfig config = AVAMulticast.config;
            password = config.password;
            loginId = config.loginId;
            if (loginId == null) {
                // Fall back to the device's own name
                loginId = PMPlayerAndroid.getDeviceRepresentName();
            }
            ctx = AVAMulticast.appContext;
        }
        // A null context means stop() has cleared appContext; a null record means the peer was
        // removed.
        if (record == null || ctx == null) {
            // The peer was lost or the multicast stopped meanwhile
            AVAMulticast.setState(AVAMulticast.STATE_IDLE, deviceName);
            AVAMulticast.reportError(deviceName, AVAMulticast.ERROR_UNKNOWN_PEER, deviceName + ": no such peer");
            AVAMulticast.postResult(callback, deviceName, false, AVAMulticast.ERROR_UNKNOWN_PEER);
            return;
        }
        // Only tasks on the single worker thread change the sessions map, so it is used here
        // without the lock.
        mirror.ScreenMirrorSession s = AVAMulticast.sessions.get(deviceName);
        if (s == null) {
            // loginId is used only when the session is created, so a reused session keeps its
            // first login id even if the config has changed.
            s = new mirror.ScreenMirrorSession(ctx, loginId);
            AVAMulticast.sessions.put(deviceName, s);
        }
        // Snapshot the record so the session never sees a live object being rewritten by a discovery scan
        BelongingsRecord snap = new BelongingsRecord();
        synchronized (AVAMulticast.lock) {
            snap.Copy(record);
        }
        // The password the target receiver expects (empty when it advertises no password)
        String authPassword = (snap.m_Attr() & 1) != 0 ? "" : password;
        // For example, an attribute value of 2 has bit 0 clear and uses the config password, while
        // 3 has it set and uses "".
        snap.setM_Password(authPassword);
        snap.setM_OwnerID(s.server.getLoginID());
        s.belongings = snap;
        if (!s.active) {
            // If it hasn't started, get a login session going
            int loggedIn = s.server.Login(snap);
            Log.i(AVAMulticast.TAG, deviceName + ": Login result " + loggedIn);
            // Any non-zero login result counts as a failure; the inactive session stays in the
            // map, and a later login retries Login.
            if (loggedIn != 0) {
                AVAMulticast.setState(AVAMulticast.STATE_IDLE, deviceName);
                AVAMulticast.reportError(deviceName, AVAMulticast.ERROR_LOGIN_FAILED, "Could not log in to " + deviceName);
                AVAMulticast.postResult(callback, deviceName, false, AVAMulticast.ERROR_LOGIN_FAILED);
                return;
            }
            s.active = true;
        }

        // Logged in: start the projection (again)
        s.server.setIsAdm(true);
        int started = s.server.StartFeature(s.screenMirror, null);
        Log.i(AVAMulticast.TAG, deviceName + ": StartFeature result " + started);
        // Only a negative result is a failure; zero or a positive value counts as started.
        if (started < 0) {
            // Logged in, yet the projection did not start
            s.active = false;
            AVAMulticast.setState(AVAMulticast.STATE_IDLE, deviceName);
            AVAMulticast.reportError(deviceName, AVAMulticast.ERROR_START_FAILED, "Could not start the projection on " + deviceName);
            AVAMulticast.postResult(callback, deviceName, false, AVAMulticast.ERROR_START_FAILED);
            return;
        }
        AVAMulticast.setState(AVAMulticast.STATE_MIRRORING, deviceName);
        AVAMulticast.postResult(callback, deviceName, true, AVAMulticast.ERROR_NONE);
    }
}

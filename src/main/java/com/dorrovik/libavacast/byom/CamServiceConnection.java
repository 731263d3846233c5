package com.dorrovik.libavacast.byom;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.taldavik.v4l2cam.CamStreamer;

import nss.model.NSSService;

/**
 * Connection to the {@link CamStreamer} service. On connect it keeps the
 * service, registers the camera state listener and the PMPlayer command
 * handlers, starts the speaker poll and subscribes to {@code JoinerLeaving}.
 */
public final class CamServiceConnection implements ServiceConnection {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        CamStreamer.MyBinder binder = (CamStreamer.MyBinder) service;
        synchronized (AVAByom.lock) {
            // Published under the lock before the rest of the setup, so getters and the poll
            // thread see the streamer.
            AVAByom.streamer = binder.getService();
        }
        Log.i("AVAByom", "CamStreamer connected");
        // A new CameraExistHandler is added on every connect.
        binder.addListener(new CameraExistHandler());
        // Both calls ignore repeats: handlers when already registered, the poll when a thread
        // exists.
        AVAByom.registerCommandHandlers();
        AVAByom.startSpeakerMonitor();
        NSSService nss = NSSService.GetDefaultNSSService();
        if (nss != null) {
            nss.JoinerLeaving.AddHandler(AVAByom.joinerLeaveHandler);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Log.i("AVAByom", "CamStreamer disconnected");
        synchronized (AVAByom.lock) {
            // Only the streamer is dropped; handlers, the poll thread and the JoinerLeaving
            // subscription stay until AVAByom.stop(). The poll skips checks while the streamer is
            // null.
            AVAByom.streamer = null;
        }
    }
}

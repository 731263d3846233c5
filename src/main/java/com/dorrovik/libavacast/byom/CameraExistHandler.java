package com.dorrovik.libavacast.byom;

import android.util.Log;

import com.taldavik.v4l2cam.CamStreamer;

import nss.model.NSSService;
import nss.utils.PMSyncEvent;

/**
 * {@link CamStreamer.CameraExistChangedCallback} implementation forwarding
 * the camera device state change to the main thread. The callback thread waits
 * on a {@link PMSyncEvent} until the notifier runnable signals completion.
 */
public final class CameraExistHandler implements CamStreamer.CameraExistChangedCallback {

    @Override
    public final void onCameraExistChanged(int state) {
        Log.i("AVAByom", "camera state: " + state);
        PMSyncEvent syncEvent = new PMSyncEvent();
        AVAByom.mainHandler.post(new CameraStateNotifier(state, syncEvent));
        // Blocks this callback thread until CameraStateNotifier has run on the main thread.
        // SendCameraStatus therefore follows the occupier reset and the listener call.
        syncEvent.doWait();
        NSSService nss = NSSService.GetDefaultNSSService();
        if (nss != null) {
            nss.SendCameraStatus();
        }
    }
}

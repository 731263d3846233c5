/*
 * Handles a request from a joiner to take the single camera slot, keyed "0" in the shared
 * AVAByom.occupiers map. OnCommand posts a HandlerRegistrationTask to AVAByom.mainHandler and
 * blocks on a PMSyncEvent until it is signalled. acquireCamera fails early if there is no streamer
 * or the joiner is not known to the NSS service. If another joiner already holds the slot, it
 * returns that joiner's ID. Otherwise it issues a fresh streamer token, records the occupier and
 * replies with JoinerID and Token. It then reports device state 2 to the standby activity and the
 * listener.
 */
package com.dorrovik.libavacast.byom;

import com.taldavik.v4l2cam.CamStreamer;

import java.util.HashMap;

import nss.model.NSSService;
import nss.model.ObjectCommunicator;
import nss.translator.PMPlayer.PMCommandHandler;
import nss.translator.PMPlayer.PMPlayerAndroid;
import nss.utils.PMSyncEvent;

public final class CameraAcquireHandler implements PMCommandHandler {
    @Override
    public final void OnCommand(String command, HashMap objParam, HashMap objReturn) {
        PMSyncEvent syncEvent = new PMSyncEvent();
        AVAByom.mainHandler.post(new HandlerRegistrationTask(this, objParam, objReturn, syncEvent));
        syncEvent.doWait();
    }

    public static void acquireCamera(HashMap objParam, HashMap objReturn) {
        String joinerID = (String) objParam.get("JoinerID");

        CamStreamer streamer = AVAByom.getStreamer();
        if (streamer == null) {
            // With no streamer there is nothing to acquire, so the reply carries error code -9 and
            // no JoinerID.
            objReturn.put("ErrorCode", -9);
            return;
        }

        synchronized (AVAByom.lock) {
            var occupier = AVAByom.occupiers;
            String currentOccupier = occupier.get("0");
            // When the slot is held, the reply holds the current occupier's ID with no Token and
            // no ErrorCode, even if that occupier is the caller.
            if (null != currentOccupier) {
                objReturn.put("JoinerID", currentOccupier);
                return;
            }
        }

        NSSService svc = NSSService.GetDefaultNSSService();
        // A missing NSS service and an unknown joiner both give error code -3.
        if (svc == null || !svc.isJoinerExist(joinerID)) {
            objReturn.put("ErrorCode", -3);
            return;
        }

        // A new token is set on each successful acquire and then read back, so any token handed
        // out earlier no longer matches in releaseCamera.
        streamer.setCamJoinerToken();
        String token = streamer.getCamJoinerToken();

        synchronized (AVAByom.lock) {
            var occupier = AVAByom.occupiers;
            occupier.put("0", joinerID);
        }

        objReturn.put("JoinerID", joinerID);
        // A null token is sent back as an empty string, but onCameraAcquired below still receives
        // the raw value, which may be null.
        objReturn.put("Token", (token != null) ? token : "");
        ObjectCommunicator.getInstance().sendDataToStandByActivity(
                PMPlayerAndroid.getDeviceRepresentName() + " Camera", joinerID);

        // Camera state 2 is pushed only when the device is present, and speaker state 2 only when
        // isSpeakerAvailable holds. Otherwise nothing is sent for that device.
        if (streamer.checkCamDeviceExist()) {
            ObjectCommunicator.getInstance().sendIsDeviceExistToStandByActivity(
                    "camera", 2);
            var listener = AVAByom.currentListener();
            if (listener != null) {
                listener.onCameraStateChanged(2);
            }
        }

        if (AVAByom.isSpeakerAvailable(streamer)) {
            ObjectCommunicator.getInstance().sendIsDeviceExistToStandByActivity(
                    "speaker", 2);
            var listener = AVAByom.currentListener();
            if (listener != null) {
                listener.onSpeakerStateChanged(2);
            }
        }

        var listener = AVAByom.currentListener();
        if (listener != null) {
            listener.onCameraAcquired(joinerID, token);
        }
    }

    @Override
    public final void OnCommandError(String root, int command) {
    }
}

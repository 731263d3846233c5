/*
 * Frees the camera slot "0" in AVAByom.occupiers. OnCommand posts a ReleaseCameraTask to
 * AVAByom.mainHandler and blocks until that task signals the sync event. releaseCamera answers
 * through the JoinerID key, which holds either the caller's ID or a status string. The slot is
 * cleared only when the caller is the current occupier and its Token equals the streamer's current
 * token. Any request from the occupier, whether it succeeds or fails on the token, ends by
 * rebroadcasting camera and speaker presence as 1 or 0.
 */
package com.dorrovik.libavacast.byom;

import com.taldavik.v4l2cam.CamStreamer;

import java.util.HashMap;

import nss.model.ObjectCommunicator;
import nss.translator.PMPlayer.PMCommandHandler;
import nss.utils.PMSyncEvent;

public final class CameraReleaseHandler implements PMCommandHandler {
    @Override
    public final void OnCommand(String command, HashMap objParam, HashMap objReturn) {
        PMSyncEvent syncEvent = new PMSyncEvent();
        AVAByom.mainHandler.post(new ReleaseCameraTask(this, objParam, objReturn, syncEvent));
        syncEvent.doWait();
    }

    public static void releaseCamera(HashMap objParam, HashMap objReturn) {
        String joinerID = (String) objParam.get("JoinerID");
        Object token = objParam.get("Token");
        String camToken = null;

        // A Token that is missing or not a String leaves camToken null, and the release then fails
        // with "camToken error".
        if (token instanceof String) {
            camToken = (String) token;
        }

        String oldOccupier = null;
        synchronized (AVAByom.lock) {
            var occupier = AVAByom.occupiers;
            oldOccupier = occupier.get("0");
        }

        // These two early returns also skip the device-status broadcast at the end.
        if (oldOccupier == null) {
            objReturn.put("JoinerID", "no one occupies");
            return;
        }

        if (!oldOccupier.equals(joinerID)) {
            objReturn.put("JoinerID", "occupied by others");
            return;
        }

        CamStreamer streamer = AVAByom.getStreamer();
        String compareToken = null;
        if (streamer != null) {
            compareToken = streamer.getCamJoinerToken();
        }

        // With no streamer, compareToken stays null, so no token can match. For example, a caller
        // passing "abc" with a null streamer gets "camToken error".
        if (camToken != null && camToken.equals(compareToken)) {
            objReturn.put("JoinerID", joinerID);
            if (streamer != null) {
                streamer.clearCamJoinerToken();
            }

            synchronized (AVAByom.lock) {
                var occupier = AVAByom.occupiers;
                occupier.remove("0");
            }
            // Empty strings are sent to the standby activity after a release, where acquireCamera
            // sent the device name and the joiner ID.
            ObjectCommunicator.getInstance().sendDataToStandByActivity("", "");

            var listener = AVAByom.currentListener();
            if (listener != null) {
                listener.onCameraReleased(joinerID);
            }
        } else {
            objReturn.put("JoinerID", "camToken error");
        }

        // Presence is reported here as 1 or 0, whereas acquireCamera reports 2 while the camera is
        // held.
        int cameraStatus = AVAByom.isCameraConnected() ? 1 : 0;
        ObjectCommunicator.getInstance().sendIsDeviceExistToStandByActivity(
                "camera", cameraStatus);
        var cameraListener = AVAByom.currentListener();
        if (cameraListener != null) {
            cameraListener.onCameraStateChanged(cameraStatus);
        }

        int speakerStatus = AVAByom.isSpeakerConnected() ? 1 : 0;
        ObjectCommunicator.getInstance().sendIsDeviceExistToStandByActivity(
                "speaker", speakerStatus);
        var speakerListener = AVAByom.currentListener();
        if (speakerListener != null) {
            speakerListener.onSpeakerStateChanged(speakerStatus);
        }
    }

    @Override
    public final void OnCommandError(String root, int command) {
    }
}

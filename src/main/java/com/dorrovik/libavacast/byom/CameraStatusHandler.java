/*
 * Answers a status query directly on the calling thread, without posting to the main handler.
 * Camera and speaker presence are returned as the strings "true" or "false". Camera width and
 * height are passed to HIDEventSender.putPair with the keys CameraWidth and CameraHeight.
 */
package com.dorrovik.libavacast.byom;

import com.taldavik.v4l2cam.CamStreamer;

import java.util.HashMap;

import nss.utils.HIDEventSender;
import nss.translator.PMPlayer.PMCommandHandler;

public final class CameraStatusHandler implements PMCommandHandler {
    @Override
    public final void OnCommand(String command, HashMap objParam, HashMap objReturn) {
        CamStreamer streamer = AVAByom.getStreamer();
        int camera_width = 0;
        int camera_height = 0;
        boolean camera_connected = false;
        boolean speaker_connected = false;
        // Without a streamer, both devices are reported absent and the dimensions stay 0.
        if (streamer != null) {
            camera_connected = streamer.checkCamDeviceExist();
            // Dimensions are read only when the camera exists, so an absent camera reports a size
            // of 0 by 0.
            if (camera_connected) {
                camera_width = streamer.getCamDeviceWidth();
                camera_height = streamer.getCamDeviceHeight();
            }
            speaker_connected = AVAByom.isSpeakerAvailable(streamer);
        }
        objReturn.put("GetCameraList", String.valueOf(camera_connected));
        objReturn.put("GetSpeakphone", String.valueOf(speaker_connected));
        HIDEventSender.putPair(camera_width, objReturn, "CameraWidth", camera_height, "CameraHeight");
    }

    @Override
    public final void OnCommandError(String command, int errorCode) {
    }
}

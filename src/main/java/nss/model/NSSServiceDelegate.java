/*
 * Declares what an implementer supplies to the model layer: its Context and AudioManager, mute and
 * volume control, opening and closing NSSActivity screens (optionally with a Bundle),
 * playback-device lookup by model, matrix operation and audio-list handling, mirroring policy,
 * Miracast exit handling, package version and activity resume.
 */
package nss.model;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import java.util.HashMap;

public interface NSSServiceDelegate {
    public Context GetServiceContext();
    public boolean GetMute();
    public void setMute(boolean value);
    public float GetVolume();
    public void SetVolume(float fValue);
    public void SetPreference();
    public AudioManager GetAudioManager();
    public NSSActivity OpenActivity(Class<?> pActivityClass);
    public NSSActivity OpenActivity(Class<?> pActivityClass, Bundle bundle);
	public boolean CloseAcitivty(NSSActivity activity);
	public NSPlaybackDevice GetPlaybackDevice(String model);
	public boolean canAcceptIncomingMirrorDuringRelayState();
	public void handleMatrixOperation(HashMap<String, Object> msgObject);
	public void udpateMatrixAudioList(String name,String metadata);
    public void handleMiracastExit(String reason);

	public String GetPackageVersion();

	public void ResumeActivity(String ssid);

}

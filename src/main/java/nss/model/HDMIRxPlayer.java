/*
 * Base HDMI-input player whose playback methods return fixed values; a subclass is loaded by name
 * to do the real work. GetHDMIRxPlayer caches a single instance, and status listeners are held in
 * the NSSEvent m_StatusChanged.
 */
package nss.model;

import android.content.Context;

import nss.utils.NSClassLoader;

public class HDMIRxPlayer extends NSPlaybackDevice {

	static HDMIRxPlayer g_defaultRxPlayer = null;
	protected NSSEvent m_StatusChanged = new NSSEvent();
	public enum State{
		kUnplugged, kPlugged, kPlaying, kStopping
	}
	public HDMIRxPlayer() {
		DeviceID = "HDMIRxPlayer";
	}

	@Override
	public boolean Play() {
		return false;
	}

	@Override
	public boolean Stop() {
		return false;
	}

	public boolean Pause() {
		return false;
	}

	public boolean Resume() {
		return false;
	}

	public void Release() {
	}

	public State GetStatus() {
		return State.kUnplugged;
	}

	public void PlayByOverlay() {

	}

	public void AddStatusEventHandler(NSSEvent.EventHandler handler) {
		m_StatusChanged.AddHandler(handler);
	}

	public void RemoveStatusEventHandler(NSSEvent.EventHandler handler) {
		m_StatusChanged.RemoveHandler(handler);
	}

	public boolean Init(Context ctx) {
		return false;
	}

	@Override
	public boolean isPlaying() {
		return true;
	}

	public boolean isHdmiInPlugged(){ return false; }

	/**
	 * Once a player has been cached, it is returned whatever ClassName is. Before that, any name
	 * other than "rtk1295_android6" (case ignored) returns null. That name loads the subclass
	 * through NSClassLoader and casts it to HDMIRxPlayer.
	 */
	public static HDMIRxPlayer GetHDMIRxPlayer(String ClassName) {
		if (g_defaultRxPlayer != null) {
			return g_defaultRxPlayer;
		} else if (ClassName.equalsIgnoreCase("rtk1295_android6")) {
			g_defaultRxPlayer = (HDMIRxPlayer) new NSClassLoader()
					.newInstance("com.realtek.rtkHDMIRxPlayer");
			return g_defaultRxPlayer;
		}else {
			return g_defaultRxPlayer;
		}
	}
}

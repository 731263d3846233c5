/*
 * Base playback device holding an ID and last present time; Play, Stop and isPlaying all return
 * false.
 */
package nss.model;

public class NSPlaybackDevice {
	public String DeviceID;
	public long LastPresentTime = 0;

	public boolean Play() {
		return false;
	}
	public boolean Stop() {
		return false;
	}
	public boolean isPlaying() {
		return false;
	}
}

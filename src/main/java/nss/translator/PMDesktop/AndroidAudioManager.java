/*
 * Wraps the system AudioManager behind a single shared instance. It picks an output device by
 * preferred type and can nudge the media stream volume and set it back.
 */
package nss.translator.PMDesktop;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import nss.utils.Logger;

public class AndroidAudioManager
{
	AudioManager audioManager;
	static AndroidAudioManager gManager;
	
	/**
	 * Null until CreateAndroidAudioManager has run.
	 */
	public static AndroidAudioManager defaultManager()
	{
		return gManager;
	}
	public AndroidAudioManager(Context context)
	{
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}
	/**
	 * Creates the shared instance on first call; later calls return it and ignore the given
	 * context.
	 */
	public static AndroidAudioManager CreateAndroidAudioManager(Context context)
	{
		if(gManager!=null)
			return gManager;
		gManager = new AndroidAudioManager(context);
		return gManager;
	}
	/**
	 * Scans outputs in priority order: USB headset, then USB device, then HDMI, then built-in
	 * speaker. It returns the first match's id, or -1 if none of these types is present.
	 */
	public int getPlaybackDeviceId() {
		int nDevID =-1;
		AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		for (AudioDeviceInfo device : devices) {
			if(device.getType() ==AudioDeviceInfo.TYPE_USB_HEADSET)
			{
				nDevID =device.getId();
				Logger.OutputLog(Log.VERBOSE, "AndroidAudioManager AudioDeviceInfo.TYPE_USB_HEADSET");
				break;
			}
		}
		if(nDevID==-1)
		{
			for (AudioDeviceInfo device : devices) {
				if(device.getType() ==AudioDeviceInfo.TYPE_USB_DEVICE)
				{
					nDevID =device.getId();
					Logger.OutputLog(Log.VERBOSE, "AndroidAudioManager AudioDeviceInfo.TYPE_USB_DEVICE");
					break;
				}
			}}
		
		if(nDevID==-1)
		{
			for (AudioDeviceInfo device : devices) {
				if(device.getType() ==AudioDeviceInfo.TYPE_HDMI)
				{
					nDevID =device.getId();
					Logger.OutputLog(Log.VERBOSE, "AndroidAudioManager AudioDeviceInfo.TYPE_HDMI");
					break;
				}
			}}
		if(nDevID==-1)
		{
			for (AudioDeviceInfo device : devices) {
				if(device.getType() ==AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
				{
					nDevID =device.getId();
					Logger.OutputLog(Log.VERBOSE, "AndroidAudioManager AudioDeviceInfo.BUILTIN_SPEAKER");
					break;
				}
			}}
		return nDevID;
	}
	
	/**
	 * Moves media volume one step (0 goes to 1, otherwise down by one) and then restores the
	 * original level, with flag 0 so no volume UI is shown; returns 0.
	 */
	public int setSystemVolume()
	{
		int mediaOld = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if(mediaOld==0){
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediaOld+1, 0);
		}else{
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediaOld-1, 0);
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediaOld, 0);
		return 0;
	}

}

/*
 * Answers the NSS engine's service requests using the application Context and its AudioManager,
 * working on the STREAM_MUSIC stream. Volume and mute are read from and written to that stream.
 * The muted and volume fields keep the last values set through setMute and SetVolume, and they are
 * returned when an AudioManager call throws. Volume is handled as a fraction from 0 to 1 and
 * converted to and from the stream's integer steps. The package version comes from the
 * PackageManager with a fallback string, and the matrix and Miracast callbacks only log what they
 * receive.
 */
package com.dorrovik.libavacast.cast;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

import nss.model.NSPlaybackDevice;
import nss.model.NSSActivity;
import nss.model.NSSServiceDelegate;

/** Service delegate the NSS engine calls for its context, audio and activity requests. */
public class GarvoDexServiceDelegate implements NSSServiceDelegate
{
    public final AudioManager audioManager;
    public final Context      context;

    /**
     * Last state passed to setMute; GetMute returns it only when reading the stream volume throws.
     */
    public boolean muted;
    /**
     * Last value passed to SetVolume, clamped to 0..1; it starts at 1 and is what GetVolume
     * returns when reading the stream throws.
     */
    public float   volume = 1f;

    public GarvoDexServiceDelegate(Context context)
    {
        // Keeps the application context rather than the one passed in, so the delegate does not
        // hold on to a shorter-lived context such as an Activity.
        this.context      = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public AudioManager GetAudioManager()
    {
        return audioManager;
    }

    @Override
    public boolean GetMute()
    {
        try
        {
            // Mute is judged by the stream level alone, so a music volume of 0 counts as muted
            // however it got there.
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
        }
        catch (Exception e)
        {
            return muted;
        }
    }

    @Override
    public NSPlaybackDevice GetPlaybackDevice(String id)
    {
        return null;
    }

    @Override
    public String GetPackageVersion()
    {
        try
        {
            String version = context.getPackageManager()
                                    .getPackageInfo(context.getPackageName(), 0).versionName;

            // versionName can be null when none is set, so both that case and a failed lookup
            // yield "1.0".
            return version == null ? "1.0" : version;
        }
        catch (Exception e)
        {
            Log.w("GarvoDexServiceDelegate", "Cannot read the package version", e);

            return "1.0";
        }
    }

    @Override
    public Context GetServiceContext()
    {
        return context;
    }

    @Override
    public float GetVolume()
    {
        try
        {
            // The maximum is floored at 1 so the division cannot be by zero; for example, level 8
            // of a 15-step maximum gives about 0.533.
            int max = Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

            return (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
        }
        catch (Exception e)
        {
            return volume;
        }
    }

    @Override
    public void SetVolume(float value)
    {
        // The clamped value is stored before the stream is touched, so GetVolume's fallback
        // reports it even when the call below fails; for example, 1.4 is stored as 1.
        volume = Math.max(0f, Math.min(1f, value));

        try
        {
            int max = Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

            // Scales the fraction to the stream's steps and rounds: 0.5 with a maximum of 15 gives
            // round(7.5) = 8, and the outer clamp keeps the index within 0..max. Flags 0 sets the
            // level without showing the system volume UI.
            audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    Math.max(0, Math.min(max, Math.round(volume * max))),
                    0);
        }
        catch (Exception e)
        {
            Log.e("GarvoDexServiceDelegate", "SetVolume failed", e);
        }
    }

    @Override
    public void SetPreference()
    {
    }

    @Override
    public boolean CloseAcitivty(NSSActivity nssActivity)
    {
        return true;
    }

    @Override
    public NSSActivity OpenActivity(Class<?> activityClass)
    {
        // Forwards to the two-argument form with no parameters bundle.
        return OpenActivity(activityClass, null);
    }

    @Override
    public NSSActivity OpenActivity(Class<?> activityClass, Bundle params)
    {
        return null;
    }

    @Override
    public void ResumeActivity(String activityId)
    {
    }

    @Override
    public boolean canAcceptIncomingMirrorDuringRelayState()
    {
        return true;
    }

    @Override
    public void handleMatrixOperation(HashMap<String, Object> operation)
    {
        Log.d("GarvoDexServiceDelegate", "handleMatrixOperation: " + operation);
    }

    @Override
    public void handleMiracastExit(String reason)
    {
        Log.d("GarvoDexServiceDelegate", "handleMiracastExit: " + reason);
    }

    @Override
    public void udpateMatrixAudioList(String action, String detail)
    {
        Log.d("GarvoDexServiceDelegate", "udpateMatrixAudioList: " + action + "=" + detail);
    }

    @Override
    public void setMute(boolean mute)
    {
        // The field is updated first, so GetMute's fallback reflects this request even if the
        // adjustment below throws.
        muted = mute;

        try
        {
            // Mutes or unmutes the stream with an adjustment instead of setting its level to 0, so
            // unmuting can bring back the level the stream had before.
            audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE,
                    0);
        }
        catch (Exception e)
        {
            Log.e("GarvoDexServiceDelegate", "setMute failed", e);
        }
    }
}

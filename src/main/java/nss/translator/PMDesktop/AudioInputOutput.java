/*
 * Posts a speaker on/off flag to the main thread and passes it, with the name "speaker", to
 * ObjectCommunicator; it returns without waiting.
 */
package nss.translator.PMDesktop;

import android.os.Handler;
import android.os.Looper;

import nss.model.ObjectCommunicator;

public class AudioInputOutput
{
	public void UpdateSpeakerPhoneState(final int speakerOn)
	{
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			  @Override
			  public void run() {
				  ObjectCommunicator.getInstance().sendIsDeviceExistToStandByActivity("speaker", speakerOn);
			  }
			});
	}
}

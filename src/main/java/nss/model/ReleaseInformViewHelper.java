/*
 * Releases a display view through the inform-wall manager and blocks on the main looper until the
 * manager answers, logging when the answer is an error. The event flag and the error field are
 * shared with the callback that ends the wait.
 */
package nss.model;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import nss.translator.InformWall.NSInformWallManager;
import nss.translator.PMPlayer.PMCommandHandler;
import nss.utils.Logger;
import nss.utils.MainLooperAssistant;

public class ReleaseInformViewHelper {

	private int m_WorkingReleaseDisplayViewError = 0;
	
	AtomicBoolean m_ReleaseDisplayViewEvent = new AtomicBoolean(false);
	NSInformWallManager m_InformWallManager;
	
	public ReleaseInformViewHelper(NSInformWallManager m)
	{
		m_InformWallManager = m;
	}
	
	public void ReleaseDisplayView(int queryID) {
		// Preset to -1 so that an answer through OnCommandError, which stores no code, is logged
		// as a failure.
		m_WorkingReleaseDisplayViewError = -1;
		m_ReleaseDisplayViewEvent.set(false);
		m_InformWallManager.ReleaseDisplayView(queryID, new PMCommandHandler() {
				
				@Override
				public void OnCommand(String command, HashMap<String, Object> ReturnParameters,
							HashMap<String, Object> UserData) {
					Logger.OutputLog(Log.VERBOSE, "OnReleaseDisplayViewReturn");
					// A negative ErrorCode counts as failure. The empty posted runnable wakes the
					// main looper so the wait notices the flag.
					m_WorkingReleaseDisplayViewError = (Integer)ReturnParameters.get("ErrorCode");
					m_ReleaseDisplayViewEvent.set(true);
					Handler h = new Handler(Looper.getMainLooper());
					Runnable r = new Runnable() {
						@Override
						public void run() {
						}
					};
					h.post(r);
				}

			@Override
			public void OnCommandError(String CommandForQuery,
					int ErrorCodeOfCommand) {
				m_ReleaseDisplayViewEvent.set(true);
				Handler h = new Handler(Looper.getMainLooper());
				Runnable r = new Runnable() {
					@Override
					public void run() {
					}
				};
				h.post(r);
			}
				
			});
		MainLooperAssistant.Wait(m_ReleaseDisplayViewEvent, -1);
		if (m_WorkingReleaseDisplayViewError < 0) {
			Logger.OutputLog(Log.INFO, "ReleaseDisplayView failed!!!");
		}
	}
}

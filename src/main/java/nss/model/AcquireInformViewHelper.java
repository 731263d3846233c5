/*
 * Turns the asynchronous AcquireDisplayView request of NSInformWallManager into a blocking call
 * that returns a view handle or null. The callback stores the error code and handle in fields and
 * sets an atomic flag. Meanwhile the caller waits in MainLooperAssistant.Wait on that flag, then
 * reads the fields.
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
import nss.utils.LongPtr;
import nss.utils.MainLooperAssistant;

public class AcquireInformViewHelper {

	NSInformWallManager m_InformWallManager = null;
	private int m_WorkingAcquireDisplayViewError = 0;
	AtomicBoolean m_AcquireDisplayViewEvent = new AtomicBoolean(false);
	private LongPtr m_WorkingViewHandle = null;

	public AcquireInformViewHelper(NSInformWallManager a_InformWallManager) {
		m_InformWallManager = a_InformWallManager;
	}

	public LongPtr AcquireDisplayView() {

		// Resets the shared result state before each request, so a previous call's handle or error
		// cannot be returned. The value -1 counts as failure until a callback reports otherwise.
		m_WorkingAcquireDisplayViewError = -1;
		m_WorkingViewHandle = null;
		m_AcquireDisplayViewEvent.set(false);
		m_InformWallManager.AcquireDisplayView(-1, 0, 0, new PMCommandHandler() {

			@Override
			public void OnCommand(String CommandName, HashMap<String, Object> Params,
								  HashMap<String, Object> Context) {
				Logger.OutputLog(Log.VERBOSE, "OnAcquireDisplayViewReturn");
				m_WorkingAcquireDisplayViewError = (Integer) Params.get("ErrorCode");

				if (m_WorkingAcquireDisplayViewError >= 0) {
					if (Params.containsKey("ViewHandle")) {
						LongPtr ptr = new LongPtr();
						// The handle arrives as a Long under "ViewHandle" and is wrapped in a new
						// LongPtr. A non-negative error code without this key still ends in a null
						// return.
						long particularptr = (Long) Params.get("ViewHandle");
						ptr.Set(particularptr);
						m_WorkingViewHandle = ptr;
					}
				}

				m_AcquireDisplayViewEvent.set(true);
				// Wake the main looper so the waiting loop re-checks the event
				Handler handler = new Handler(Looper.getMainLooper());
				Runnable runnable = new Runnable() {

					@Override
					public void run() {
					}
				};
				handler.post(runnable);
			}

			@Override
			public void OnCommandError(String CommandName, int ErrorCode) {
				// This path leaves the error code at -1, so AcquireDisplayView returns null.
				m_AcquireDisplayViewEvent.set(true);
				// Wake the main looper so the waiting loop re-checks the event
				Handler handler = new Handler(Looper.getMainLooper());
				Runnable runnable = new Runnable() {

					@Override
					public void run() {
					}
				};
				handler.post(runnable);
			}
		});

		// Blocks until either callback sets the flag; only after this do the result fields get
		// read.
		MainLooperAssistant.Wait(m_AcquireDisplayViewEvent, -1);
		if (m_WorkingAcquireDisplayViewError < 0) {
			Logger.OutputLog(Log.INFO, "AcquireDisplayView failed!!!");
			return null;
		}
		return m_WorkingViewHandle;
	}
}

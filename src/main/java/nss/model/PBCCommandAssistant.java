/*
 * Issues commands and jobs to a playback controller and, when asked to, blocks until the peer
 * answers, then returns an integer result. Each Issue method resets the shared result and the
 * shared return flag, gives a handler to the controller, and passes the flag to
 * MainLooperAssistant.Wait. The handler's callback stores the peer's ErrorCode and calls
 * signalReturn, which sets the flag and wakes any waiter. CancelWait ends a wait early with -10.
 * The result and the flag are instance fields, so one instance tracks one outstanding call at a
 * time.
 */
package nss.model;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import nss.translator.PMPlayer.PMCommandHandler;
import nss.translator.PMPlayer.PMJob;
import nss.translator.PMPlayer.PMJobEventHandler;
import nss.translator.PMPlayer.PMPlaybackController;
import nss.utils.Logger;
import nss.utils.MainLooperAssistant;
import nss.utils.ParameterHelper;

public class PBCCommandAssistant 
{
	/**
	 * signalReturn sets this when an answer or a cancel arrives. Each Issue method clears it
	 * before issuing, so a signal left over from an earlier call cannot end the next wait.
	 */
	private AtomicBoolean m_CMDReturnEvent = new AtomicBoolean(false);
	/**
	 * Returned by the Issue methods. It is 0 when nothing failed and -10 when the controller is
	 * missing, refuses the call, or the wait is canceled or times out; otherwise it is the peer's
	 * ErrorCode.
	 */
	private int m_WorkingResult;
	
	private void OnCmdReturn(HashMap<String, Object> ReturnParameters,
			HashMap<String, Object> UserData) {
		Logger.OutputLog(Log.VERBOSE, "OnCmdReturn");
		// A missing ErrorCode counts as success (0). A peer code of 10 is mapped to -10 so it
		// reads as this class's own failure value: ErrorCode 10 becomes -10, while ErrorCode 3
		// stays 3.
		Integer i = (Integer) ReturnParameters.get("ErrorCode");
		if (i != null)
			m_WorkingResult = (int)i;
		else
			m_WorkingResult = 0;
		if (10 == m_WorkingResult)
			m_WorkingResult = -10;
		signalReturn();
	}
	
	private void OnCmdReturn_NotifyTarget(HashMap<String, Object> ReturnParameters,
			HashMap<String, Object> UserData, String userCommand, PMCommandHandler userCallback) {
		// Used when the caller does not wait: the caller's callback gets the original command
		// name, and the result is neither stored nor signaled.
		userCallback.OnCommand(userCommand, ReturnParameters, UserData);
	}
	
	private void OnCmdReturn_NotifyTarget_Signal(HashMap<String, Object> ReturnParameters,
			HashMap<String, Object> UserData, String userCommand, PMCommandHandler userCallback) {
		Integer i = (Integer) ReturnParameters.get("ErrorCode");
		if (i != null)
			m_WorkingResult = (int)i;
		else
			m_WorkingResult = 0;
		if (10 == m_WorkingResult)
			m_WorkingResult = -10;
		// The result is stored before the caller's callback runs, and the flag is set only after
		// that callback has returned.
		userCallback.OnCommand(userCommand, ReturnParameters, UserData);
		signalReturn();
	}
	
	/**
	 * Each job event applies the same ErrorCode mapping as the command path and releases the
	 * waiting IssueJobTo.
	 */
	private void OnJobEvent(HashMap<String, Object> returnParameters, HashMap<String, Object> userData) {
		Integer i = (Integer) returnParameters.get("ErrorCode");
		if (i != null)
			m_WorkingResult = (int)i;
		else
			m_WorkingResult = 0;
		if (10 == m_WorkingResult)
			m_WorkingResult = -10;
		signalReturn();
	}
	
    private void signalReturn() {
    	// The flag is set and notifyAll is called while holding the flag's own monitor, as
    	// Object.notifyAll requires.
    	synchronized(m_CMDReturnEvent) {
            m_CMDReturnEvent.set(true);
            m_CMDReturnEvent.notifyAll();
    	}
    	// wake up the main looper so a pending wait can notice the signal
    	Handler h = new Handler(Looper.getMainLooper());
    	Runnable r = new Runnable() {
			@Override
			public void run() {
			}
		};
		h.post(r);
    }
	
    public void CancelWait() {
    	// On the main thread the result is set and signaled at once. From any other thread both
    	// steps are posted to the main looper, so the -10 is always written on the main thread.
    	if (Looper.myLooper() == Looper.getMainLooper()) {
    		m_WorkingResult = -10;
        	signalReturn();
    	} else {
    		Handler h = new Handler(Looper.getMainLooper());
        	Runnable r = new Runnable() {
    			@Override
    			public void run() {
    				m_WorkingResult = -10;
    	        	signalReturn();
    			}
    		};
    		h.post(r);
    	}
    }
    
	public int IssueTo(PMPlaybackController controller, String userCommand, HashMap<String, Object> userSettings, PMCommandHandler userCallback, int MaxOPTime, boolean WaitOp) {
		if (null == controller) return -10;
		// Reset before issuing so a result left by an earlier call is not returned. With WaitOp
		// false and an accepted command, this 0 is returned right away and the answer reaches
		// userCallback later.
		m_WorkingResult = 0;
		// Built even when not waiting so that userCallback is still notified. WaitOp decides
		// whether the answer also sets the result and releases the wait.
		PMCommandHandler cmdh = new PMCommandHandler() {
			@Override
			public void OnCommand(String command,
					HashMap<String, Object> ReturnParameters,
					HashMap<String, Object> UserData) {
				if (WaitOp)
					OnCmdReturn_NotifyTarget_Signal(ReturnParameters, UserData, userCommand, userCallback);
				else
					OnCmdReturn_NotifyTarget(ReturnParameters, UserData, userCommand, userCallback);
			}
			
			@Override
			public void OnCommandError(String command, int ErrorCode) {
			}
		};
		// Cleared before IssueCommand2Peer so that an answer arriving before Wait starts still
		// leaves the flag set.
		m_CMDReturnEvent.set(false);
		boolean b = controller.IssueCommand2Peer(userCommand, userSettings, cmdh, MaxOPTime);
		if (!b) {
			m_WorkingResult = -10;
		} else {
			if (WaitOp) {
				Logger.OutputLog(Log.VERBOSE, "Issue cmd, " + userCommand + "and wait for result");
				// Waits on the flag, passing -1 instead of a time limit; only the handler or
				// CancelWait sets the flag.
				MainLooperAssistant.Wait(m_CMDReturnEvent, -1);
			}
		}
		return m_WorkingResult;
	}
	
	public int IssueTo(PMPlaybackController controller, String command, HashMap<String, Object> userSettings, int MaxOPTime, boolean WaitOp) {
		if (null == controller) return -10;
		m_WorkingResult = 0;
		// Without WaitOp no handler is passed, so the peer's answer is not observed and 0 is
		// returned once the controller accepts the command.
		PMCommandHandler cmdh = null;
		if (WaitOp) {
			cmdh = new PMCommandHandler() {
				
				@Override
				public void OnCommand(String command,
						HashMap<String, Object> ReturnParameters,
						HashMap<String, Object> UserData) {
					OnCmdReturn(ReturnParameters, UserData);
				}
				
				@Override
				public void OnCommandError(String command, int ErrorCode) {
				}
			};
			m_CMDReturnEvent.set(false);
		}
		boolean b = controller.IssueCommand2Peer(command, userSettings, cmdh, MaxOPTime);
		if (!b) {
			m_WorkingResult = -10;
		} else {
			if (WaitOp) {
				Logger.OutputLog(Log.VERBOSE, "Issue cmd, " + command + "and wait for result");
				MainLooperAssistant.Wait(m_CMDReturnEvent, -1);
			}
		}
		return m_WorkingResult;
	}
	
	public int IssueJobTo(PMPlaybackController controller, String command, HashMap<String, Object> userSettings, ParameterHelper.Out<PMJob> outJob, boolean WaitOp) {
		if (null == controller) return -10;
		m_WorkingResult = 0;
		PMJobEventHandler jobh = null;
		if (WaitOp) {
			jobh = new PMJobEventHandler() {
				
				@Override
				public void OnJobEvent(String JobID,
						HashMap<String, Object> ReturnParameters,
						HashMap<String, Object> UserData) {
					PBCCommandAssistant.this.OnJobEvent(ReturnParameters, UserData);
				}
			};
			m_CMDReturnEvent.set(false);
		}
		PMJob j = controller.IssueJob2Peer(command, userSettings, jobh);
		if (null == j) {
			m_WorkingResult = -10;
		} else {
			if (WaitOp) {
				Logger.OutputLog(Log.VERBOSE, "IssueJobTo, " + command + "and wait for result");
				MainLooperAssistant.Wait(m_CMDReturnEvent, -1);
			}
			// The job is handed to the caller only when the result is 0: at once when not waiting,
			// or after a job event reported no error.
			if (m_WorkingResult == 0) {
				outJob.set(j);
			}
		}
		return m_WorkingResult;
	}
	
	public int IssueJobTo(PMPlaybackController controller, String command, HashMap<String, Object> userSettings, ParameterHelper.Out<PMJob> outJob, boolean WaitOp, int TimeoutSec) {
		if (null == controller) return -10;
		m_WorkingResult = 0;
		PMJobEventHandler jobh = null;
		if (WaitOp) {
			jobh = new PMJobEventHandler() {
				
				@Override
				public void OnJobEvent(String JobID,
						HashMap<String, Object> ReturnParameters,
						HashMap<String, Object> UserData) {
					PBCCommandAssistant.this.OnJobEvent(ReturnParameters, UserData);
				}
			};
			m_CMDReturnEvent.set(false);
		}
		PMJob j = controller.IssueJob2Peer(command, userSettings, jobh);
		if (null == j) {
			m_WorkingResult = -10;
		} else {
			if (WaitOp) {
				Logger.OutputLog(Log.VERBOSE, "IssueJobTo, " + command + "and wait for result");
				// TimeoutSec is converted to milliseconds, so 5 becomes 5000. A false return from
				// Wait is treated as failure, and the job is then not handed out.
				boolean b = MainLooperAssistant.Wait(m_CMDReturnEvent, TimeoutSec * 1000);
				if (!b)
					m_WorkingResult = -10;
			}
			if (m_WorkingResult == 0) {
				outJob.set(j);
			}
		}
		return m_WorkingResult;
	}
}

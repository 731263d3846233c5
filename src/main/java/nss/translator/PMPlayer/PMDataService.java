/*
 * Wraps a native data service handle, obtained through PMPlaybackController.GetServiceProvider,
 * and forwards each call with that handle. Int handles come back from the admission and register
 * calls, and the return, ticket and unregister calls each take one as admHandle.
 */
package nss.translator.PMPlayer;

public class PMDataService
{
	/**
	 * Handle supplied by the creator and never changed; this class never frees it.
	 */
	private long m_ServiceAN = 0;

	public PMDataService(long serviceAN)
	{
		m_ServiceAN = serviceAN;
	}

	private native boolean CanReceiveDataAN(long serviceAN);
	private native boolean CanSendDataAN(long serviceAN);
	private native int GetTransportAdmissionAN(long serviceAN, PMDataHandler dataHandler);
	private native int GetTransportAdmission2AN(long serviceAN, int userID, PMDataHandler dataHandler, int subChannelID);
	private native int RegisterDataReceiverAN(long serviceAN, int subChannelID, PMDataHandler dataHandler);
	private native void ReturnTransportAdmissionAN(long serviceAN, int admHandle);
	private native boolean SetReceiverTicketAN(long serviceAN, int admHandle, int refID);
	private native void UnregisterDataReceiverAN(long serviceAN, int admHandle);

	public boolean CanReceiveData() { return CanReceiveDataAN(m_ServiceAN); }
	public boolean CanSendData() { return CanSendDataAN(m_ServiceAN); }
	public int GetTransportAdmission(PMDataHandler dataHandler) { return GetTransportAdmissionAN(m_ServiceAN, dataHandler); }
	public int RegisterDataReceiver(int subChannelID, PMDataHandler dataHandler) { return RegisterDataReceiverAN(m_ServiceAN, subChannelID, dataHandler); }
	public void ReturnTransportAdmission(int admHandle) { ReturnTransportAdmissionAN(m_ServiceAN, admHandle); }
	public boolean SetReceiverTicket(int admHandle, int refID) { return SetReceiverTicketAN(m_ServiceAN, admHandle, refID); }
	public void UnregisterDataReceiver(int admHandle) { UnregisterDataReceiverAN(m_ServiceAN, admHandle); }

	/**
	 * Overload that also names a user ID and a sub-channel, routed to a separate native entry
	 * point.
	 */
	public int GetTransportAdmission(int userID, PMDataHandler dataHandler, int subChannelID)
	{
		return GetTransportAdmission2AN(m_ServiceAN, userID, dataHandler, subChannelID);
	}
}

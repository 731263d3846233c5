package nss.translator.PMPlayer;

import java.util.HashMap;

/**
 * Receives the events of a job issued through IssueJob or IssueJob2Peer.
 */
public interface PMJobEventHandler
{
	void OnJobEvent(String jobID, HashMap<String, Object> returnParameters, HashMap<String, Object> userData);
}

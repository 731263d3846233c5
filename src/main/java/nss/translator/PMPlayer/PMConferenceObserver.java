package nss.translator.PMPlayer;

import java.util.HashMap;

/**
 * Observer added with PMConferenceHost.AddObserver; told of joiner and conference status changes.
 */
public interface PMConferenceObserver
{
	void OnStatusChange(int status, HashMap<String, Object> detailInfo);
}

package nss.translator.PMPlayer;

import java.util.HashMap;

/**
 * Set on a PMPlaybackController with SetGUIDelegate; told of the connection's and its features'
 * status.
 */
public interface PMPBCGUIDelegate
{
	void OnPBCStatusChanged(long hDT, int newStatus, HashMap<String, Object> dict);
	void OnFeatureStatusChanged(String featureName, long hDT, int newStatus, HashMap<String, Object> dict);
	void OnFeatureRequirementChanged(String featureName, int typeOfChange, int value);
	boolean CanFeatureStart(String featureName);
	void BeforeFeatureStart(String featureName, long hDT);
}

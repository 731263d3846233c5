package nss.translator.PMPlayer;

import java.util.HashMap;

/**
 * The Java side of a job, set with PMJob.SetJobImpl.
 */
public interface PMJobImpl
{
	void DoJob(HashMap<String, Object> jobParameters);
	void OnControl(HashMap<String, Object> controlParameters, HashMap<String, Object> result);
	void OnTimeOut(int times);
}

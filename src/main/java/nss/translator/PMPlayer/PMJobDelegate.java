package nss.translator.PMPlayer;

/**
 * Set on a PMJobRunner; native code offers each incoming job through OnNewJob. Returns whether
 * the job was taken.
 */
public interface PMJobDelegate
{
	boolean OnNewJob(String command, PMJob job);
}

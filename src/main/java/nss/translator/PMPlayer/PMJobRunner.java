/*
 * Owns a native job runner that Init builds from a command manager's handle. Jobs are added by
 * name, a delegate is set, and finalize frees the runner.
 */
package nss.translator.PMPlayer;

public class PMJobRunner
{
	long m_RunnerAN = 0;
	
	private native long CreatePMJobRunnerAN(long cmdManagerAN);
	private native void FreePMJobRunnerAN(long jobRunnerAN);
	private native boolean AddNewJobAN(long jobRunnerAN, String jobName);
	private native void SetJobDelegateAN(long jobRunnerAN, PMJobDelegate delegate);
	
	public boolean Init(PMCommandManager cmdManager)
	{
		m_RunnerAN = CreatePMJobRunnerAN(cmdManager.GetCommandManagerAN());
		// Returns false when the native side gave 0; the other methods still pass that 0 handle
		// along.
		return (m_RunnerAN != 0);
	}
	public boolean AddNewJob(String jobName)
	{
		return AddNewJobAN(m_RunnerAN, jobName);
	}
	public void SetJobDelegate(PMJobDelegate jobDelegate)
	{
		SetJobDelegateAN(m_RunnerAN, jobDelegate);
	}
	
	@Override
	public void finalize() throws Throwable
	{
		FreePMJobRunnerAN(m_RunnerAN);
		super.finalize();
	}
}

// Stands in for the native casting engine (libpmplayer): the receiver's job runner, which hands the senders' jobs to the Java delegate.
package stubs.nss.engine;

import nss.translator.PMPlayer.PMJobDelegate;
import nss.translator.PMPlayer.PMJobRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PMJobRunner.class, isInAndroidSdk = false)
public class ShadowPMJobRunner {
    @Implementation
    protected long CreatePMJobRunnerAN(long cmdManagerAN) {
        return cmdManagerAN == 0 ? 0 : EngineStandIn.newHandle();
    }

    @Implementation
    protected boolean AddNewJobAN(long jobRunnerAN, String jobName) {
        return jobRunnerAN != 0;
    }

    @Implementation
    protected void SetJobDelegateAN(long jobRunnerAN, PMJobDelegate delegate) {
        ReceiverHost.jobDelegate = delegate;
    }

    @Implementation
    protected void FreePMJobRunnerAN(long jobRunnerAN) {
    }
}

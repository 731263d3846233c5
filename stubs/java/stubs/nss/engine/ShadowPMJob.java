// Stands in for the native casting engine (libpmplayer): one job a sender sent to the receiver (parameters, the Java implementation, raised events).
package stubs.nss.engine;

import java.util.ArrayList;
import java.util.HashMap;
import nss.translator.PMPlayer.PMJob;
import nss.translator.PMPlayer.PMJobImpl;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PMJob.class, isInAndroidSdk = false)
public class ShadowPMJob {
    @Implementation
    protected void SetJobImpl(long jobAN, PMJobImpl jobImpl) {
        ReceiverHost.jobImpls.put(jobAN, jobImpl);
    }

    @Implementation
    protected boolean GetJobParameters(long jobAN, HashMap<String, Object> args) {
        HashMap<String, Object> p = ReceiverHost.jobParameters.get(jobAN);
        if (p == null) {
            return false;
        }
        args.putAll(p);
        return true;
    }

    @Implementation
    protected boolean RaiseEventAN(long jobAN, HashMap<String, Object> args) {
        ReceiverHost.jobEvents.computeIfAbsent(jobAN, j -> new ArrayList<>()).add(new HashMap<>(args));
        return true;
    }

    @Implementation
    protected void SetTimeOutAN(long jobAN, int timeout) {
    }

    @Implementation
    protected void FreeJobAN(long jobAN) {
        ReceiverHost.jobParameters.remove(jobAN);
        ReceiverHost.freedJobs.add(jobAN);
    }
}

// Stands in for the native casting engine (libpmplayer): the operation manager, where Java registers its executors by name.
package stubs.nss.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import nss.translator.common.PMOperationExecutor;
import nss.translator.common.PMOperationManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * RegisterExecutorAN gives a handle for each registration; UnregisterExecutorAN with that handle
 * removes it. ExecSelfOperationAN hands the call to the executors of that name (false when none).
 */
@Implements(value = PMOperationManager.class, isInAndroidSdk = false)
public class ShadowPMOperationManager {
    private static volatile long manager;
    /** name -> (registration handle -> executor) */
    private static final Map<String, Map<Long, PMOperationExecutor>> executors = new ConcurrentHashMap<>();

    @Implementation
    protected long GetOperationManagerAN() {
        if (manager == 0) {
            manager = EngineStandIn.newHandle();
        }
        return manager;
    }

    @Implementation
    protected long RegisterExecutorAN(long e, String s, PMOperationExecutor opr) {
        if (e == 0 || s == null || opr == null) {
            return 0;
        }
        long handle = EngineStandIn.newHandle();
        executors.computeIfAbsent(s, n -> new ConcurrentHashMap<>()).put(handle, opr);
        return handle;
    }

    @Implementation
    protected void UnregisterExecutorAN(long e, String s, long l) {
        Map<Long, PMOperationExecutor> named = s == null ? null : executors.get(s);
        if (named != null) {
            named.remove(l);
        }
    }

    @Implementation
    protected boolean ExecSelfOperationAN(long e, String s, String s1, HashMap<String, Object> input, HashMap<String, Object> output) {
        boolean done = false;
        for (PMOperationExecutor executor : executors(s)) {
            done |= executor.ExecSelfOperation(s1, input, output);
        }
        return done;
    }

    /** The executors registered under that name now. */
    static List<PMOperationExecutor> executors(String name) {
        Map<Long, PMOperationExecutor> named = name == null ? null : executors.get(name);
        return named == null ? new ArrayList<>() : new ArrayList<>(named.values());
    }

    static void reset() {
        manager = 0;
        executors.clear();
    }
}

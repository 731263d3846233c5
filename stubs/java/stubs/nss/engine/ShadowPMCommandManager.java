// Stands in for the native casting engine (libpmplayer): the command handlers Java registers with it.
package stubs.nss.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import nss.translator.PMPlayer.PMCommandHandler;
import nss.translator.PMPlayer.PMCommandManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps the handlers by command name; the receiver's commands (EngineStandIn's helpers) go to them.
 */
@Implements(value = PMCommandManager.class, isInAndroidSdk = false)
public class ShadowPMCommandManager {
    private static final Map<String, Map<Long, PMCommandHandler>> handlers = new ConcurrentHashMap<>();

    @Implementation
    protected long AddCommandHandlerAN(long managerAN, String command, PMCommandHandler handler) {
        if (command == null || handler == null) {
            return 0;
        }
        long handle = EngineStandIn.newHandle();
        Map<Long, PMCommandHandler> named = handlers.computeIfAbsent(command, c -> new LinkedHashMap<>());
        synchronized (named) {
            named.put(handle, handler);
        }
        return handle;
    }

    @Implementation
    protected void RemoveCommandHandlerAN(long managerAN, String command, long handler) {
        Map<Long, PMCommandHandler> named = command == null ? null : handlers.get(command);
        if (named != null) {
            synchronized (named) {
                named.remove(handler);
            }
        }
    }

    /** The handlers registered for a command, in order. */
    public static List<PMCommandHandler> handlers(String command) {
        Map<Long, PMCommandHandler> named = handlers.get(command);
        if (named == null) {
            return new ArrayList<>();
        }
        synchronized (named) {
            return new ArrayList<>(named.values());
        }
    }

    static void reset() {
        handlers.clear();
    }
}

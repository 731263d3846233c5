// Stands in for the native casting engine (libpmplayer): its bus of named notifications.
package stubs.nss.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import nss.translator.common.NotificationManager;
import nss.translator.common.PMNotification;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * In-memory name -> observers. PostNotification (Java telling the engine something, e.g. the
 * PM_VSP_* / AirView_* config) is kept per name for tests (lastPostedValue) and dispatched to that name's
 * observers on the caller's thread; the other shadows report engine events through deliver().
 */
@Implements(value = NotificationManager.class, isInAndroidSdk = false)
public class ShadowNotificationManager {
    private static volatile long theManagerHandle;
    private static final Map<String, Map<Long, PMNotification>> observers = new ConcurrentHashMap<>();
    private static final Map<String, HashMap<String, Object>> lastPosted = new ConcurrentHashMap<>();

    @Implementation
    protected static long GetNotificationManagerHandleAN() {
        synchronized (observers) {
            if (theManagerHandle == 0) {
                theManagerHandle = EngineStandIn.newHandle();
            }
            return theManagerHandle;
        }
    }

    @Implementation
    protected long AddNotification(long managerHandle, String notificationName, PMNotification notification) {
        if (notificationName == null || notification == null) {
            return 0;
        }
        long handle = EngineStandIn.newHandle();
        Map<Long, PMNotification> named = observers.computeIfAbsent(notificationName, n -> new LinkedHashMap<>());
        synchronized (named) {
            named.put(handle, notification);
        }
        return handle;
    }

    @Implementation
    protected void RemoveNotification(long managerHandle, String NotificationName, long notificationHandle) {
        Map<Long, PMNotification> named = NotificationName == null ? null : observers.get(NotificationName);
        if (named != null) {
            synchronized (named) {
                named.remove(notificationHandle);
            }
        }
    }

    @Implementation
    protected void PostNotification(long managerHandle, String notificationName, HashMap<String, Object> notificationInfo) {
        if (notificationName == null) {
            return;
        }
        // Copied: the engine converts the map, and callers reuse theirs (PMSystem clears it).
        HashMap<String, Object> info = notificationInfo == null ? new HashMap<>() : new HashMap<>(notificationInfo);
        lastPosted.put(notificationName, info);
        deliver(notificationName, info);
    }

    /** The engine reports a notification to its observers, on the calling thread. */
    static void deliver(String notificationName, HashMap<String, Object> info) {
        Map<Long, PMNotification> named = observers.get(notificationName);
        if (named == null) {
            return;
        }
        List<PMNotification> snapshot;
        synchronized (named) {
            snapshot = new ArrayList<>(named.values());
        }
        for (PMNotification o : snapshot) {
            o.OnNotified(notificationName, new HashMap<>(info));
        }
    }

    /** The "VALUE" entry of the last map posted under that name, or null. */
    public static Object lastPostedValue(String notificationName) {
        HashMap<String, Object> info = lastPosted.get(notificationName);
        return info == null ? null : info.get("VALUE");
    }

    /** How many observers are registered under that name. */
    public static int observerCount(String notificationName) {
        Map<Long, PMNotification> named = observers.get(notificationName);
        if (named == null) {
            return 0;
        }
        synchronized (named) {
            return named.size();
        }
    }

    static void reset() {
        theManagerHandle = 0;
        observers.clear();
        lastPosted.clear();
    }
}

// Stands in for the native casting engine (libpmplayer): operations it hands to Java executors, and the receiver answering them.
package stubs.nss.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import nss.translator.common.PMOperation;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * An operation is a handle with a name (create). Every ExecOperation2AN map is recorded, in order,
 * with the name of its operation; the receiver answers a HID mouse message with action 0x17 (read
 * the drawing colour) with StrokeColorRGB = RECEIVER_STROKE_COLOR.
 */
@Implements(value = PMOperation.class, isInAndroidSdk = false)
public class ShadowPMOperation {
    /** The receiver's annotation colour, 0x00RRGGBB. */
    public static final int RECEIVER_STROKE_COLOR = 0x2E86DE;
    private static final int HID_MOUSE = 1;
    private static final int ACTION_READ_DRAWING_COLOR = 0x17;

    /** One ExecOperation call: the operation's name and a copy of the map it carried. */
    public static final class Executed {
        public final String operation;
        public final HashMap<String, Object> args;

        Executed(String operation, HashMap<String, Object> args) {
            this.operation = operation;
            this.args = args;
        }
    }

    private static final Map<Long, String> names = new ConcurrentHashMap<>();
    private static final List<Executed> executed = new ArrayList<>();

    /** A new operation handle of that name, as the engine makes them (a test may arm an executor with it). */
    public static long create(String name) {
        long handle = EngineStandIn.newHandle();
        names.put(handle, name);
        return handle;
    }

    @Implementation
    protected String GetOperationNameAN(long operationHandle) {
        return names.get(operationHandle);
    }

    @Implementation
    protected boolean DoesExecutorDefAN(long operationHandle) {
        return names.containsKey(operationHandle);
    }

    @Implementation
    protected boolean ExecOperation2AN(long operationHandle, HashMap<String, Object> args, HashMap<String, Object> ret) {
        String name = names.get(operationHandle);
        if (name == null || args == null) {
            return false;
        }
        synchronized (executed) {
            executed.add(new Executed(name, new HashMap<>(args)));
        }
        if (ret != null && Integer.valueOf(HID_MOUSE).equals(args.get("HIDType"))
                && Integer.valueOf(ACTION_READ_DRAWING_COLOR).equals(args.get("HIDAction"))) {
            ret.put("StrokeColorRGB", RECEIVER_STROKE_COLOR);
        }
        return true;
    }

    /** What the Java side sent through ExecOperation, in order. */
    public static List<Executed> executed() {
        synchronized (executed) {
            return new ArrayList<>(executed);
        }
    }

    static void reset() {
        names.clear();
        synchronized (executed) {
            executed.clear();
        }
    }
}

package app.garvodex.sink;

import android.util.Log;

import com.dorrovik.libavacast.cast.ConnDelReason;
import com.dorrovik.libavacast.cast.ConnInfo;
import com.dorrovik.libavacast.cast.IConnectionCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import nss.model.NSSEvent;
import nss.model.NSSFeature;
import nss.model.NSSHostJoiner;
import nss.model.NSSService;

/**
 * Turns the joiners of the NSS service into numbered connections for the vendor callback: a
 * joiner entering is OnConnAdd, its feature running on a view is OnConnCastStart, leaving the
 * running state is OnConnCastStop and its leave is OnConnDel. The sinks find their connection
 * through viewConnections (cast view id -> connection) and occupierConnections (joiner id ->
 * connection, used for the BYOM occupier).
 */
public final class ConnectionManager {

    static final String TAG = "GarvoDexConn";

    /**
     * Runs the callback calls in order on one worker thread, so the engine and main threads never
     * wait for host code. Tasks posted before start() are kept and run once it is called.
     */
    public static final class CallbackDispatcher {
        private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        private Thread worker;

        /** Idempotent: starts the worker thread unless it is running already. */
        public synchronized void start() {
            if (worker != null && worker.isAlive()) return;
            worker = new Thread(this::loop, "GarvoDexConnCallbacks");
            worker.setDaemon(true);
            worker.start();
        }

        public void post(Runnable task) {
            queue.offer(task);
        }

        private void loop() {
            while (true) {
                Runnable task;
                try {
                    task = queue.take();
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Log.e(TAG, "Connection callback failed", e);
                }
            }
        }
    }

    public volatile IConnectionCallback callback;

    /** View id of a running cast -> its connection id. */
    public final Map<Integer, Integer> viewConnections = new ConcurrentHashMap<>();

    /** Joiner id -> connection id, for every connected joiner. */
    public final Map<String, Integer> occupierConnections = new ConcurrentHashMap<>();

    public final CallbackDispatcher callbackDispatcher = new CallbackDispatcher();

    public final PeerManager peerManager = new PeerManager(this);

    /**
     * Joiner id -> its record. The record's pendingConnection holds the connection id given at
     * entry; a running cast replaces the record by one carrying the cast's view id.
     */
    private final LinkedHashMap<String, ViewConnection> joiners = new LinkedHashMap<>();
    private int nextConnection = 1;
    private NSSService service;

    private final NSSEvent.EventHandler enteredHandler = (sender, args) -> {
        if (!(args instanceof List)) return;
        for (Object item : (List<?>) args) {
            if (item instanceof NSSHostJoiner) onJoinerEntered((NSSHostJoiner) item);
        }
    };

    private final NSSEvent.EventHandler leavingHandler = (sender, args) -> {
        if (!(args instanceof List)) return;
        for (Object item : (List<?>) args) {
            if (item instanceof String) onJoinerLeft((String) item, ConnDelReason.DISCONNECTED);
        }
    };

    /** Starts following the joiners of the service and registers the sink factories. */
    public void attachService(NSSService service) {
        if (service == null) return;
        synchronized (this) {
            if (this.service == service) return;
            if (this.service != null) detachService();
            this.service = service;
        }
        peerManager.start();
        service.JoinersEntered.AddHandler(enteredHandler);
        service.JoinerLeaving.AddHandler(leavingHandler);
        // Joiners admitted before the attach, e.g. by a service kept from an earlier start.
        for (Object joiner : service.Joiners().values()) {
            if (joiner instanceof NSSHostJoiner) onJoinerEntered((NSSHostJoiner) joiner);
        }
    }

    /** Stops following the service; every open connection ends as Disconnected. */
    public void detachService() {
        NSSService old;
        List<String> ids;
        synchronized (this) {
            old = service;
            service = null;
            ids = new ArrayList<>(joiners.keySet());
        }
        if (old != null) {
            old.JoinersEntered.RemoveHandler(enteredHandler);
            old.JoinerLeaving.RemoveHandler(leavingHandler);
        }
        for (String id : ids) {
            onJoinerLeft(id, ConnDelReason.DISCONNECTED);
        }
    }

    /**
     * Asks the service to stop the cast of a connection.
     * @return true if the stop was sent, false if the connection is unknown or not casting.
     */
    public boolean stopCast(int connId) {
        NSSService svc;
        NSSHostJoiner joiner = null;
        synchronized (this) {
            svc = service;
            for (ViewConnection rec : joiners.values()) {
                if (rec.pendingConnection == connId && rec.active) {
                    joiner = rec.joiner;
                    break;
                }
            }
        }
        if (svc == null || joiner == null || joiner.DisplayID < 0) {
            Log.w(TAG, "stopCast(" + connId + "): no cast on this connection");
            return false;
        }
        // Without waiting: 0 means the stop job was dispatched, -7 that another job is running.
        int ret = svc.StopMirror(joiner, false);
        Log.i(TAG, "stopCast(" + connId + ") of " + joiner.JoinerID + " returned " + ret);
        return ret == 0;
    }

    /**
     * A lost peer connection (system warning PeerConnectionLost): the connection of the joiner
     * named by JoinerID, else by IPAddress, ends as HeartbeatTimeout.
     */
    public void onHeartbeat(Map<String, Object> data) {
        Object id = data.get("JoinerID");
        Object ip = data.get("IPAddress");
        String joinerID = null;
        synchronized (this) {
            for (ViewConnection rec : joiners.values()) {
                if ((id != null && id.toString().equals(rec.joiner.JoinerID))
                        || (id == null && ip != null && ip.toString().equals(rec.joiner.IPAddress))) {
                    joinerID = rec.joiner.JoinerID;
                    break;
                }
            }
        }
        if (joinerID == null) {
            Log.w(TAG, "Peer connection lost, no connection matches " + data);
            return;
        }
        onJoinerLeft(joinerID, ConnDelReason.HEARTBEAT_TIMEOUT);
    }

    private void onJoinerEntered(NSSHostJoiner joiner) {
        if (joiner.JoinerID == null) return;
        ViewConnection previous;
        synchronized (this) {
            previous = joiners.get(joiner.JoinerID);
            if (previous != null && previous.joiner == joiner) return;
        }
        // The same id entering again without a leave replaces the earlier connection.
        if (previous != null) onJoinerLeft(joiner.JoinerID, ConnDelReason.RECONNECTED);

        NSSEvent.EventHandler handler = (sender, args) -> onFeatureStatus(joiner, args);
        ViewConnection rec = new ViewConnection(-1, joiner, handler);
        rec.joined = true;
        synchronized (this) {
            rec.pendingConnection = nextConnection++;
            joiners.put(joiner.JoinerID, rec);
        }
        joiner.FeatureStatusChanged.AddHandler(handler);

        final int conn = rec.pendingConnection;
        final String joinerID = joiner.JoinerID;
        final ConnInfo info = new ConnInfo(joiner.IPAddress, joiner.UserName);
        Log.i(TAG, "Connection " + conn + " added: " + joinerID + " " + info);
        callbackDispatcher.post(() -> {
            IConnectionCallback cb = callback;
            if (cb != null) cb.OnConnAdd(conn, info);
            occupierConnections.put(joinerID, conn);
        });

        // A joiner that is casting already.
        if (joiner.FeatureStatus() == NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue()) {
            castStarted(joiner);
        }
    }

    private void onJoinerLeft(String joinerID, String reason) {
        ViewConnection rec;
        synchronized (this) {
            rec = joiners.remove(joinerID);
            if (rec == null) return;
            rec.joined = false;
        }
        rec.joiner.FeatureStatusChanged.RemoveHandler(rec.handler);
        if (rec.active) {
            rec.active = false;
            postCastStop(rec);
        }
        final int conn = rec.pendingConnection;
        Log.i(TAG, "Connection " + conn + " deleted: " + joinerID + ", " + reason);
        callbackDispatcher.post(() -> {
            occupierConnections.remove(joinerID, conn);
            IConnectionCallback cb = callback;
            if (cb != null) cb.OnConnDel(conn, reason);
        });
    }

    /** FeatureStatusChanged of a joiner: args are [oldState, newState, generation]. */
    private void onFeatureStatus(NSSHostJoiner joiner, Object args) {
        if (!(args instanceof List) || ((List<?>) args).size() < 2) return;
        Object newState = ((List<?>) args).get(1);
        if (!(newState instanceof Integer)) return;
        int state = (Integer) newState;
        if (state == NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue()) {
            castStarted(joiner);
        } else if (state != NSSFeature.FeatureState.kNSSServer_FeatureState_Suspend.getValue()) {
            // A suspended cast keeps its view; every other state ends the cast.
            ViewConnection rec;
            synchronized (this) {
                rec = joiners.get(joiner.JoinerID);
                if (rec == null || rec.joiner != joiner || !rec.active) return;
                rec.active = false;
            }
            postCastStop(rec);
        }
    }

    /** The joiner's feature runs on view DisplayID. */
    private void castStarted(NSSHostJoiner joiner) {
        int viewId = joiner.DisplayID;
        ViewConnection previous;
        ViewConnection rec;
        synchronized (this) {
            previous = joiners.get(joiner.JoinerID);
            if (previous == null || previous.joiner != joiner) return;
            if (previous.active && previous.viewId == viewId) return;
            rec = new ViewConnection(viewId, joiner, previous.handler);
            rec.joined = previous.joined;
            rec.pendingConnection = previous.pendingConnection;
            rec.active = true;
            joiners.put(joiner.JoinerID, rec);
        }
        // Moving to another view stops the cast on the old one first.
        if (previous.active) {
            previous.active = false;
            postCastStop(previous);
        }
        final int conn = rec.pendingConnection;
        Log.i(TAG, "Connection " + conn + " casts on view " + viewId);
        callbackDispatcher.post(() -> {
            IConnectionCallback cb = callback;
            if (cb != null) cb.OnConnCastStart(conn);
            // Mapped after the start call, so the sinks deliver media only after it.
            if (viewId >= 0) viewConnections.put(viewId, conn);
        });
    }

    private void postCastStop(ViewConnection rec) {
        final int conn = rec.pendingConnection;
        final int viewId = rec.viewId;
        Log.i(TAG, "Connection " + conn + " stopped casting on view " + viewId);
        callbackDispatcher.post(() -> {
            if (viewId >= 0) viewConnections.remove(viewId, conn);
            // The next cast on this connection announces its streams again.
            peerManager.videoCastReady.remove(conn);
            peerManager.audioCastReady.remove(conn);
            peerManager.audioPtsReported.remove(conn);
            IConnectionCallback cb = callback;
            if (cb != null) cb.OnConnCastStop(conn);
        });
    }
}

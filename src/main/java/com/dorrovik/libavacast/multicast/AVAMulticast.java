package com.dorrovik.libavacast.multicast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import nss.model.PMSystem;
import nss.translator.PMPlayer.BelongingsRecord;

/**
 * GarvoDex / Multicast. Projects the device screen to several discovered receivers
 * at once.
 *
 * <p>Configure with {@link AVAMulticastConfig} and call {@link #start}; receivers
 * show up as {@link AVAPeer}s, reported to your Listener or available from
 * {@link #peers()}. Then {@link #login} / {@link #logout} one, several or all,
 * and query the state of each device with {@link #state} or {@link #mirroringDevices()}.
 */
public final class AVAMulticast {

    /** The operation succeeded. */
    public static final int ERROR_NONE = 0;

    /** The multicast has not been started. */
    public static final int ERROR_NOT_STARTED = -1;

    /** The peer offers nothing to project to (it stopped advertising, or was
     *  never discovered). */
    public static final int ERROR_UNKNOWN_PEER = -2;

    /** A session could not log in to the peer. */
    public static final int ERROR_LOGIN_FAILED = -3;

    /** Connected to the peer but could not project. */
    public static final int ERROR_START_FAILED = -4;

    /** A session to this peer is being set up. */
    public static final int STATE_CONNECTING = 1;

    /** Nothing is projected to this peer. */
    public static final int STATE_IDLE = 0;

    /** The screen is projected to this peer. */
    public static final int STATE_MIRRORING = 2;

    /**
     * Callbacks from the multicast. Every method has an empty default, so implement only the ones
     * you need. All calls are posted to the main thread through mainHandler.
     */
    public interface Listener {

        /** An operation on this peer failed. */
        default void onError(String peerName, int errorCode, String message) { }

        /** The set of receivers changed (a peer appeared or disappeared). */
        default void onPeersChanged(List<AVAPeer> peers) { }

        /** The state of this peer changed. */
        default void onStateChanged(String peerName, int state) { }
    }

    /** {@link #login} / {@link #logout} result, posted on the main thread. */
    public interface ResultCallback {
        /**
         * success is also true when a login is ignored because the peer is already connecting or
         * mirroring, and for every logout that runs.
         */
        void onResult(String peerName, boolean success, int errorCode);
    }

    static final String TAG = "AVAMulticast";

    /**
     * Guards config, started, discovering, listener, appContext, executor, peerRecords and states.
     * sessions is left out on purpose: only the worker thread touches it.
     */
    public static final Object lock = new Object();
    /**
     * Listener and result callbacks are posted here. They run on the main thread in posting order.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static AVAMulticastConfig config;
    /**
     * A single worker, so login and logout tasks run one at a time in submission order. Null while
     * stopped.
     */
    public static ExecutorService executor;
    public static DiscoveryObserver discoveryObserver;
    public static Listener listener;

    /**
     * Holds the application context, so a static reference never keeps an Activity alive. Null
     * while stopped; LoginTask treats null as stopped.
     */
    public static Context appContext;
    public static boolean started;
    public static boolean discovering;

    // Discovered records by peer name, the sessions created for them and their states
    public static final LinkedHashMap<String, BelongingsRecord> peerRecords = new LinkedHashMap<>();
    /**
     * Read and written only on the worker thread, without the lock.
     */
    public static final LinkedHashMap<String, mirror.ScreenMirrorSession>    sessions     = new LinkedHashMap<>();
    /**
     * A peer missing from this map counts as STATE_IDLE (see state).
     */
    public static final LinkedHashMap<String, Integer>             states       = new LinkedHashMap<>();

    /**
     * Notifies only on a real change: setting the same state twice posts nothing. Argument order
     * is (state, name), the reverse of the listener's.
     */
    public static void setState(int state, String peerName) {
        synchronized (lock) {
            Integer prev = states.get(peerName);
            if (prev != null && prev == state) {
                return;
            }
            states.put(peerName, state);
        }
        // The listener is read and posted outside the lock, so no lock is held when it runs.
        Listener cb = getListener();
        if (cb == null) {
            return;
        }
        mainHandler.post(new StateChangedTask(cb, peerName, state));
    }

    /** True between {@link #start} and {@link #stop}. */
    public static boolean isStarted() {
        synchronized (lock) {
            return started;
        }
    }

    /** Projects the screen (again) to one peer. Creates and logs in a session if needed.
     *  <p> This is identical to {@link #login(String, ResultCallback)} without a callback. */
    public static void login(String deviceName) {
        login(deviceName, null);
    }

    /** Projects the screen (again) to these peers, one {@link #login(String, ResultCallback)} each. */
    public static void login(List<String> deviceNames, ResultCallback callback) {
        for (String deviceName : deviceNames) {
            login(deviceName, callback);
        }
    }

    /** Ends the session to one peer, by name. */
    public static void logout(String deviceName) {
        logout(deviceName, null);
    }

    /** Ends the session to these peers. */
    public static void logout(List<String> deviceNames) {
        for (String deviceName : deviceNames) {
            logout(deviceName);
        }
    }

    /** Ends every session that is mirroring. */
    public static void logoutAll() {
        // Uses a snapshot of the mirroring peers. Peers that are still CONNECTING at this moment
        // are not logged out.
        logout(mirroringDevices());
    }

    /** Names of the peers with a session in {@link #STATE_MIRRORING} right now, snapshot. */
    public static List<String> mirroringDevices() {
        synchronized (lock) {
            List<String> out = new ArrayList<>();
            for (Map.Entry<String, Integer> e : states.entrySet()) {
                if (e.getValue() == STATE_MIRRORING) {
                    out.add(e.getKey());
                }
            }
            return out;
        }
    }

    /** The discovered peer, or null if not seen yet */
    public static AVAPeer peer(String deviceName) {
        synchronized (lock) {
            BelongingsRecord r = peerRecords.get(deviceName);
            if (r == null) {
                return null;
            }
            // Bit 0 of m_Attr set means the receiver advertises no password. peers() and LoginTask
            // use the same test.
            return new AVAPeer(r.m_Name(), r.m_Address(),
                    (r.m_Attr() & 1) != 0);
        }
    }

    /** Current peer list, sorted by name - snapshot, safe to iterate */
    public static List<AVAPeer> peers() {
        synchronized (lock) {
            List<AVAPeer> out = new ArrayList<>(peerRecords.size());
            for (BelongingsRecord r : peerRecords.values()) {
                out.add(new AVAPeer(r.m_Name(), r.m_Address(),
                        (r.m_Attr() & 1) != 0));
            }
            // Sorted here because peerRecords keeps discovery order.
            Collections.sort(out, new PeerNameComparator());
            return out;
        }
    }

    /** Registers the Listener (null unregisters). */
    public static void setListener(Listener l) {
        synchronized (lock) {
            listener = l;
        }
    }

    /**
     * Starts the multicast with the given config (or the default one when null),
     * and starts discovery if {@link AVAMulticastConfig#autoDiscovery} is set.
     * <p>Calling start on an already-started instance has no effect and returns false.
     *
     * @param context its application context is kept for the sessions
     */
    public static boolean start(Context context, AVAMulticastConfig config) {
        // context must not be null; its application context is taken below.
        synchronized (lock) {
            if (started) {
                Log.i(TAG, "start: already running");
                return false;
            }
            appContext = context.getApplicationContext();
            AVAMulticast.config = config == null
                    ? new AVAMulticastConfig.Builder().build()
                    : config;
            // A new worker is created for each start. stop shuts the previous one down.
            executor = Executors.newSingleThreadExecutor(new ThreadFactoryWorker());
            started = true;
        }

        // Runs after the lock is released. startDiscovery starts the scan outside the lock itself.
        if (AVAMulticast.config.autoDiscovery) {
            startDiscovery();
        }
        Log.i(TAG, "started");
        return true;
    }

    /** (Re)starts scanning for receivers. Maybe you want this if {@code autoDiscovery == false}. */
    public static void startDiscovery() {
        PMSystem system;
        synchronized (lock) {
            if (!started) {
                Log.w(TAG, "startDiscovery: not started");
                return;
            }
            // Created once and reused, so the identity check in stopDiscovery still matches after
            // a restart.
            if (discoveryObserver == null) {
                discoveryObserver = new DiscoveryObserver();
            }
            discovering = true;
            PMSystem sys = PMSystem.GetDefaultPMSystem();
            if (sys == null) {
                Log.e(TAG, "startDiscovery: no PMSystem - call GarvoDex.start first");
                discovering = false;
                return;
            }
            sys.m_BelongingsScanObserver = discoveryObserver;
            system = sys;
        }
        // The scan starts outside the lock, because the observer callbacks take that same lock.
        system.StartScanBelongings();
        Log.i(TAG, "discovery started");
    }

    /** Current state of one peer, or {@link #STATE_IDLE}. */
    public static int state(String deviceName) {
        synchronized (lock) {
            Integer i = states.get(deviceName);
            return i != null ? i : STATE_IDLE;
        }
    }

    /** Tears down the active sessions, the discovery and the background executor. Idempotent */
    public static void stop() {
        ExecutorService toShutdown;
        synchronized (lock) {
            if (!started) {
                return;
            }
            // Cleared first, so login and logout calls that arrive during teardown are refused.
            started = false;
            toShutdown = executor;
        }
        stopDiscovery();
        // Logout everything on this instance: sessions have to be stopped.
        // logout() refuses once started is false, so the tasks are queued directly.
        if (toShutdown != null) {
            // The snapshot must come before states is cleared below, or it would be empty.
            for (String deviceName : mirroringDevices()) {
                toShutdown.execute(new LogoutTask(deviceName, null));
            }
            // Queued behind the logouts, so sessions are shut down only after every logout has
            // run. shutdown lets queued tasks finish but does not wait for them.
            toShutdown.execute(new ClearSessionsTask());
            toShutdown.shutdown();
        }

        synchronized (lock) {
            // A LoginTask still queued then finds no record or context and reports
            // ERROR_UNKNOWN_PEER.
            peerRecords.clear();
            states.clear();
            executor = null;
            appContext = null;
        }
        Log.i(TAG, "stopped");
    }

    /** Stops scanning. Maybe you want this if {@code autoDiscovery == true}. */
    public static void stopDiscovery() {
        PMSystem system;
        synchronized (lock) {
            if (!discovering) {
                return;
            }
            discovering = false;
            PMSystem sys = PMSystem.GetDefaultPMSystem();
            // The observer is cleared only if it is still ours. An observer set by anyone else
            // since then stays in place.
            if (sys != null && sys.m_BelongingsScanObserver == discoveryObserver) {
                sys.m_BelongingsScanObserver = null;
            }
            system = sys;
        }
        if (system != null) {
            system.StopScanBelongings();
        }
        Log.i(TAG, "discovery stopped");
    }

    /**
     * Starts - or restarts - a casting to one discovered peer.
     * If there is a previous one, restarting a further one reuses its
     * ScreenMirrorSession
     *
     * Casting to several peers can be called in batch with {@link #login(List, ResultCallback)}. */
    public static void login(String deviceName, ResultCallback callback) {
        Executor ex;
        synchronized (lock) {
            if (!started) {
                postResult(callback, deviceName, false, ERROR_NOT_STARTED);
                return;
            }
            if (!peerRecords.containsKey(deviceName)) {
                reportError(deviceName, ERROR_UNKNOWN_PEER, deviceName + ": no such peer");
                postResult(callback, deviceName, false, ERROR_UNKNOWN_PEER);
                return;
            }
            // state() takes the same lock again, which is allowed because the lock is reentrant. A
            // busy peer is not logged in twice, and the callback still reports success.
            if (state(deviceName) != STATE_IDLE) {
                Log.i(TAG, "login: " + deviceName + " is already busy, ignored");
                postResult(callback, deviceName, true, ERROR_NONE);
                return;
            }
            ex = executor;
        }
        // Marked CONNECTING before the task is queued. LoginTask then moves it to MIRRORING or
        // back to IDLE.
        setState(STATE_CONNECTING, deviceName);
        try {
            ex.execute(new LoginTask(deviceName, callback));
        } catch (RejectedExecutionException e) {
            // stop() shut the worker down after it was read above.
            setState(STATE_IDLE, deviceName);
            postResult(callback, deviceName, false, ERROR_NOT_STARTED);
        }
    }

    /**
     * Ends a casting.
     *
     * Discovered peers metadata is left untouched */
    public static void logout(String deviceName, ResultCallback callback) {
        Executor ex;
        synchronized (lock) {
            if (!started) {
                postResult(callback, deviceName, false, ERROR_NOT_STARTED);
                return;
            }
            ex = executor;
        }
        // No peer or state check here: LogoutTask handles a peer without a session by setting it
        // IDLE.
        try {
            ex.execute(new LogoutTask(deviceName, callback));
        } catch (RejectedExecutionException e) {
            // stop() shut the worker down after it was read above.
            postResult(callback, deviceName, false, ERROR_NOT_STARTED);
        }
    }

    /**
     * Logs the error, then posts onError to whichever listener is registered at call time.
     */
    public static void reportError(String deviceName, int etype, String nativeErrorString) {
        Log.e(TAG, nativeErrorString + " (" + etype + ")");
        Listener cb = getListener();
        if (cb == null) {
            return;
        }
        mainHandler.post(new ErrorTask(cb, deviceName, etype, nativeErrorString));
    }

    /**
     * A null callback is allowed and ignored. Results always arrive on the main thread, even for
     * rejections made on the caller's thread.
     */
    public static void postResult(ResultCallback cb, String deviceName, boolean success, int code) {
        if (cb == null) {
            return;
        }
        mainHandler.post(new ResultTask(cb, deviceName, success, code));
    }

    public static Listener getListener() {
        synchronized (lock) {
            return listener;
        }
    }
}

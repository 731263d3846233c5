// Stands in for the native casting engine (libpmplayer): handles, sessions, its threads, and the receiver's side for tests.
package stubs.nss.engine;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import nss.translator.PMPlayer.PMCommandHandler;
import nss.translator.PMPlayer.PMDefs;
import nss.translator.PMPlayer.PMPBCGUIDelegate;

/**
 * State the engine shadows share. Callbacks reach Java the way the engine's own threads would:
 * notifications are posted to the main looper (a test idles it: shadowOf(getMainLooper()).idle(),
 * or the Compose rule does), job and session callbacks run on "stub-engine-*" threads.
 * Everything static here is cleared after every test by StubsShadowProvider.
 */
public final class EngineStandIn {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(0x10000);
    /** Bumped at every reset, so callbacks queued by an earlier test never reach a later one. */
    private static volatile int generation;

    /** How long the receiver-side helpers wait for the Java side to handle their callback. */
    private static final long CALLBACK_WAIT_MS = 10_000;

    /** One login to a receiver: the PMPlaybackController handle ConnectAN gave out. */
    static final class Session {
        final long pbc;
        final ReceiverFile.Receiver receiver;
        volatile PMPBCGUIDelegate delegate;
        volatile long delegateHandle;
        /** Set once the receiver ended it; the Java side still has to Disconnect. */
        volatile boolean ended;

        Session(long pbc, ReceiverFile.Receiver receiver) {
            this.pbc = pbc;
            this.receiver = receiver;
        }
    }

    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();

    private EngineStandIn() {}

    static long newHandle() {
        return NEXT_HANDLE.incrementAndGet();
    }

    static Session openSession(ReceiverFile.Receiver receiver) {
        Session s = new Session(newHandle(), receiver);
        sessions.put(s.pbc, s);
        return s;
    }

    static Session session(long pbc) {
        return sessions.get(pbc);
    }

    static void closeSession(long pbc) {
        sessions.remove(pbc);
    }

    static boolean isOpen(Session s) {
        return sessions.get(s.pbc) == s && !s.ended;
    }

    /** PMPlaybackController handles of the sessions the Java side has not disconnected yet. */
    public static List<Long> sessionHandles() {
        return new ArrayList<>(sessions.keySet());
    }

    /** The name of the receiver a session is logged in to, or null. */
    public static String sessionReceiver(long pbc) {
        Session s = sessions.get(pbc);
        return s == null || s.receiver == null ? null : s.receiver.name;
    }

    // --- delivery -------------------------------------------------------------------------------

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    private static Runnable guarded(Runnable r) {
        final int gen = generation;
        return () -> {
            if (gen == generation) {
                r.run();
            }
        };
    }

    /** Runs r on the main looper, as an engine thread calling into Java through the looper would. */
    static void post(Runnable r) {
        main().post(guarded(r));
    }

    static void postDelayed(Runnable r, Object token, long delayMs) {
        main().postDelayed(guarded(r), token, delayMs);
    }

    static void cancel(Object token) {
        main().removeCallbacksAndMessages(token);
    }

    /** Engine threads still running. */
    private static final java.util.concurrent.atomic.AtomicInteger running = new java.util.concurrent.atomic.AtomicInteger();

    /** Whether an engine thread is still running. */
    static boolean busy() {
        return running.get() > 0;
    }

    /** Runs r on a new engine thread (daemon), unless a reset comes first. */
    static Thread engineThread(String name, Runnable r) {
        Runnable g = guarded(r);
        running.incrementAndGet();
        Thread t = new Thread(() -> {
            try {
                g.run();
            } finally {
                running.decrementAndGet();
            }
        }, "stub-engine-" + name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static boolean awaitCallback(Thread t) {
        try {
            t.join(CALLBACK_WAIT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return !t.isAlive();
    }

    // --- the receiver's side, for tests and trials --------------------------------------------

    /**
     * The receiver ends every open session: the engine calls OnPBCStatusChanged(pbc, kState_Exit)
     * on the session's GUI delegate, from an engine thread. Returns false when no session has a
     * delegate, or when the callback did not return within 10 s (e.g. it waits for the main looper,
     * which the caller then has to idle).
     */
    public static boolean receiverEndsSession() {
        List<Session> open = new ArrayList<>();
        for (Session s : sessions.values()) {
            if (!s.ended && s.delegate != null) {
                open.add(s);
            }
        }
        if (open.isEmpty()) {
            return false;
        }
        return awaitCallback(engineThread("exit", () -> {
            for (Session s : open) {
                s.ended = true;
                PMPBCGUIDelegate d = s.delegate;
                if (d != null) {
                    d.OnPBCStatusChanged(s.pbc, PMDefs.PMState.kState_Exit.getValue(), new HashMap<>());
                }
            }
        }));
    }

    /**
     * The receiver enters (true) or leaves (false) conference control: the engine hands its
     * "ChangeToConfCtrl" / "ChangeToNormal" command to the handlers the Java side registered with
     * PMCommandManager.AddCommandHandler, from an engine thread. Returns false without an open
     * session or a registered handler, or when the callback did not return within 10 s.
     */
    public static boolean receiverSetsConferenceControl(boolean conferenceControl) {
        boolean anyOpen = false;
        for (Session s : sessions.values()) {
            anyOpen |= !s.ended;
        }
        String command = conferenceControl ? "ChangeToConfCtrl" : "ChangeToNormal";
        List<PMCommandHandler> handlers = ShadowPMCommandManager.handlers(command);
        if (!anyOpen || handlers.isEmpty()) {
            return false;
        }
        return awaitCallback(engineThread("command", () -> {
            for (PMCommandHandler h : handlers) {
                h.OnCommand(command, new HashMap<>(), new HashMap<>());
            }
        }));
    }

    static void reset() {
        generation++;
        sessions.clear();
    }
}

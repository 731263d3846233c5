package sdktest.multicast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.dorrovik.libavacast.cast.GarvoDex;
import com.dorrovik.libavacast.cast.GarvoDexConfig;
import com.dorrovik.libavacast.multicast.AVAMulticast;
import com.dorrovik.libavacast.multicast.AVAMulticastConfig;
import com.dorrovik.libavacast.multicast.AVAPeer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import nss.model.PMSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.nss.engine.EngineStandIn;
import stubs.nss.engine.ReceiverHost;
import stubs.nss.engine.ShadowPMPlaybackController;

/** Multicast sending to the receivers of stubs/receivers.txt (two without a code, Lab Display with 4711). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MulticastJobsTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();
    /** Listener calls and results, in the order they reached the main thread. */
    private final List<String> heard = new ArrayList<>();
    private List<AVAPeer> lastPeers;
    /**
     * One callback serves every test; its line holds the peer, whether the job succeeded and the
     * code, which is 0 in each successful result here.
     */
    private final AVAMulticast.ResultCallback result = (peer, ok, code) -> heard.add("result " + peer + " " + ok + " " + code);

    @Before
    public void setUp() {
        GarvoDex.start(ctx, new GarvoDexConfig.Builder().deviceName("Sender").build());
        AVAMulticast.setListener(new AVAMulticast.Listener() {
            @Override public void onPeersChanged(List<AVAPeer> peers) { lastPeers = peers; }
            @Override public void onStateChanged(String peer, int state) { heard.add("state " + peer + " " + state); }
            @Override public void onError(String peer, int code, String message) { heard.add("error " + peer + " " + code); }
        });
    }

    @After
    public void tearDown() throws InterruptedException {
        // Read before stop() so the wait below targets the worker holding the logouts; the loop
        // tolerates null when no worker exists.
        ExecutorService worker = AVAMulticast.executor;
        AVAMulticast.stop();
        // stop() leaves its logouts to the old worker: let them finish before the next test.
        while (worker != null && !worker.awaitTermination(10, TimeUnit.MILLISECONDS)) {
            // Each 10 ms wait is followed by a settle, so the receivers keep answering while the
            // worker finishes.
            ReceiverHost.settle();
        }
        // Clearing the listener keeps later activity from reaching this instance's heard list.
        AVAMulticast.setListener(null);
        GarvoDex.stop();
    }

    private void start(String password) {
        // start is expected to return true; the password is the code that Lab Display, holding
        // 4711, checks at login.
        assertTrue(AVAMulticast.start(ctx, new AVAMulticastConfig.Builder().password(password).build()));
        idle();
    }

    /** Runs the main looper until the multicast worker has done what is queued. */
    private static void idle() {
        // A no-op submitted behind the queued jobs; its completion is taken as the point where
        // they are done.
        Future<?> done = AVAMulticast.executor.submit(() -> {});
        while (!done.isDone()) {
            ReceiverHost.settle();
        }
        ReceiverHost.settle();
    }

    private static List<String> loggedIn() {
        List<String> names = new ArrayList<>();
        for (long pbc : EngineStandIn.sessionHandles()) {
            names.add(EngineStandIn.sessionReceiver(pbc));
        }
        // Sorted so the check does not depend on the order of EngineStandIn's session handles.
        names.sort(null);
        return names;
    }

    @Test
    public void discoveryListsTheReceiversByName() {
        start("1234");
        List<AVAPeer> expected = List.of(new AVAPeer("Lab Display", "127.0.0.3", false),
                new AVAPeer("Lobby Screen", "127.0.0.4", true), new AVAPeer("Meeting Room", "127.0.0.2", true));
        // Peers come back ordered by name, not by address (.3, .4, .2); only Lab Display, the
        // receiver with a code, carries false.
        assertEquals(expected, AVAMulticast.peers());
        assertEquals(expected, lastPeers);
        assertEquals(expected.get(0), AVAMulticast.peer("Lab Display"));
        AVAMulticast.stopDiscovery();
        // stopDiscovery is expected to clear the scan observer of the default PMSystem.
        assertNull(PMSystem.GetDefaultPMSystem().m_BelongingsScanObserver);
    }

    @Test
    public void loggingInToTwoMirrorsToBoth() {
        start("1234");
        AVAMulticast.login(List.of("Meeting Room", "Lobby Screen"), result);
        idle();
        // Both receivers reach state 1 first; then each reaches state 2 and gets its result, in
        // request order.
        assertEquals(List.of("state Meeting Room 1", "state Lobby Screen 1",
                "state Meeting Room 2", "result Meeting Room true 0",
                "state Lobby Screen 2", "result Lobby Screen true 0"), heard);
        // mirroringDevices keeps the login order, while loggedIn() is sorted.
        assertEquals(List.of("Meeting Room", "Lobby Screen"), AVAMulticast.mirroringDevices());
        assertEquals(List.of("Lobby Screen", "Meeting Room"), loggedIn());
        // One NS_CMD_Transfer job per receiver.
        assertEquals(List.of("NS_CMD_Transfer", "NS_CMD_Transfer"), ShadowPMPlaybackController.jobs());
    }

    @Test
    public void aReceiverThatRefusesTheCodeReportsTheError() {
        start("1234");
        AVAMulticast.login("Lab Display", result);
        idle();
        // With the wrong code Lab Display goes from state 1 back to 0, then the listener's error
        // and the callback's failed result carry the same ERROR_LOGIN_FAILED.
        assertEquals(List.of("state Lab Display 1", "state Lab Display 0",
                "error Lab Display " + AVAMulticast.ERROR_LOGIN_FAILED,
                "result Lab Display false " + AVAMulticast.ERROR_LOGIN_FAILED), heard);
        // No session is left open for the refused receiver.
        assertEquals(List.of(), loggedIn());
    }

    @Test
    public void logoutOfOneAndOfAllEndsTheirSessions() {
        // With 4711 Lab Display accepts, and the two receivers without a code accept as well; the
        // login callback may be null.
        start("4711");
        AVAMulticast.login(List.of("Lab Display", "Meeting Room", "Lobby Screen"), null);
        idle();
        AVAMulticast.logout("Meeting Room", result);
        idle();
        assertEquals(List.of("Lab Display", "Lobby Screen"), AVAMulticast.mirroringDevices());
        assertEquals(List.of("Lab Display", "Lobby Screen"), loggedIn());
        AVAMulticast.logoutAll();
        idle();
        assertEquals(List.of(), AVAMulticast.mirroringDevices());
        assertEquals(List.of(), loggedIn());
        // The logout's result comes directly after Meeting Room drops to state 0.
        assertEquals("result Meeting Room true 0", heard.get(heard.indexOf("state Meeting Room 0") + 1));
    }

    // --- the rules and error paths ---

    @Test
    public void loginNeedsAStartedMulticastAndAKnownIdlePeer() {
        // Called before start: the callback gets ERROR_NOT_STARTED at once, and no listener error
        // is raised.
        AVAMulticast.login("Meeting Room", result);
        start("1234");
        AVAMulticast.login("Nowhere", result);
        AVAMulticast.login("Meeting Room", result);
        AVAMulticast.login("Meeting Room", result); // still connecting: ignored
        idle();
        // An unknown peer raises a listener error and a failed result; the repeated login, made
        // while the first is still connecting, reports success right after state 1.
        assertEquals(List.of("result Meeting Room false " + AVAMulticast.ERROR_NOT_STARTED,
                "error Nowhere " + AVAMulticast.ERROR_UNKNOWN_PEER,
                "result Nowhere false " + AVAMulticast.ERROR_UNKNOWN_PEER,
                "state Meeting Room 1", "result Meeting Room true 0",
                "state Meeting Room 2", "result Meeting Room true 0"), heard);
        // Only one transfer job despite two logins to Meeting Room.
        assertEquals(List.of("NS_CMD_Transfer"), ShadowPMPlaybackController.jobs());
    }

    @Test
    public void aLogoutQueuedBehindALoginRunsAfterItAndWaitsForTheLogout() {
        start("1234");
        AVAMulticast.login("Lobby Screen", null);
        // The logout is queued right behind the login, before any idle.
        AVAMulticast.logout("Lobby Screen", result);
        idle();
        // The logout waits until the login has reached state 2, then drops to 0 before reporting
        // its result.
        assertEquals(List.of("state Lobby Screen 1", "state Lobby Screen 2", "state Lobby Screen 0",
                "result Lobby Screen true 0"), heard);
        assertEquals(List.of(), loggedIn());
    }
}

/*
 * Drives the GarvoDex receiver facade end to end, with ReceiverHost acting for the senders and the
 * engine. It checks the connection callbacks, the views, what gets posted to the engine and how
 * each sender job is answered. start installs one IConnectionCallback that queues a string per
 * callback, plus a Listener that records view events. next takes queued callbacks in arrival
 * order, so each assertEquals on next() pins both a callback and its place in the sequence.
 * tearDown stops the facade and resets the static settings that outlive stop, so the tests can run
 * in any order.
 */
package sdktest.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.SurfaceView;

import androidx.test.core.app.ApplicationProvider;

import com.dorrovik.libavacast.cast.ConnInfo;
import com.dorrovik.libavacast.cast.GarvoDex;
import com.dorrovik.libavacast.cast.GarvoDexCfg;
import com.dorrovik.libavacast.cast.GarvoDexConfig;
import com.dorrovik.libavacast.cast.GarvoDexView;
import com.dorrovik.libavacast.cast.IConnectionCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.garvodex.sink.VideoSink;

import nss.model.NSSService;
import nss.nativepeer.PeerRegistry;
import nss.translator.PMDesktop.DisplayManager;
import nss.nativepeer.NativePeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;

import stubs.device.ScreenSurfaceView;
import stubs.nss.engine.ReceiverHost;
import stubs.nss.engine.ShadowNotificationManager;
import stubs.nss.engine.ShadowPMCommandManager;

/** The receiver facade's jobs, with the engine stand-in playing the senders. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReceiverJobsTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();
    /** The connection callbacks, as "add 3", "cast 3", "video 3 h264 1280x720" ... */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Compared whole, so the order of view events is asserted too. A test that cares only about
     * later events clears it first.
     */
    private final List<String> viewEvents = new ArrayList<>();

    @After
    public void tearDown() {
        GarvoDex.stop();
        // Drops the callback so a later test's connections never reach this instance's queue.
        GarvoDex.setConnectionCallback(null);
        // GarvoDex keeps cfg() values and dual direction control past stop(), and the latter
        // allows silent screen capture for the whole process: later tests start clean.
        GarvoDex.audioFormat = null;
        GarvoDex.videoCodecId = null;
        GarvoDex.bitrate4K = null;
        GarvoDex.connectionKeepaliveSeconds = null;
        GarvoDex.dualDirectionControl = false;
        DisplayManager.SetSilentProjectionAllowed(false);
    }

    /**
     * The view listener binds a 1280x720 surface as soon as a view is acquired, which is why a
     * surface-bound event follows right after; the wall size matches that surface.
     */
    private void start() {
        GarvoDex.setConnectionCallback(new IConnectionCallback() {
            @Override public void OnConnAdd(int id, ConnInfo info) { events.add("add " + id + " " + info.name + " " + info.ipAddress); }
            @Override public void OnConnDel(int id, String reason) { events.add("del " + id + " " + reason); }
            @Override public void OnConnCastStart(int id) { events.add("cast " + id); }
            @Override public void OnConnCastStop(int id) { events.add("stop " + id); }
            @Override public void OnVidCastReady(int id, int[] size, String codec) { events.add("video " + id + " " + codec + " " + size[0] + "x" + size[1]); }
            @Override public void OnByomAudReady(int id, int rate, int channels, String codec) { events.add("byom " + id + " " + codec + " " + rate + "/" + channels); }
            @Override public void OnByomAudData(int id, byte[] data, long pts) { events.add("byom data " + id + " " + data.length + " @" + pts); }
        });
        assertTrue(GarvoDex.start(ctx, new GarvoDexConfig.Builder().deviceName("Rx").wallSize(1280, 720)
                .listener(new GarvoDex.Listener() {
                    @Override public void onViewAcquired(GarvoDexView v) {
                        viewEvents.add("acquired " + v.id());
                        GarvoDex.setViewSurface(v.id(), new ScreenSurfaceView(ctx, 1280, 720));
                    }
                    @Override public void onViewSurfaceBound(int id, SurfaceView s) { viewEvents.add("surface " + id); }
                    @Override public void onViewReleased(GarvoDexView v) { viewEvents.add("released " + v.id()); }
                    @Override public void onViewChanged(GarvoDexView v) { viewEvents.add("changed " + v.id()); }
                    @Override public void onLayoutChanged(int layout) { viewEvents.add("layout " + layout); }
                }).build()));
    }

    /**
     * Waits up to 5 s for the next callback. If none comes, the test fails with a message instead
     * of handing a null to the caller's comparison.
     */
    private String next() throws InterruptedException {
        String e = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no connection callback", e);
        return e;
    }

    /**
     * Joins a sender as Phone and returns the connection ID from the add event, whose second word
     * is the ID: for add 3 Phone and the address, split gives 3.
     */
    private int join(String id) throws InterruptedException {
        assertTrue(ReceiverHost.senderJoins(id, "Phone", "10.0.0.7"));
        String added = next();
        assertTrue(added, added.endsWith(" Phone 10.0.0.7"));
        return Integer.parseInt(added.split(" ")[1]);
    }

    @Test
    public void startRegistersTheHostWithTheEngineAndStopReleasesIt() {
        start();
        assertTrue(GarvoDex.isStarted());
        assertSame(NSSService.GetDefaultNSSService(), GarvoDex.service());
        // A second start is refused while one is running, even with an empty config.
        assertFalse("a second start is refused", GarvoDex.start(ctx, new GarvoDexConfig.Builder().build()));
        assertEquals(1, ShadowPMCommandManager.handlers("GetResolution").size());
        // The engine observer for system warnings is added by start and removed by stop.
        assertEquals(1, ShadowNotificationManager.observerCount("PM_SYSTEM_WARNING"));
        GarvoDex.stop();
        assertFalse(GarvoDex.isStarted());
        assertEquals(0, ShadowNotificationManager.observerCount("PM_SYSTEM_WARNING"));
    }

    @Test
    public void aSenderJoinsMirrorsAndLeaves() throws Exception {
        start();
        int conn = join("tx-a");
        ReceiverHost.senderMirrors("tx-a");
        assertEquals("cast " + conn, next());
        int view = ReceiverHost.viewIds().get(0);
        // The view is acquired and then given its surface by start's listener, in that order, and
        // it covers the whole 1280x720 wall.
        assertEquals(List.of("acquired " + view, "surface " + view), viewEvents);
        assertEquals(new Rect(0, 0, 1280, 720), GarvoDex.views().get(view).rect());

        // Codec 5 is the same value SpsParsingTest feeds for h264. The key frame's SPS gives the
        // size that the video callback reports.
        ReceiverHost.sinkDelivers(view, 5, 0, 0, Collections.singletonList(ReceiverHost.h264KeyFrame(1280, 720)));
        assertEquals("video " + conn + " h264 1280x720", next());

        // A leave ends the cast before it removes the connection, with the reason Disconnected.
        assertTrue(ReceiverHost.senderLeaves("tx-a"));
        assertEquals("stop " + conn, next());
        assertEquals("del " + conn + " Disconnected", next());
        assertTrue(GarvoDex.views().isEmpty());
        // Joiners are cleaned up only once the main looper runs, so the looper is idled before the
        // joiner list is checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue("the joiner is cleaned up", GarvoDex.service().Joiners().isEmpty());
    }

    @Test
    public void stopCastEndsTheMirrorButKeepsTheConnection() throws Exception {
        start();
        int conn = join("tx-b");
        // StopCast returns false while the connection has no mirror. Once a mirror runs it returns
        // true, the stop callback follows after ReceiverHost settles, and the joiner remains.
        assertFalse("nothing to stop yet", GarvoDex.StopCast(conn));
        ReceiverHost.senderMirrors("tx-b");
        assertEquals("cast " + conn, next());
        assertTrue(GarvoDex.StopCast(conn));
        assertTrue(ReceiverHost.settle());
        assertEquals("stop " + conn, next());
        assertTrue(GarvoDex.views().isEmpty());
        assertEquals(1, GarvoDex.service().Joiners().size());
    }

    @Test
    public void wallSizeReachesTheEngineAndViewsFollowIt() {
        start();
        GarvoDex.setWallSize(3840, 2160);
        // A zero width is ignored, so the wall stays 3840x2160.
        GarvoDex.setWallSize(0, 100);
        assertEquals(new Rect(0, 0, 3840, 2160), GarvoDex.getWallRect());
        GarvoDex.setDirectRenderViewLimit(2);
        assertEquals(2, ShadowNotificationManager.lastPostedValue("VS_VIDEO_Render_AMediaCodec_DirectRenderViewLimit"));
        // A surface is bound to view 5 and then removed before any view exists. The view the
        // mirror creates next still covers the whole wall.
        GarvoDex.setViewSurface(5, new ScreenSurfaceView(ctx, 640, 360));
        GarvoDex.removeViewSurface(5);
        assertTrue(ReceiverHost.senderJoins("tx-c", "Phone", "10.0.0.8"));
        ReceiverHost.senderMirrors("tx-c");
        assertEquals(new Rect(0, 0, 3840, 2160), GarvoDex.views().values().iterator().next().rect());
        // Clears the acquire and surface events so the list holds only what the layout change
        // causes: the view is reported changed before the new layout.
        viewEvents.clear();
        assertTrue(ReceiverHost.wallLayoutChanges(2));
        assertEquals(List.of("changed 1", "layout 2"), viewEvents);
    }

    @Test
    public void configIsPostedToTheEngineAndCodecsNeedADecoder() {
        start();
        // The key is given as text with spaces around it and is still accepted, and its value
        // reaches the engine as the integer 20000000.
        assertTrue(GarvoDex.cfg(" VID-Cast-4K-Bitrate ", "20000000"));
        assertEquals(20000000, ShadowNotificationManager.lastPostedValue("PM_DESKTOP_CONFIG_UserVideo_Bitrate4K"));
        // cfg returns false for this value and true for the accepted ones. The next lines pin a
        // keepalive of 90 to a posted peer timeout of 60000.
        assertFalse(GarvoDex.cfg(GarvoDexCfg.VID_CAST_2K_BITRATE, 500));
        assertTrue(GarvoDex.cfg(GarvoDexCfg.CONNECTION_KEEPALIVE, 90));
        assertEquals(60000, ShadowNotificationManager.lastPostedValue("PM_LanDomain_Config_HostPeerTimeout_Ms"));
        // OPUS is posted as codec ID 16, and after it the CollabSpot entry is expected to have
        // been posted as false.
        assertTrue(GarvoDex.cfg(GarvoDexCfg.AUD_CAST_FORMAT, "OPUS"));
        assertEquals(16, ShadowNotificationManager.lastPostedValue("PM_DESKTOP_CONFIG_UserAudio_CodecID"));
        assertEquals(false, ShadowNotificationManager.lastPostedValue("PM_Desktop_Enable_CollabSpot"));
        assertTrue(GarvoDex.setMultiViewAudioEnabled(false));
        assertFalse(NSSService.isMultiViewAudioEnabled());
        // Dual direction control sets the engine's video reader. tearDown turns it and silent
        // projection back off.
        GarvoDex.enableDualDirectionControl(ctx);
        assertEquals("VS_VIDEO_READER_EncodeAN", ShadowNotificationManager.lastPostedValue("PM_VSP_VSVideoReader_Name"));

        // The device has an HEVC decoder and no AVC one (Robolectric lists no codecs by itself).
        MediaFormat hevc = new MediaFormat();
        hevc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_HEVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.hevc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(hevc).setIsEncoder(false)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
        // With only an HEVC decoder listed, h264 is refused, while h265 is accepted and posted as
        // codec ID 7.
        assertFalse(GarvoDex.cfg(GarvoDexCfg.VID_CAST_FORMAT, "h264"));
        assertTrue(GarvoDex.cfg(GarvoDexCfg.VID_CAST_FORMAT, "h265"));
        assertEquals(7, ShadowNotificationManager.lastPostedValue("PM_DESKTOP_CONFIG_UserVideo_CodecID"));
    }

    @Test
    public void aCustomVideoSinkGetsThePeersTheEngineCreates() {
        start();
        List<Long> made = new ArrayList<>();
        // The factory records each native pointer the engine hands it and wraps it in a peer that
        // returns that same pointer.
        GarvoDex.enableVideoSink(ptr -> {
            made.add(ptr);
            return (NativePeer) () -> ptr;
        });
        try {
            assertEquals(true, ShadowNotificationManager.lastPostedValue("PM_VS_CONFIG_ENABLE_CUSTOMAVSINK"));
            // A delivery on view 3 with codec 5 makes the engine create one peer, so made holds
            // exactly that peer's pointer.
            NativePeer peer = ReceiverHost.sinkDelivers(3, 5, 1920, 1080, List.of());
            assertEquals(List.of(peer.getNativePtr()), made);
        } finally {
            // The facade's own sink again, for the tests after this one.
            PeerRegistry.registerFactory("PM_VS_RECORDER_ANDROID_CUSTOMAVSINK",
                    ptr -> new VideoSink(GarvoDex.connectionController.peerManager, ptr));
        }
    }

    @Test
    public void byomAudioGoesToTheSendersConnection() throws Exception {
        start();
        int conn = join("tx-g");
        // AAC, 48 kHz stereo, 16 bit, 1024 samples a frame; time stamps go from us to ms.
        ReceiverHost.byomAudioDelivers(13, 48000, 2, 16, 1024, List.of(new byte[300], new byte[4096]));
        // Codec 13 is reported as aac. The ready callback goes to the connection of the sender
        // that joined, with the rate and channel count.
        assertEquals("byom " + conn + " aac 48000/2", next());
        assertEquals("byom data " + conn + " 300 @0", next());
        // At 48 kHz a 1024-sample frame lasts 1024 / 48000 s, about 21333 us. The second frame's
        // stamp therefore becomes 21 ms, while the first stays at 0.
        assertEquals("byom data " + conn + " 4096 @21", next());
    }

    // --- the joiner and job rules these jobs rest on ---

    @Test
    public void theSendersJobsAreAnsweredDone() throws Exception {
        start();
        int conn = join("tx-d");
        // Each sender call returns its job's ID, so the answers can still be read after the mirror
        // has ended.
        long transfer = ReceiverHost.senderMirrors("tx-d");
        assertEquals("cast " + conn, next());
        long pause = ReceiverHost.senderPausesMirror("tx-d");
        long resume = ReceiverHost.senderResumesMirror("tx-d");
        // Pause and resume keep the view, and no connection callback follows within 300 ms.
        assertEquals("a paused mirror keeps its view", 1, GarvoDex.views().size());
        assertNull("and its cast", events.poll(300, TimeUnit.MILLISECONDS));
        long stop = ReceiverHost.senderStopsMirror("tx-d");
        assertEquals("stop " + conn, next());
        // Each of the four jobs got exactly one EventDone with ErrorCode 0.
        for (long job : List.of(transfer, pause, resume, stop)) {
            assertEquals(List.of(done(0)), ReceiverHost.jobEvents(job));
        }
        assertTrue(GarvoDex.views().isEmpty());
    }

    @Test
    public void aTransferToAJoinerThatIsNotThereFails() {
        start();
        // No joiner named ghost exists, so the job is freed without any event and no view is made.
        long job = ReceiverHost.senderMirrors("ghost");
        assertTrue(ReceiverHost.jobFreed(job));
        assertTrue(ReceiverHost.jobEvents(job).isEmpty());
        assertTrue(GarvoDex.views().isEmpty());
    }

    @Test
    public void aSenderThatJoinsAgainReplacesItsConnection() throws Exception {
        start();
        int first = join("tx-e");
        // Joining again with the same ID removes the old connection with reason Reconnected and
        // adds one whose ID is one higher, leaving a single joiner.
        assertTrue(ReceiverHost.senderJoins("tx-e", "Phone", "10.0.0.7"));
        assertEquals("del " + first + " Reconnected", next());
        assertEquals("add " + (first + 1) + " Phone 10.0.0.7", next());
        assertEquals(1, GarvoDex.service().Joiners().size());
    }

    @Test
    public void aSecondMirrorIsRefusedWhileThePresenterSlotIsTaken() {
        start();
        assertTrue(ReceiverHost.senderJoins("tx-i", "Phone", "10.0.0.7"));
        ReceiverHost.senderMirrors("tx-i");
        assertTrue(ReceiverHost.senderJoins("tx-j", "Phone", "10.0.0.8"));
        long second = ReceiverHost.senderMirrors("tx-j");
        // The refusal is an EventDone whose ErrorCode -8 is boxed as a Short. A Short never equals
        // an Integer, so this cast is what lets the two maps compare equal.
        java.util.HashMap<String, Object> refused = done(0);
        refused.put("ErrorCode", (short) -8);
        assertEquals(List.of(refused), ReceiverHost.jobEvents(second));
        // The first sender's view stays the only one.
        assertEquals(1, GarvoDex.views().size());
    }

    /**
     * The expected job answer. errorCode is boxed as an Integer, which is what the answers to
     * successful jobs hold.
     */
    private static java.util.HashMap<String, Object> done(int errorCode) {
        java.util.HashMap<String, Object> e = new java.util.HashMap<>();
        e.put("EventName", "EventDone");
        e.put("ErrorCode", errorCode);
        return e;
    }
}

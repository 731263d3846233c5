/*
 * Exercises HDMI-in on the receiver: HDMIIn's hosted preview, its camera preview, playback through
 * a started GarvoDex receiver, the HDMIInAudioStream output switch and the signal status. HDMIIn
 * is one shared instance reached through getInstance, and its signal comes from ShadowHdmiCall,
 * which starts with a 1920x1080 source until a test calls signal or noSignal. The camera tests
 * need bridgeCamera and a granted CAMERA permission before openHDMIIn. The preview host set
 * through setPreviewHost reports each start and stop to a listener, which records the source as
 * text.
 */
package sdktest.hdmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sdktest.MainLooper.waitFor;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.util.Size;
import android.view.Surface;
import androidx.test.core.app.ApplicationProvider;
import com.dorrovik.libavacast.cast.GarvoDex;
import com.dorrovik.libavacast.cast.GarvoDexConfig;
import com.dorrovik.libavacast.cast.GarvoDexServiceDelegate;
import com.dorrovik.libavacast.sink.HdmiInPreviewHost;
import com.dorrovik.libavacast.sink.HdmiInSource;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import nss.HDMI.HDMIIn;
import nss.HDMI.HDMIInAudioStream;
import nss.model.NSSActivity;
import nss.utils.SystemProperties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import stubs.devices.ShadowHdmiAudioIn;
import stubs.devices.ShadowHdmiCall;

/** HDMI-in on a receiver box whose HDMI receiver reports the source through the HdmiCall stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowHdmiAudioIn.class)
public class HdmiInTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();

    @Test
    public void aHostedPreviewShowsTheInputAtItsReportedSize() {
        List<String> events = new ArrayList<>();
        HDMIIn.setPreviewHost(new HdmiInPreviewHost(new HdmiInSource.Listener() {
            @Override public void onHdmiInStarted(HdmiInSource s) { events.add("started " + s); }
            @Override public void onHdmiInStopped(HdmiInSource s) { events.add("stopped " + s); }
        }));
        HDMIIn hdmi = HDMIIn.getInstance();
        ShadowHdmiCall.signal(1280, 720);
        assertTrue(hdmi.CheckHDMIExist());
        // The view id given here, 7, shows up in the source's text together with the size set by
        // signal.
        hdmi.beginHostedPreview(7);
        hdmi.endHostedPreview(7);
        assertEquals("started HDMI-in source (view 7, 1280x720)", events.get(0));
        // The stopped event carries the same view and size plus a stopped mark.
        assertEquals("stopped HDMI-in source (view 7, 1280x720, stopped)", events.get(1));
    }

    @Test
    public void openHDMIInStreamsTheBridgeCameraToTheView() {
        bridgeCamera();
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.CAMERA);
        HDMIIn hdmi = HDMIIn.getInstance();
        hdmi.SetContext(ctx);
        hdmi.setPreview_Surface(new Surface(new SurfaceTexture(0)));
        // openHDMIIn returns before the capture session exists, so the test polls for it.
        assertTrue(hdmi.openHDMIIn());
        // The camera opens and its session is configured on HDMIIn's camera thread.
        waitFor(() -> ReflectionHelpers.getField(hdmi, "cameraCaptureSessions") != null);
        assertTrue(hdmi.closeHDMIIn());
        // closeHDMIIn clears the session field that is read here by reflection.
        assertNull(ReflectionHelpers.getField(hdmi, "cameraCaptureSessions"));
    }

    @Test
    public void aLostSignalEndsTheReceiversHdmiPlayback() {
        // The same AVA A10 properties that BoardTest shows SdkWrapper recognising as an AVA board.
        ShadowSystemProperties.override("ro.product.garvodex.brand", "AVA");
        ShadowSystemProperties.override("ro.product.garvodex.model", "A10");
        bridgeCamera();
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.CAMERA);
        List<String> events = new CopyOnWriteArrayList<>();
        HDMIIn.setPreviewHost(new HdmiInPreviewHost(new HdmiInSource.Listener() {
            @Override public void onHdmiInStarted(HdmiInSource s) { events.add("started " + s); }
            @Override public void onHdmiInStopped(HdmiInSource s) { events.add("stopped " + s); }
        }));
        // The delegate's OpenActivity builds and sets up WallWindow through Robolectric, so the
        // receiver gets a live activity whose QueryInterface hands out the wall informer.
        GarvoDex.start(ctx, new GarvoDexConfig.Builder().serviceDelegate(new GarvoDexServiceDelegate(ctx) {
            @Override public NSSActivity OpenActivity(Class<?> window, Bundle params) {
                return Robolectric.buildActivity(WallWindow.class).setup().get();
            }
        }).build());
        try {
            GarvoDex.service().SetInformWallWindowClass(WallWindow.class);
            GarvoDex.service().LaunchInformWallActivity();
            // PlayMedia on "HDMI" is expected to return 0 and, through the preview host, to start
            // view 1 at the default 1920x1080.
            assertEquals(0, GarvoDex.service().PlayMedia("HDMI", 0));
            assertEquals(List.of("started HDMI-in source (view 1, 1920x1080)"), events);
            ShadowHdmiCall.noSignal();
            // The receiver's status timer sees the loss and stops the HDMI playback.
            waitFor(() -> !GarvoDex.service().m_HDMIPlayback);
            assertEquals("stopped HDMI-in source (view 1, 1920x1080, stopped)", events.get(1));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the receiver running into
            // later tests.
            GarvoDex.stop();
        }
    }

    /** The host's wall window, on which the receiver lays out the media it plays. */
    public static class WallWindow extends NSSActivity {
        @Override public Object QueryInterface(String name) {
            // Any other interface name gets null.
            return "IInformWall".equals(name) ? GarvoDex.wallInformer : null;
        }
    }

    @Test
    public void theInputsSoundPlaysOnTheChosenOutput() {
        AtomicInteger played = new AtomicInteger();
        // The listener sums the bytes every AudioTrack writes, so a count above zero means sound
        // has reached a track.
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(speaker);
        HDMIInAudioStream audio = new HDMIInAudioStream(ctx);
        try {
            // Output 2 is expected to set the device policy property to speaker, and output 1
            // below to hdmi.
            assertTrue(audio.start(2));
            waitFor(() -> played.get() > 0);
            assertEquals("speaker", SystemProperties.get("media.audio.device_policy", ""));
            audio.switchAudioOutput(1);
            // The count is reset after the switch, so the next wait proves data is written after
            // it.
            played.set(0);
            waitFor(() -> played.get() > 0);
            assertEquals("hdmi", SystemProperties.get("media.audio.device_policy", ""));
            assertTrue(audio.stop());
            // stop is expected to leave media.audio.hdmiin at "0".
            assertEquals("0", SystemProperties.get("media.audio.hdmiin", ""));
        } finally {
            // Audio data listeners are static on ShadowAudioTrack, so this one is removed whatever
            // the outcome.
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
    }

    // --- the status transitions ------------------------------------------------------------------

    @Test
    public void theStatusFollowsTheSignal() {
        HDMIIn hdmi = HDMIIn.getInstance();
        assertTrue(hdmi.CheckHDMIExist());
        // No signal call comes first: the width is that of the starting 1920-wide source.
        assertEquals(1920, hdmi.GetVideoDimension().width());
        ShadowHdmiCall.noSignal();
        assertFalse(hdmi.CheckHDMIExist());
        // Without a signal the reported dimension is empty rather than null.
        assertTrue(hdmi.GetVideoDimension().isEmpty());
        ShadowHdmiCall.signal(3840, 2160);
        assertTrue(hdmi.CheckHDMIExist());
        assertEquals(2160, hdmi.GetVideoDimension().height());
    }

    @Test
    public void withoutTheCameraPermissionHDMIInDoesNotOpen() {
        bridgeCamera();
        // Only an unrelated permission is granted, so openHDMIIn must refuse even though a camera
        // is present.
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HDMIIn hdmi = HDMIIn.getInstance();
        hdmi.SetContext(ctx);
        assertFalse(hdmi.openHDMIIn());
    }

    /** The board's HDMI bridge, seen as camera 0. */
    private void bridgeCamera() {
        // The stream map offers a single output size, 1920x1080, the same as the default source
        // size.
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080)).build());
        shadowOf(ctx.getSystemService(CameraManager.class)).addCamera("0", chars);
    }
}

/*
 * Drives the camera and speaker layer through a receiver started by GarvoDex.start with a BYOM
 * config, and checks what senders get back from its camera commands. Each test calls start, which
 * passes one shared listener into the config and blocks until that listener reports camera state
 * 1. Senders then join, send commands and leave through ReceiverHost, and the assertions read both
 * the replies and the events list the listener fills. Some changes show up only once the main
 * looper runs, so those are awaited with waitFor instead of asserted at once.
 */
package sdktest.byom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sdktest.MainLooper.waitFor;

import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import androidx.test.core.app.ApplicationProvider;
import com.dorrovik.libavacast.byom.AVAByom;
import com.dorrovik.libavacast.byom.AVAByomCamera;
import com.dorrovik.libavacast.byom.AVAByomConfig;
import com.dorrovik.libavacast.cast.GarvoDex;
import com.dorrovik.libavacast.cast.GarvoDexConfig;
import com.taldavik.v4l2cam.CamStreamer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import nss.model.ObjectCommunicator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import stubs.devices.ShadowCamStreamer;
import stubs.nss.engine.ReceiverHost;
import stubs.nss.engine.ShadowPMCommandManager;

/** BYOM on a receiver started through GarvoDex: the camera service, the senders' camera commands. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ByomTest {
    /** HAL_PIXEL_FORMAT_BLOB: the camera's internal format for JPEG output. */
    private static final int BLOB = 0x21;
    private final Context ctx = ApplicationProvider.getApplicationContext();
    /** What the BYOM listener heard, in order. */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * Turns every callback into one string in events. Tests look entries up with contains, so
     * earlier or repeated events never make a check fail.
     */
    private final AVAByom.Listener listener = new AVAByom.Listener() {
        @Override public void onCameraStateChanged(int state) { events.add("camera " + state); }
        @Override public void onSpeakerStateChanged(int state) { events.add("speaker " + state); }
        @Override public void onCameraAcquired(String occupierId, String token) { events.add("acquired " + occupierId); }
        @Override public void onCameraReleased(String occupierId) { events.add("released " + occupierId); }
    };

    @Before
    public void bindServicesForReal() {
        // System properties are global to the JVM, so this is set before any test starts GarvoDex
        // and cleared again after it stops.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void stop() {
        // Stops the receiver, which also ends BYOM, then runs what that posted to the main looper,
        // so no work from this test runs inside the next one.
        GarvoDex.stop();
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * A 10 ms speaker poll lets changes appear well inside waitFor's 5 s limit. Returning only
     * after camera state 1 means every test begins with a connected camera; the unplug tests see
     * the same callback report 0.
     */
    private void start(boolean monitorSpeaker) {
        GarvoDex.start(ctx, new GarvoDexConfig.Builder().deviceName("Room")
                .byom(new AVAByomConfig.Builder().listener(listener)
                        .monitorSpeakerphone(monitorSpeaker).speakerPollIntervalMs(10).build())
                .build());
        waitFor(() -> events.contains("camera 1"));
    }

    /**
     * Builds the parameters a sender's command carries. When token is null the Token key is left
     * out entirely rather than mapped to null.
     */
    private static HashMap<String, Object> send(String command, String joinerId, String token) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("JoinerID", joinerId);
        if (token != null) {
            params.put("Token", token);
        }
        return ReceiverHost.senderCommands(command, params);
    }

    /**
     * The camera flag held by the shared ObjectCommunicator singleton. These tests pin it at 2
     * while a sender holds the camera, 1 when it is free and 0 once it is unplugged.
     */
    private static int cameraShown() {
        return ObjectCommunicator.getInstance().getIsCameraDeviceExist();
    }

    @Test
    public void startBindsTheCameraServiceAndRegistersTheCameraCommands() {
        start(false);
        assertTrue(AVAByom.isStarted());
        assertEquals(AVAByom.Backend.CAMERA2.backendType, ShadowCamStreamer.backend());
        assertTrue(AVAByom.isCameraConnected());
        assertEquals(1, ShadowPMCommandManager.handlers("AcquireCamera").size());

        // Stopping GarvoDex takes BYOM down with it: the streamer is dropped and the camera
        // command handlers are unregistered.
        GarvoDex.stop();
        assertFalse(AVAByom.isStarted());
        assertNull(AVAByom.getStreamer());
        assertTrue(ShadowPMCommandManager.handlers("GetCameraList").isEmpty());
    }

    @Test
    public void aSenderAsksForTheCameraList() {
        start(false);
        ReceiverHost.senderJoins("tx-1", "Pixel", "192.168.1.50");
        // A sender asks with no token. The reply answers the command name with the string true and
        // gives the size of the one listed camera.
        HashMap<String, Object> reply = send("GetCameraList", "tx-1", null);
        assertEquals("true", reply.get("GetCameraList"));
        assertEquals(1920, reply.get("CameraWidth"));
        assertEquals(1080, reply.get("CameraHeight"));
        List<AVAByomCamera> cameras = AVAByom.getAvailableCameras();
        assertEquals(1, cameras.size());
        assertEquals("0", cameras.get(0).getId());
    }

    @Test
    public void aSenderAcquiresTheCameraAndASecondIsRefused() {
        start(false);
        ReceiverHost.senderJoins("tx-1", "Pixel", "192.168.1.50");
        ReceiverHost.senderJoins("tx-2", "Tablet", "192.168.1.51");
        // The first acquire gives tx-1 a 7-character token and makes it the occupier, which raises
        // the shared flag to 2.
        HashMap<String, Object> reply = send("AcquireCamera", "tx-1", null);
        assertEquals("tx-1", reply.get("JoinerID"));
        assertEquals(7, ((String) reply.get("Token")).length());
        assertEquals("tx-1", AVAByom.getOccupierId());
        assertEquals(2, cameraShown());
        assertTrue(events.contains("acquired tx-1"));

        // A second sender is answered with the current occupier's ID and no token, and the
        // occupier stays the same.
        HashMap<String, Object> second = send("AcquireCamera", "tx-2", null);
        assertEquals("tx-1", second.get("JoinerID"));
        assertNull(second.get("Token"));
        assertEquals("tx-1", AVAByom.getOccupierId());
    }

    @Test
    public void releaseFreesTheCamera() {
        start(false);
        ReceiverHost.senderJoins("tx-1", "Pixel", "192.168.1.50");
        // The release carries the token from the acquire. On success the reply names the sender,
        // the occupier is cleared and the flag drops back to 1.
        String token = (String) send("AcquireCamera", "tx-1", null).get("Token");
        assertEquals("tx-1", send("ReleaseCamera", "tx-1", token).get("JoinerID"));
        assertNull(AVAByom.getOccupierId());
        assertEquals(1, cameraShown());
        assertTrue(events.contains("released tx-1"));
    }

    @Test
    public void theOccupierLeavingFreesTheCamera() {
        start(false);
        ReceiverHost.senderJoins("tx-1", "Pixel", "192.168.1.50");
        send("AcquireCamera", "tx-1", null);
        // No release is sent: the occupier leaving is enough to clear it and report it released.
        ReceiverHost.senderLeaves("tx-1");
        assertNull(AVAByom.getOccupierId());
        assertTrue(events.contains("released tx-1"));
    }

    @Test
    public void unpluggingTheCameraChangesItsStatusAndFreesIt() {
        start(false);
        ReceiverHost.senderJoins("tx-1", "Pixel", "192.168.1.50");
        send("AcquireCamera", "tx-1", null);
        // The unplug is reported through the main looper. The test therefore waits for camera
        // state 0 before checking that the occupier is gone, the flag is 0 and the list answers
        // false.
        ShadowCamStreamer.unplugCamera();
        waitFor(() -> events.contains("camera 0"));
        assertNull(AVAByom.getOccupierId());
        assertFalse(AVAByom.isCameraConnected());
        assertEquals(0, cameraShown());
        assertEquals("false", send("GetCameraList", "tx-1", null).get("GetCameraList"));
    }

    @Test
    public void theCameraPreviewIsLostWhenTheCameraIsUnplugged() {
        start(false);
        CamStreamer streamer = AVAByom.getStreamer();
        streamer.setPreviewListener(() -> events.add("preview lost"));
        assertTrue(streamer.startPreview(new Surface(new SurfaceTexture(0))));
        assertEquals(1920, streamer.getPreviewSize()[0]);
        ShadowCamStreamer.unplugCamera();
        // Unplugging calls the preview listener and clears the preview size, which then reads as
        // null.
        waitFor(() -> events.contains("preview lost"));
        assertNull(streamer.getPreviewSize());
    }

    @Test
    public void theSpeakerIsReportedPresentThenAbsent() {
        AudioManager am = ctx.getSystemService(AudioManager.class);
        // A USB speakerphone: its microphone and its speaker on one USB device.
        shadowOf(am).setInputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_USB_DEVICE)));
        shadowOf(am).setOutputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_USB_DEVICE)));
        start(true);
        waitFor(() -> events.contains("speaker 1"));
        assertTrue(AVAByom.isSpeakerConnected());

        // Only the output list is emptied while the USB input stays. That alone is enough for the
        // next poll to report speaker state 0.
        shadowOf(am).setOutputDevices(new ArrayList<>());
        waitFor(() -> events.contains("speaker 0"));
        assertFalse(AVAByom.isSpeakerConnected());
    }

    @Test
    public void camera2ListsEachCameraAtItsLargestJpegSizeUpTo2040() {
        // Needs no start: getAvailableCameras is called with the context after an external camera
        // with three JPEG output sizes is registered.
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_EXTERNAL);
        shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(BLOB, new Size(1600, 1200))
                        .addOutputSize(BLOB, new Size(1920, 1080))
                        .addOutputSize(BLOB, new Size(2048, 1536))
                        .build());
        shadowOf(ctx.getSystemService(CameraManager.class)).addCamera("5", chars);
        // 2048x1536 is over the 2040 limit. 1920x1080 beats 1600x1200 both in width and in pixel
        // count (2,073,600 against 1,920,000), so it is the expected pick whichever measure
        // decides.
        AVAByomCamera camera = AVAByom.getAvailableCameras(ctx).get(0);
        assertEquals("5", camera.getId());
        assertEquals(1920, camera.getWidth());
        assertEquals(1080, camera.getHeight());
    }

    // --- the occupier rules ----------------------------------------------------------------------

    @Test
    public void onlyAKnownJoinerCanAcquire() {
        start(false);
        // This ID has never joined, so the acquire is answered with ErrorCode -3 and no occupier
        // is set.
        assertEquals(-3, send("AcquireCamera", "stranger", null).get("ErrorCode"));
        assertNull(AVAByom.getOccupierId());
    }

    @Test
    public void onlyTheOccupierWithItsTokenCanRelease() {
        start(false);
        ReceiverHost.senderJoins("tx-1", "Pixel", "192.168.1.50");
        ReceiverHost.senderJoins("tx-2", "Tablet", "192.168.1.51");
        // A refused release reports its reason in the JoinerID field. The three cases are no
        // occupier at all, a sender that is not the occupier, and the occupier with a wrong token;
        // none of them clears the occupier.
        assertEquals("no one occupies", send("ReleaseCamera", "tx-1", "x").get("JoinerID"));
        send("AcquireCamera", "tx-1", null);
        assertEquals("occupied by others", send("ReleaseCamera", "tx-2", "x").get("JoinerID"));
        assertEquals("camToken error", send("ReleaseCamera", "tx-1", "wrong").get("JoinerID"));
        assertEquals("tx-1", AVAByom.getOccupierId());
    }

    @Test
    public void anotherJoinerLeavingKeepsTheOccupier() {
        start(false);
        ReceiverHost.senderJoins("tx-1", "Pixel", "192.168.1.50");
        ReceiverHost.senderJoins("tx-2", "Tablet", "192.168.1.51");
        send("AcquireCamera", "tx-1", null);
        // Only the occupier's own leaving frees the camera.
        ReceiverHost.senderLeaves("tx-2");
        assertEquals("tx-1", AVAByom.getOccupierId());
    }

    /**
     * Builds an audio device of the given type for the shadow AudioManager's device lists.
     */
    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }
}

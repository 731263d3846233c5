/*
 * These tests use each facade of the casting SDK the way a host program would, and print every
 * callback and state through print so a run reads as a walkthrough. A test builds its config with
 * a Builder, starts the facade, and plays the other side through ReceiverHost, TxDongle or
 * Robolectric shadows. It then runs pending work on the main looper or the SDK worker until the
 * expected state, and stops everything in finally. Because GarvoDex is started and stopped
 * statically, each test that starts it also stops it. Static setters such as the connection
 * callback and the HDMI preview host are reset in finally.
 */
package sdkexample;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.test.core.app.ApplicationProvider;

import com.dorrovik.libavacast.byom.AVAByom;
import com.dorrovik.libavacast.byom.AVAByomConfig;
import com.dorrovik.libavacast.cast.ConnInfo;
import com.dorrovik.libavacast.cast.GarvoDex;
import com.dorrovik.libavacast.cast.GarvoDexConfig;
import com.dorrovik.libavacast.cast.GarvoDexServiceDelegate;
import com.dorrovik.libavacast.cast.GarvoDexView;
import com.dorrovik.libavacast.cast.IConnectionCallback;
import com.dorrovik.libavacast.multicast.AVAMulticast;
import com.dorrovik.libavacast.multicast.AVAMulticastConfig;
import com.dorrovik.libavacast.multicast.AVAPeer;
import com.dorrovik.libavacast.pairing.AVAPairing;
import com.dorrovik.libavacast.pairing.IPairCallback;
import com.dorrovik.libavacast.pairing.PairInfo;
import com.dorrovik.libavacast.sink.HdmiInPreviewHost;
import com.dorrovik.libavacast.sink.HdmiInSource;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import static org.robolectric.Shadows.shadowOf;

import nss.HDMI.HDMIIn;
import nss.model.NSSActivity;
import nss.Vendor.SdkWrapper;
import nss.Vendor.SdkWrapperAvaA10;
import storage.FirmwarePackages;
import stubs.devices.ShadowHdmiAudioIn;
import stubs.devices.ShadowHdmiCall;
import stubs.device.ScreenSurfaceView;
import stubs.nss.engine.ReceiverHost;
import stubs.usb.TxDongle;

/**
 * The casting SDK as another program uses it, one method per facade; run with
 * {@code mvn -q test -Dtest=SdkExample}. Each method does the host program's part only; what the
 * senders on the network do is played by the engine stand-in (stubs.nss.engine), in the lines
 * marked "sender:".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkExample {

    /** GarvoDex: a receiver app shows what senders cast and takes their media. */
    @Test
    public void receiver() {
        Context ctx = ApplicationProvider.getApplicationContext();
        // The callback is held statically by GarvoDex, so finally clears it with null.
        GarvoDex.setConnectionCallback(new IConnectionCallback() {
            @Override public void OnConnAdd(int connId, ConnInfo info) { print("connection " + connId + " added: " + info); }
            @Override public void OnConnDel(int connId, String reason) { print("connection " + connId + " deleted: " + reason); }
            @Override public void OnConnCastStart(int connId) { print("connection " + connId + " casts"); }
            @Override public void OnConnCastStop(int connId) { print("connection " + connId + " stopped casting"); }
            // size holds the width, then the height.
            @Override public void OnVidCastReady(int connId, int[] size, String codec) {
                print("connection " + connId + " video: " + codec + " " + size[0] + "x" + size[1]);
            }
        });
        // start returns whether the receiver started. The listener is how the host learns of views
        // that open and close on the wall.
        boolean started = GarvoDex.start(ctx, new GarvoDexConfig.Builder()
                .deviceName("Example Receiver")
                .listener(new GarvoDex.Listener() {
                    @Override public void onViewAcquired(GarvoDexView view) {
                        print("view acquired: " + view);
                        // the host's view on screen for this wall view
                        GarvoDex.setViewSurface(view.id(), new ScreenSurfaceView(ctx, 1920, 1080));
                    }
                    @Override public void onViewReleased(GarvoDexView view) { print("view released: " + view); }
                })
                .build());
        print("GarvoDex started: " + started + ", wall " + GarvoDex.getWallRect().toShortString());
        try {
            // sender: a phone logs in, mirrors its screen, its video reaches the sink, it leaves.
            ReceiverHost.senderJoins("tx-1", "Pixel", "192.168.1.50");
            ReceiverHost.senderMirrors("tx-1");
            // One key frame is delivered for each view the mirror opened.
            for (int viewId : ReceiverHost.viewIds()) {
                ReceiverHost.sinkDelivers(viewId, 5, 0, 0,
                        Collections.singletonList(ReceiverHost.h264KeyFrame(1920, 1080)));
            }
            ReceiverHost.senderLeaves("tx-1");
            // After the sender leaves, the printed view set shows what was released.
            print("views now: " + GarvoDex.views().keySet());
        } finally {
            // Stopping in finally ends the receiver even when a step above throws.
            GarvoDex.stop();
            GarvoDex.setConnectionCallback(null);
            print("GarvoDex started: " + GarvoDex.isStarted());
        }
    }

    /**
     * AVAPairing: a receiver pairs a USB transmitter plugged into it with its hotspot, first
     * upgrading the transmitter's firmware from the package folder the host ships.
     */
    @Test
    public void pairing() throws InterruptedException {
        Context ctx = ApplicationProvider.getApplicationContext();
        // The relative folder is resolved against the working directory of the test run.
        AVAPairing.setFirmwareDirectory(new File("stubs/firmware/TxFirmware").getAbsolutePath());
        // The provider is called with a context and returns the hotspot details the transmitter is
        // paired with.
        AVAPairing.setHotspotInfoProvider(context -> new PairInfo("Lab-AP", "secret-pass", "192.168.43.1", false, "Lab TX"));
        // Success and failure both count down the latch, so the wait below ends on either.
        CountDownLatch done = new CountDownLatch(1);
        AVAPairing.start(ctx, new IPairCallback() {
            @Override public void OnDeviceInput() { print("transmitter attached"); }
            @Override public void OnDeviceOutput() { print("transmitter detached"); }
            @Override public void OnPairStart(PairInfo info) { print("pairing " + info); }
            @Override public void OnPairing(int progress) { }
            @Override public void OnUpgradeStart(String device, String oldVersion, String newVersion) {
                print("upgrading " + device + " firmware " + oldVersion + " -> " + newVersion);
            }
            @Override public void OnUpgradeEnd() { print("upgrade done"); }
            @Override public void OnPairSuccess() { print("paired"); done.countDown(); }
            @Override public void OnPairFail(String error) { print("pairing failed: " + error); done.countDown(); }
        });
        // device: a transmitter running firmware 1.4.016 is plugged in (stubs.usb).
        TxDongle dongle = new TxDongle(0xEB1A, 0xE122, 0x01040010, 0x0102);
        // These are the versions the dongle reports once upgraded. They differ from the ones it is
        // built with, so the version printed after pairing shows whether the upgrade ran.
        dongle.upgradedRootVersion = 0x01040011;
        dongle.upgradedMcuVersion = 0x0103;
        dongle.plug();
        try {
            // The test thread is the main thread, so each round idles the main looper to let
            // posted pairing work run. The loop gives up after 3000 rounds of up to 20 ms each,
            // about 60 s.
            for (int i = 0; i < 3000 && !done.await(20, TimeUnit.MILLISECONDS); i++) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            print("transmitter runs " + FirmwarePackages.formatVersion(dongle.rootVersion) + "; its configuration memory saw:");
            for (TxDongle.I2cOp op : dongle.i2cLog) {
                // Only the I2C operations addressed to slave 0xA0 are printed.
                if (op.slave == 0xA0) print("  " + op);
            }
        } finally {
            AVAPairing.stop();
        }
    }

    /** AVAMulticast: a sender app finds receivers and mirrors its screen to several at once. */
    @Test
    public void multicast() {
        Context ctx = ApplicationProvider.getApplicationContext();
        // The sender's GarvoDex starts before AVAMulticast and stops after it in finally.
        GarvoDex.start(ctx, new GarvoDexConfig.Builder().deviceName("Example Sender").build());
        AVAMulticast.setListener(new AVAMulticast.Listener() {
            @Override public void onPeersChanged(List<AVAPeer> peers) { print("receivers: " + peers); }
            @Override public void onStateChanged(String peer, int state) { print(peer + ": state " + state); }
            @Override public void onError(String peer, int code, String message) { print(peer + ": error " + code + " " + message); }
        });
        // One callback serves every login and reports the result per peer name.
        AVAMulticast.ResultCallback result = (peer, ok, code) -> print(peer + ": " + (ok ? "done" : "failed " + code));
        try {
            // Receivers whose code matches the password here can be logged into. That is why the
            // "Lab Display" login is expected to fail.
            AVAMulticast.start(ctx, new AVAMulticastConfig.Builder().password("1234").build());
            // Idling lets discovery run, so the logins below can name the receivers that were
            // found.
            idle();
            AVAMulticast.login(List.of("Meeting Room", "Lobby Screen"), result);
            AVAMulticast.login("Lab Display", result); // its code is not 1234
            idle();
            print("mirroring to " + AVAMulticast.mirroringDevices());
            // Logging out of all receivers and idling again should leave the printed list empty of
            // mirrored devices.
            AVAMulticast.logoutAll();
            idle();
            print("mirroring to " + AVAMulticast.mirroringDevices());
        } finally {
            AVAMulticast.stop();
            GarvoDex.stop();
        }
    }

    /** AVAByom: senders use the receiver's camera and speaker (its CamStreamer service). */
    @Test
    public void byom() {
        Context ctx = ApplicationProvider.getApplicationContext();
        // Robolectric binds a service declared in the manifest for real only when told.
        System.setProperty("robolectric.bindRealServices", "true");
        GarvoDex.start(ctx, new GarvoDexConfig.Builder()
                .deviceName("Example Receiver")
                .byom(new AVAByomConfig.Builder().monitorSpeakerphone(false).listener(new AVAByom.Listener() {
                    @Override public void onCameraStateChanged(int state) { print("camera state " + state); }
                    @Override public void onCameraAcquired(String occupierId, String token) { print("camera acquired by " + occupierId); }
                    @Override public void onCameraReleased(String occupierId) { print("camera released by " + occupierId); }
                }).build())
                .build());
        try {
            // Each settle runs pending work until the camera service reports that it is connected.
            while (!AVAByom.isCameraConnected()) {
                ReceiverHost.settle();
            }
            print("BYOM started: " + AVAByom.isStarted() + ", cameras " + AVAByom.getAvailableCameras()
                    + ", speaker " + AVAByom.isSpeakerConnected());
            // sender: a phone logs in, takes the camera and gives it back.
            ReceiverHost.senderJoins("tx-1", "Pixel", "192.168.1.50");
            // The same map is sent for both commands. The token from AcquireCamera's reply is put
            // in before the release.
            HashMap<String, Object> request = new HashMap<>();
            request.put("JoinerID", "tx-1");
            request.put("Token", ReceiverHost.senderCommands("AcquireCamera", request).get("Token"));
            // The occupier printed here is the camera's holder between the acquire and the
            // release.
            print("camera occupier: " + AVAByom.getOccupierId());
            ReceiverHost.senderCommands("ReleaseCamera", request);
            print("camera occupier: " + AVAByom.getOccupierId());
        } finally {
            GarvoDex.stop();
            System.clearProperty("robolectric.bindRealServices");
            print("BYOM started: " + AVAByom.isStarted());
        }
    }

    /**
     * A receiver box with HDMI-in (nss.HDMI, nss.Vendor): its board, then the receiver plays the input
     * on a view until the signal goes.
     */
    @Test
    @Config(shadows = ShadowHdmiAudioIn.class)
    public void hdmiIn() throws InterruptedException {
        Context ctx = ApplicationProvider.getApplicationContext();
        // box: the board is named in system properties, its HDMI bridge is camera 0.
        ShadowSystemProperties.override("ro.product.garvodex.brand", "AVA");
        ShadowSystemProperties.override("ro.product.garvodex.model", "A10");
        // Camera 0 gets one output size of 1920x1080 so it can act as the HDMI bridge.
        CameraCharacteristics bridge = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(bridge).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080)).build());
        shadowOf(ctx.getSystemService(CameraManager.class)).addCamera("0", bridge);
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.CAMERA);
        // The board model comes from the overridden properties. The plug state is read through the
        // A10 wrapper.
        print("board: " + SdkWrapper.getModel() + ", HDMI-in plugged: " + new SdkWrapperAvaA10(ctx).isHdmiInPlugged());

        // A fake holder returns one real Surface over a SurfaceTexture from every getSurface call.
        SurfaceHolder view = new ShadowSurfaceView.FakeSurfaceHolder() {
            final Surface surface = new Surface(new SurfaceTexture(0));
            @Override public Surface getSurface() { return surface; }
        };
        // The preview host is set before the receiver starts and is cleared in finally.
        HDMIIn.setPreviewHost(new HdmiInPreviewHost(new HdmiInSource.Listener() {
            @Override public void onHdmiInStarted(HdmiInSource source) {
                print("showing " + source);
                source.setSurfaceHolder(view);
            }
            @Override public void onHdmiInStopped(HdmiInSource source) { print("signal lost, stopped " + source); }
        }));
        // The receiver plays media on the host's wall window, which its service delegate opens.
        GarvoDex.start(ctx, new GarvoDexConfig.Builder().deviceName("Example Box")
                .serviceDelegate(new GarvoDexServiceDelegate(ctx) {
                    @Override public NSSActivity OpenActivity(Class<?> window, Bundle params) {
                        // Robolectric builds the activity in place, so the window exists as soon
                        // as OpenActivity returns.
                        return Robolectric.buildActivity(WallWindow.class).setup().get();
                    }
                }).build());
        try {
            // The wall window class must be set before LaunchInformWallActivity opens it.
            GarvoDex.service().SetInformWallWindowClass(WallWindow.class);
            GarvoDex.service().LaunchInformWallActivity();
            // A return code of 0 is printed as true.
            print("HDMI playback: " + (GarvoDex.service().PlayMedia("HDMI", 0) == 0) + ", views " + GarvoDex.views().keySet());
            // source: the cable is pulled; the receiver's HDMI status timer ends the playback.
            ShadowHdmiCall.noSignal();
            // Each round settles and sleeps 10 ms until the views empty, for at most 300 rounds.
            for (int i = 0; i < 300 && !GarvoDex.views().isEmpty(); i++) {
                ReceiverHost.settle();
                Thread.sleep(10);
            }
            print("views now: " + GarvoDex.views().keySet());
        } finally {
            GarvoDex.stop();
            HDMIIn.setPreviewHost(null);
        }
    }

    /** The host's wall window: media the receiver plays is laid out on its wall. */
    public static class WallWindow extends NSSActivity {
        @Override public Object QueryInterface(String name) {
            // Only "IInformWall" is answered, with GarvoDex.wallInformer. Any other name gets
            // null.
            return "IInformWall".equals(name) ? GarvoDex.wallInformer : null;
        }
    }

    /** Robolectric's main thread is this one: run it until the SDK's worker has done its tasks. */
    static void idle() {
        // The method waits until an empty task submitted to the executor has run, settling
        // meanwhile so that work the worker posts to the main thread can run. One more settle then
        // runs what the last task posted.
        Future<?> done = AVAMulticast.executor.submit(() -> {});
        while (!done.isDone()) {
            ReceiverHost.settle();
        }
        ReceiverHost.settle();
    }

    static void print(String line) {
        // The prefix marks these lines in the test run's output.
        System.out.println("[SdkExample] " + line);
    }
}

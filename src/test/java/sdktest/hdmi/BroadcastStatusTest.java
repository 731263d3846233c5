/*
 * Checks that RtmpHandler hands a network status, reported on a client thread, to the handlers of
 * its StreamingStatusChanged event only once the main looper runs.
 */
package sdktest.hdmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import nss.Broadcast_Record.RtmpHandler;
import nss.Broadcast_Record.SynLiveStatus;
import nss.model.NSSEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The RTMP client's network status reaches StreamingStatusChanged's handlers on the main looper. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BroadcastStatusTest {

    @Test
    public void aNetworkStatusIsRaisedOnTheMainLooper() throws Exception {
        List<Object> heard = new ArrayList<>();
        // The status arrives as a list, and the handler records its first element.
        NSSEvent.EventHandler handler = (sender, status) -> heard.add(((List<?>) status).get(0));
        RtmpHandler rtmp = RtmpHandler.GetDefaultHandler();
        rtmp.StreamingStatusChanged.AddHandler(handler);
        try {
            Thread client = new Thread(() -> rtmp.onNetworkStatusUpdate(SynLiveStatus.NETWORK_BANDWIDTH_IS_LOW));
            client.start();
            client.join();
            // The client thread has finished, yet nothing was heard: the call only queued the
            // event on the main looper.
            assertTrue(heard.isEmpty());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(SynLiveStatus.NETWORK_BANDWIDTH_IS_LOW, heard.get(0));
        } finally {
            // The default handler is shared between tests, so this handler is removed even when an
            // assertion fails.
            rtmp.StreamingStatusChanged.RemoveHandler(handler);
        }
    }
}

/*
 * Turns streaming status codes into StreamingStatusChanged events raised on the main thread, each
 * carrying a one-element list holding the Integer status. A single shared instance comes from
 * GetDefaultHandler, and when installed as a thread's uncaught-exception handler it reports a
 * crash there as STREAM_CLICK_DISCONNECT.
 */
package nss.Broadcast_Record;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

import nss.model.NSSEvent;

public class RtmpHandler implements Thread.UncaughtExceptionHandler {
    private final String TAG = "RtmpHandler";
    static RtmpHandler g_DefaultHandler = null;
    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static RtmpHandler GetDefaultHandler(){
        if (g_DefaultHandler != null){
            return g_DefaultHandler;
        }
        g_DefaultHandler = new RtmpHandler();
        return g_DefaultHandler;
    }
    public NSSEvent StreamingStatusChanged = new NSSEvent();

    public void onNetworkStatusUpdate(final int localStatus) {
        // The disconnect check only logs; every status, this one included, is still forwarded
        // below.
        if (localStatus == SynLiveStatus.STREAM_CLICK_DISCONNECT) {
            Log.d(TAG, "STREAM_CLICK_DISCONNECT!!!");

        }
        // Posting to the main looper means subscribers run on the UI thread, after this method has
        // already returned.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList list = new ArrayList();
                Integer integer = new Integer(localStatus);
                list.add(integer);
                StreamingStatusChanged.Raise(RtmpHandler.this, list);
            }
        });

    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e(TAG, "rtmp disconnected");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList list = new ArrayList();
                Integer integer = new Integer(SynLiveStatus.STREAM_CLICK_DISCONNECT);
                list.add(integer);
                StreamingStatusChanged.Raise(RtmpHandler.this, list);
            }
        });

    }

}

package app.garvodex.sink;

import android.util.Log;

import com.dorrovik.libavacast.byom.AVAByom;
import com.dorrovik.libavacast.cast.IConnectionCallback;
import com.dorrovik.libavacast.media.VSAudioFormat;

import nss.nativepeer.AudioFormatReceiver;
import nss.nativepeer.NativePeer;
import nss.nativepeer.PacketReceiver;

/**
 * Adapts the native AS sink peer for BYOM delivery through the vendor callbacks.
 */
public final class AudioSink implements NativePeer, PacketReceiver, AudioFormatReceiver {

    public final PeerManager owner;
    public final long nativePtr;

    public volatile VSAudioFormat format;
    /** Last connection this sink delivered to; 0 when unknown. */
    public volatile int lastConnection;
    public volatile boolean noConnectionWarned;

    public AudioSink(PeerManager owner, long nativePtr) {
        this.owner = owner;
        this.nativePtr = nativePtr;
    }

    @Override
    public final long getNativePtr() {
        return nativePtr;
    }

    @Override
    public final void onAudioFormat(int codecId, int sampleRate, int channels, int bytesPerSample,
                                    int frameBytes) {
        VSAudioFormat next = new VSAudioFormat(codecId, sampleRate, channels, bytesPerSample,
                frameBytes);
        // A changed format forgets the last connection, so the next packet announces ready again.
        if (!next.equals(format)) {
            // Makes the lastConnection check in onPacketReceived differ on the next packet, so ready
            // is sent again with the new format.
            lastConnection = 0;
        }
        format = next;
        Log.i(PeerManager.TAG, this + " audio format " + next);
    }

    @Override
    public final void onPacketReceived(byte[] sampleData, int streamIndex, long timeStampUs) {
        // Only stream index 1 is delivered here; empty packets are dropped before any lookup.
        if (streamIndex != 1 || sampleData.length == 0) return;
        IConnectionCallback callback = owner.session.callback;
        if (callback == null) return;

        String occupierId = AVAByom.getOccupierId();
        Integer occupierConnection = occupierId != null
                ? owner.session.occupierConnections.get(occupierId) : null;
        // 0 stands for no connection throughout this method.
        int connection = occupierConnection != null ? occupierConnection : 0;
        if (connection == 0) {
            // No connection for the occupier: keep the last one while it is still known,
            // else take the only known connection, if there is exactly one.
            connection = lastConnection;
            // The last connection is kept only while the session map still holds it as a value.
            if (connection == 0 || !owner.session.occupierConnections.containsValue(connection)) {
                Integer only = null;
                // With one entry, only ends as that entry's value; a second entry resets it to
                // null and stops. So {a:3} gives 3, while {} or {a:3, b:5} give 0.
                for (Object value : owner.session.occupierConnections.values()) {
                    if (only != null) {
                        only = null;
                        break;
                    }
                    only = (Integer) value;
                }
                connection = only != null ? only : 0;
            }
        }
        if (connection == 0) {
            if (!noConnectionWarned) {
                noConnectionWarned = true;
                Log.w(PeerManager.TAG, this + " has no connection, BYOM occupier "
                        + AVAByom.getOccupierId() + ", last connection " + lastConnection);
            }
            return;
        }
        noConnectionWarned = false;

        // Microseconds to milliseconds, truncating: 1999999 us gives 1999 ms.
        long pts = timeStampUs / 1000;
        if (lastConnection != connection) {
            // First audio for this connection: announce the channel.
            VSAudioFormat fmt = format;
            String mime = PeerManager.resolveAudioCodec(fmt, sampleData);
            if (mime == null) return; // format not usable yet; drop the packet
            // Set only after the codec resolves, so a packet dropped above retries the ready call on
            // the next packet.
            lastConnection = connection;
            Log.i(PeerManager.TAG, "OnByomAudReady(" + connection + ", " + fmt.getSampleRate()
                    + ", " + fmt.getChannelCount() + ", " + mime + "), first audio pts "
                    + pts + " ms");
            callback.OnByomAudReady(connection, fmt.getSampleRate(), fmt.getChannelCount(), mime);
        }
        callback.OnByomAudData(connection, sampleData, pts);
    }

    @Override
    public final String toString() {
        return "BYOM sink " + Long.toHexString(nativePtr);
    }
}

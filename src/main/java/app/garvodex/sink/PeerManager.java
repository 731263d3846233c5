package app.garvodex.sink;

import android.util.Log;

import com.dorrovik.libavacast.cast.IConnectionCallback;
import com.dorrovik.libavacast.media.VSAudioFormat;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nss.nativepeer.NativePeer;
import nss.nativepeer.PeerListener;
import nss.nativepeer.PeerRegistry;

/**
 * Registers the native sink-peer factories with the NSS peer registry and wires the created
 * sinks into the casting vendor callbacks.
 */
public final class PeerManager implements PeerListener {

    static final String TAG = "GarvoDexMedia";
    /**
     * Minimum gap between keyframe requests from one sink.
     */
    static final long KEYFRAME_REQUEST_THROTTLE_MS = 1000L;

    /**
     * Passed where no sample data is at hand, as in sendAudioCastReady.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];

    public final ConnectionManager session;

    /** Created sink peers, keyed by their native pointer. */
    public final ConcurrentHashMap<Long, NativePeer> peers = new ConcurrentHashMap<>();

    // Connections that already got their ready callback or their first audio pts log.
    public final Set<Integer> videoCastReady = ConcurrentHashMap.newKeySet();
    public final Set<Integer> audioCastReady = ConcurrentHashMap.newKeySet();
    public final Set<Integer> audioPtsReported = ConcurrentHashMap.newKeySet();

    /**
     * Read and written only inside the synchronized start().
     */
    public boolean started;

    public PeerManager(ConnectionManager session) {
        this.session = session;
    }

    /** Idempotent: registers the factories and the peer listener once. */
    public final synchronized void start() {
        if (started) return;
        started = true;
        PeerRegistry.registerFactory("PM_VS_RECORDER_ANDROID_CUSTOMAVSINK",
                nativePtr -> new VideoSink(this, nativePtr));
        PeerRegistry.registerFactory("PM_AS_RECORDER_ANDROID_CUSTOMBYOMSINK",
                nativePtr -> new AudioSink(this, nativePtr));
        PeerRegistry.addListener(this);
    }

    @Override
    public final void onPeerCreated(String module, NativePeer peer) {
        // Peers of other types are not tracked.
        if (!(peer instanceof VideoSink) && !(peer instanceof AudioSink)) return;
        peers.put(peer.getNativePtr(), peer);
        Log.i(PeerManager.TAG, peer + " created");
    }

    @Override
    public final void onPeerRemoved(String module, NativePeer peer) {
        // Two-argument remove only drops the entry if the pointer still maps to this peer, so a
        // stale removal leaves a newer peer at the same pointer in place.
        if (peers.remove(peer.getNativePtr(), peer)) {
            Log.i(PeerManager.TAG, peer + " removed");
        }
    }

    // ---- per-peer callbacks ----

    /** Announces the audio channel of a cast sink once its format and connection are known. */
    public final void sendAudioCastReady(VideoSink peer) {
        IConnectionCallback callback = session.callback;
        Integer viewConnection = peer.viewId >= 0
                ? session.viewConnections.get(peer.viewId) : null;
        int connection = viewConnection != null ? viewConnection : 0;
        if (callback == null || connection == 0) return;

        VSAudioFormat fmt = peer.audioFormat;
        // Resolved without sample data, since none is available here.
        String mime = resolveAudioCodec(fmt, EMPTY_BYTES);
        if (mime == null) return;
        if (audioCastReady.add(connection)) {
            Log.i(TAG, "OnAudCastReady(" + connection + ", " + fmt.getSampleRate()
                    + ", " + fmt.getChannelCount() + ", " + mime + ")");
            callback.OnAudCastReady(connection, fmt.getSampleRate(), fmt.getChannelCount(), mime);
        }
    }

    /**
     * Maps the audio format, resolved against the given sample data, to the vendor codec
     * string; null while the format is incomplete or the codec is not supported.
     */
    public static String resolveAudioCodec(VSAudioFormat fmt, byte[] sampleData) {
        // Stays null until every format field is known.
        if (fmt == null || !fmt.isComplete()) return null;
        String mime = fmt.resolveMime(sampleData);
        if ("audio/mp4a-latm".equals(mime)) return "aac";
        if ("audio/opus".equals(mime)) return "opus";
        if ("audio/raw".equals(mime)) return "pcm";
        if ("audio/mpeg".equals(mime)) return "mp3";
        return null;
    }

}

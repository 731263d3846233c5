package nss.nativepeer;

/**
 * Both callbacks run on the thread that creates or removes the peer.
 */
public interface PeerListener {
    /** Invoked synchronously when a peer of the given registered type is created. */
    void onPeerCreated(String peerClass, NativePeer peer);
    /** Invoked synchronously when a peer with the given class name is removed. */
    void onPeerRemoved(String peerClass, NativePeer peer);
}

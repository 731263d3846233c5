package nss.nativepeer;

/** Creates a peer wrapping the given native pointer. */
@FunctionalInterface
public interface PeerFactory<T extends NativePeer> {
    /**
     * Called from PeerRegistry.createPeer; the registry keeps the result only weakly.
     */
    T create(long nativePtr);
}

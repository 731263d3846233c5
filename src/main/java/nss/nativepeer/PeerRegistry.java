/*
 * Keeps a process-wide registry that maps native pointers to Java peer objects. A factory
 * registered under a type string builds each peer. The peer is held only weakly, keyed by its
 * pointer, and every listener is called synchronously on each creation and on each removal of a
 * peer that is still reachable. A factory must be registered for a type before createPeer is
 * called with it, or creation throws. An optional view id is stored per pointer next to the peer
 * and is dropped on removal.
 */
package nss.nativepeer;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PeerRegistry {
	private static final Map<String, PeerFactory<?>> factories = new ConcurrentHashMap<>();
	private static final List<PeerListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Weak references mean the registry alone does not keep a peer alive, so findPeer can return
	 * null for a pointer that was never removed.
	 */
	private static final Map<Long, WeakReference<NativePeer>> peers = new ConcurrentHashMap<>();
	/**
	 * Filled before the factory runs, so listeners called from createPeer can already read the id
	 * through viewIdOf.
	 */
	private static final Map<Long, Integer> viewIds = new ConcurrentHashMap<>();

	private PeerRegistry() {
	}

	public static void addListener(PeerListener l) {
		listeners.add(l);
	}

	public static NativePeer createPeer(String type, long nativePtr, int viewId) {
		// A negative id clears any entry left by an earlier peer at the same pointer, so viewIdOf
		// then reports -1.
		if (viewId >= 0) {
			viewIds.put(nativePtr, viewId);
		} else {
			viewIds.remove(nativePtr);
		}

		return createPeer(type, nativePtr);
	}

	/** May return null if nothing is found. The object may also be in a collectable state. */
	public static NativePeer findPeer(long nativePtr) {
		final var peerRef = peers.get(nativePtr);
		return peerRef == null ? null : peerRef.get();
	}

	public static <T extends NativePeer> void registerFactory(String type, PeerFactory<T> factory) {
		factories.put(type, factory);
	}

	public static void remListener(PeerListener l) {
		listeners.remove(l);
	}

	public static void removePeer(long nativePtr) {
		final var peerRef = peers.remove(nativePtr);
		final var peer = peerRef == null ? null : peerRef.get();

		// A pointer that was never registered, or whose peer was already collected, produces no
		// listener calls; only its view id is dropped.
		if (peer == null) {
			viewIds.remove(nativePtr);
			return;
		}

		for (final var l : listeners) {
			// Listeners get the peer's simple class name here, but the registered type string in
			// onPeerCreated, so the two match only when types are registered under simple class
			// names.
			l.onPeerRemoved(peer.getClass().getSimpleName(), peer);
		}

		// Removed after the listeners run, so onPeerRemoved can still look the view id up.
		viewIds.remove(nativePtr);
	}

	public static void unregisterFactory(String type) {
		factories.remove(type);
	}

	/** Returns the view id recorded for the given native pointer at create time,
	 * or -1 if the peer was created without a view id or has already been removed. */
	public static int viewIdOf(long nativePtr) {
		final var v = viewIds.get(nativePtr);
		return v == null ? -1 : v;
	}

	public static NativePeer createPeer(String type, long nativePtr) {
		final PeerFactory<?> factory = factories.get(type);

		if (factory == null) {
			throw new IllegalStateException("No factory registered for " + type);
		}

		final NativePeer peer = factory.create(nativePtr);

		// A second create for the same pointer replaces the earlier reference without a removal
		// callback.
		peers.put(nativePtr, new WeakReference<>(peer));

		for (final var l : listeners) {
			l.onPeerCreated(type, peer);
		}

		return peer;
	}
}

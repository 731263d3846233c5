/*
 * Hands a peer-list snapshot to Listener.onPeersChanged; DiscoveryObserver posts it to the main
 * handler after a peer is added or removed.
 */
package com.dorrovik.libavacast.multicast;

import java.util.List;

public final class PeersChangedTask implements Runnable {
    public final AVAMulticast.Listener listener;
    public final List peers;

    public PeersChangedTask(AVAMulticast.Listener listener, List peers) {
        this.listener = listener;
        this.peers = peers;
    }

    @Override
    public final void run() {
        listener.onPeersChanged(this.peers);
    }
};

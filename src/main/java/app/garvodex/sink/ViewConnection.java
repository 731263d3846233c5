package app.garvodex.sink;

import nss.model.NSSEvent;
import nss.model.NSSHostJoiner;

/**
 * Bookkeeping for one host joiner: its view id, joiner, event handler and state.
 */
public final class ViewConnection {

    public final int viewId;
    public final NSSHostJoiner joiner;
    public final NSSEvent.EventHandler handler;
    public boolean active;
    public boolean joined;
    /**
     * Starts at -1, while the sinks use 0 for an unknown connection.
     */
    public int pendingConnection = -1;

    public ViewConnection(int viewId, NSSHostJoiner joiner, NSSEvent.EventHandler handler) {
        this.viewId = viewId;
        this.joiner = joiner;
        this.handler = handler;
    }
}

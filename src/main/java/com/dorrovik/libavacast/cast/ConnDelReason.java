/*
 * String constants naming why a connection ended, passed as the reason argument of OnConnDel.
 */
package com.dorrovik.libavacast.cast;

/** Why a connection ended. */
public final class ConnDelReason
{
    public static final String DISCONNECTED      = "Disconnected";
    public static final String HEARTBEAT_TIMEOUT = "HeartbeatTimeout";
    public static final String RECONNECTED       = "Reconnected";
}

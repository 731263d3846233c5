package com.dorrovik.libavacast.cast;

/**
 * Connection lifecycle events. The audio and video callbacks have no-op
 * defaults; the connection callbacks must be implemented.
 */
public interface IConnectionCallback
{
    /** A connection was added. */
    void OnConnAdd(int connId, ConnInfo info);

    /** A connection ended; the reason is one of the ConnDelReason values. */
    void OnConnDel(int connId, String reason);

    /** Casting started on this connection. */
    void OnConnCastStart(int connId);

    /** Casting stopped on this connection. */
    void OnConnCastStop(int connId);

    /** Video stream parameters for a casting connection. */
    default void OnVidCastReady(int connId, int[] mediaMap, String streamId) {}

    /** Video packet of a ready stream. */
    default void OnVidCastData(int connId, byte[] data, long timestampUs) {}

    /** Audio counterpart of "OnVidCastReady". */
    default void OnAudCastReady(int connId, int sampleRate, int channelCount, String streamId) {}

    /** Audio packet of a ready stream. */
    default void OnAudCastData(int connId, byte[] data, long timestampUs) {}

    /** BYOM audio stream parameters. */
    default void OnByomAudReady(int connId, int sampleRate, int channelCount, String extra) {}

    /** BYOM audio packet of a ready stream. */
    default void OnByomAudData(int connId, byte[] data, long timestampUs) {}
}

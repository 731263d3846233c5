package nss.nativepeer;

/** Receives encoded media packets for a single stream. */
public interface PacketReceiver {
    /**
     * rtpPayloadLen is passed separately from data, so it may differ from data.length.
     */
    void onPacketReceived(byte[] data, int rtpPayloadLen, long sequenceNumber);
}

package nss.model;

import nss.translator.PMPlayer.BelongingsRecord;

/**
 * Told by PMSystem of a belongings scan: its status changes, and each receiver found or lost.
 */
public interface BelongingsScanObserver {
    void OnScanEvent(int status);
    void addDiscoverBelongingRecord(BelongingsRecord record);
    void delDiscoverBelongingRecord(BelongingsRecord record);
}

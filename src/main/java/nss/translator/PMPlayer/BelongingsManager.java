/*
 * Thin Java front for a native belongings manager whose handle is given at construction; every
 * public method forwards that stored handle, with any domain or record handle, to its native
 * counterpart.
 */
package nss.translator.PMPlayer;

public class BelongingsManager {

    private long m_ManagerHandleAN;

    public native boolean ProbeBelongingAN(long handleAN, long RecordAN);
    public native boolean StartProbeDomainAN(long handledAN, long domainHandle);
    public native void StartScanBelongingsAN(long handledAN);
    public native void StopProbeDomainAN(long handledAN, long domainHandle);
    public native void StopScanBelongingsAN(long handledAN);

    public BelongingsManager(long belongingManagerAN){

        m_ManagerHandleAN = belongingManagerAN;
    }

    /**
     * Passes the record's native handle, which is 0 once that record has been closed.
     */
    public boolean ProbeBelonging(BelongingsRecord recordp){

        return ProbeBelongingAN(m_ManagerHandleAN, recordp.GetBelongingsRecordAN());
    }

    public boolean StartProbeDomain(long domainHandle){

        return StartProbeDomainAN(m_ManagerHandleAN, domainHandle);
    }

    public void StartScanBelongings(){

        StartScanBelongingsAN(m_ManagerHandleAN);
    }

    public void StopProbeDomain(long domainHandle){

        StopProbeDomainAN(m_ManagerHandleAN, domainHandle);
    }

    public void StopScanBelongings(){

        StopScanBelongingsAN(m_ManagerHandleAN);
    }
}

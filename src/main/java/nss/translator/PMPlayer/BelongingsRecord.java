/*
 * Wraps one native belongings record: the constructor creates it, and each public getter and
 * setter forwards the stored handle to a native accessor of the same name, so no field values are
 * held on the Java side. The handle is released by close, which frees it at most once thanks to
 * the closed flag, or by finalize when the object is collected; both zero the handle under the
 * object's lock. Copy works between two records through their handles, and the version checks
 * compare the stored version with a packed major and minor number.
 */
package nss.translator.PMPlayer;

import java.io.IOException;
import java.util.HashMap;

public class BelongingsRecord implements AutoCloseable{

    //SA == Supported Attribute
    //DC == Discover Channel
    //BS == Belongings State

    public static final int	SA_NONE	= 0;
    /**
     * SA values are separate bits (1, 2, 4), so they can be combined with OR; e.g. 1 | 4 = 5 means
     * SA_EmptyPassword plus SA_HDMITxSetting, and SA_NONE (0) means no bits.
     */
    public static final int SA_EmptyPassword = 1;
    public static final int	SA_SupportMultiCast = 2;
    public static final int	SA_HDMITxSetting = 4;


    /**
     * DC values are consecutive 0 to 2, so each names a single choice rather than a combinable
     * bit.
     */
    public static final int DC_MANUAL	= (0);
    public static final int DC_Lan	= (1);
    public static final int DC_Jingle	= (2);


    /**
     * BS values are likewise consecutive 0 to 2 and are mutually exclusive.
     */
    public static final int BS_NotExist	= (0);
    public static final int BS_Discovered	= (1);
    public static final int BS_Self	= (2);

    /**
     * Native record handle; 0 after close or finalize, and every accessor passes it on unchanged,
     * including 0.
     */
    private long m_RecordAN = 0;
    /**
     * Makes close free the native record at most once.
     */
    private boolean closed = false;

    /**
     * Native side: create, free and copy records, then one getter per property, each taking the
     * record handle.
     */
    private native long CreateBelongingsRecordAN();
    private native void FreeBelongingsRecordAN(long handleAN);
    private native void CopyAN(long myAN, long toAN);
    private native int m_Version(long recordAN);
    private native int m_Port(long recordAN);
    private native String m_Address(long recordAN);
    private native String m_MAC(long recordAN);
    private native int m_CommWay(long recordAN);
    private native int m_Attr(long recordAN);
    private native String m_UID(long recordAN);
    private native String m_Name(long recordAN);
    private native String m_Password(long recordAN);
    private native String m_OwnerID(long recordAN);
    private native String m_Options(long recordAN);
    private native int m_SupportedFeatures(long recordAN);
    private native int m_FeatureOptions(long recordAN);
    private native int m_WantedFeature(long recordAN);
    private native int m_DefaultFeature(long recordAN);
    private native int m_DeviceType(long recordAN);
    private native String jid(long recordAN);
    private native String serverType(long recordAN);
    private native int m_DiscoveringState(long recordAN);
    private native boolean m_bValid(long recordAN);
    private native HashMap<String, Object> m_PlayArgs(long recordAN);
    private native int m_VideoWidth(long recordAN);
    private native int m_VideoHeight(long recordAN);
    private native boolean xmppSupport(long recordAN);
    private native int xfOptions(long recordAN);
    private native int wanIP(long recordAN);
    private native int wanAuthPort(long recordAN);
    private native int wanVideoPort(long recordAN);
    private native int wanAudioPort(long recordAN);
    private native long DomainHandle(long recordAN);
    private native boolean Validate(long recordAN);

    /**
     * Native setters, one per getter above, each taking the record handle and the new value.
     */
    private native void setM_Version(long recordAN, int val);
    private native void setM_Port(long recordAN, int val);
    private native void setM_Address(long recordAN, String val);
    private native void setM_MAC(long recordAN, String val);
    private native void setM_CommWay(long recordAN, int val);
    private native void setM_Attr(long recordAN, int val);
    private native void setM_UID(long recordAN, String val);
    private native void setM_Name(long recordAN, String val);
    private native void setM_Password(long recordAN, String val);
    private native void setM_OwnerID(long recordAN, String val);
    private native void setM_Options(long recordAN, String val);
    private native void setM_SupportedFeatures(long recordAN, int val);
    private native void setM_FeatureOptions(long recordAN, int val);
    private native void setM_WantedFeature(long recordAN, int val);
    private native void setM_DefaultFeature(long recordAN, int val);
    private native void setM_DeviceType(long recordAN, int val);
    private native void setJid(long recordAN, String val);
    private native void setServerType(long recordAN, String val);
    private native void setM_DiscoveringState(long recordAN, int val);
    private native void setM_bValid(long recordAN, boolean val);
    private native void setM_PlayArgs(long recordAN, HashMap<String, Object> val);
    private native void setM_VideoWidth(long recordAN, int val);
    private native void setM_VideoHeight(long recordAN, int val);
    private native void setXmppSupport(long recordAN, boolean val);
    private native void setXfOptions(long recordAN, int val);
    private native void setWanIP(long recordAN, int val);
    private native void setWanAuthPort(long recordAN, int val);
    private native void setWanVideoPort(long recordAN, int val);
    private native void setWanAudioPort(long recordAN, int val);
    private native void setDomainHandle(long recordAN, long val);

    /**
     * Allocates the native record immediately, so each new instance owns one handle until close or
     * finalize.
     */
    public BelongingsRecord(){

        m_RecordAN = CreateBelongingsRecordAN();
    }

    /**
     * Frees the native record and zeroes the handle under the same lock that close uses, then runs
     * Object.finalize.
     */
    @Override
    public void finalize() throws Throwable{

        synchronized (this) {

            FreeBelongingsRecordAN(m_RecordAN);
            m_RecordAN = 0;
        }
        super.finalize();
    }

    public long GetBelongingsRecordAN(){

        return m_RecordAN;
    }

    /**
     * Passes this record's handle first and from's handle second to CopyAN; from must not be null,
     * because its handle is read before the call.
     */
    public void Copy(BelongingsRecord from){

        long fromhandleAN = from.GetBelongingsRecordAN();
        CopyAN(m_RecordAN, fromhandleAN);
    }

    //接口定义

    public int m_Version(){
        return	m_Version(m_RecordAN);
    }

    public void setM_Version(int val){
        setM_Version(m_RecordAN, val);
    }

    public int m_Port(){
        return	m_Port(m_RecordAN);
    }

    public void setM_Port(int val){
        setM_Port(m_RecordAN, val);
    }

    public String m_Address(){
        return	m_Address(m_RecordAN);
    }

    public void setM_Address(String val){
        setM_Address(m_RecordAN, val);
    }

    public String m_MAC(){
        return	m_MAC(m_RecordAN);
    }

    public void setM_MAC(String val){
        setM_MAC(m_RecordAN, val);
    }

    public int m_CommWay(){
        return	m_CommWay(m_RecordAN);
    }

    public void setM_CommWay(int val){
        setM_CommWay(m_RecordAN, val);
    }

    public int m_Attr(){
        return	m_Attr(m_RecordAN);
    }

    public void setM_Attr(int val){
        setM_Attr(m_RecordAN, val);
    }

    public String m_UID(){
        return	m_UID(m_RecordAN);
    }

    public void setM_UID(String val){
        setM_UID(m_RecordAN, val);
    }

    public String m_Name(){
        return	m_Name(m_RecordAN);
    }

    public void setM_Name(String val){
        setM_Name(m_RecordAN, val);
    }

    public String m_Password(){
        return	m_Password(m_RecordAN);
    }

    public void setM_Password(String val){
        setM_Password(m_RecordAN, val);
    }

    public String m_OwnerID(){
        return	m_OwnerID(m_RecordAN);
    }

    public void setM_OwnerID(String val){
        setM_OwnerID(m_RecordAN, val);
    }

    public String m_Options(){
        return	m_Options(m_RecordAN);
    }

    public void setM_Options(String val){
        setM_Options(m_RecordAN, val);
    }

    public int m_SupportedFeatures(){
        return	m_SupportedFeatures(m_RecordAN);
    }

    public void setM_SupportedFeatures(int val){
        setM_SupportedFeatures(m_RecordAN, val);
    }

    public int m_FeatureOptions(){
        return	m_FeatureOptions(m_RecordAN);
    }

    public void setM_FeatureOptions(int val){
        setM_FeatureOptions(m_RecordAN, val);
    }

    public int m_WantedFeature(){
        return	m_WantedFeature(m_RecordAN);
    }

    public void setM_WantedFeature(int val){
        setM_WantedFeature(m_RecordAN, val);
    }

    public int m_DefaultFeature(){
        return	m_DefaultFeature(m_RecordAN);
    }

    public void setM_DefaultFeature(int val){
        setM_DefaultFeature(m_RecordAN, val);
    }

    public int m_DeviceType(){
        return	m_DeviceType(m_RecordAN);
    }

    public void setM_DeviceType(int val){
        setM_DeviceType(m_RecordAN, val);
    }

    public String jid(){
        return	jid(m_RecordAN);
    }

    public void setJid(String val){
        setJid(m_RecordAN, val);
    }

    public String serverType(){
        return	serverType(m_RecordAN);
    }

    public void setServerType(String val){
        setServerType(m_RecordAN, val);
    }

    public int m_DiscoveringState(){
        return	m_DiscoveringState(m_RecordAN);
    }

    public void setM_DiscoveringState(int val){
        setM_DiscoveringState(m_RecordAN, val);
    }

    public boolean m_bValid(){
        return	m_bValid(m_RecordAN);
    }

    public void setM_bValid(boolean val){
        setM_bValid(m_RecordAN, val);
    }

    public HashMap<String, Object> m_PlayArgs(){
        return	m_PlayArgs(m_RecordAN);
    }

    public void setM_PlayArgs(HashMap<String, Object> val){
        setM_PlayArgs(m_RecordAN, val);
    }

    /**
     * The public names drop the m_ prefix but forward to the m_VideoWidth native accessor;
     * VideoHeight below does the same with m_VideoHeight.
     */
    public int VideoWidth(){
        return	m_VideoWidth(m_RecordAN);
    }

    public void setVideoWidth(int val){
        setM_VideoWidth(m_RecordAN, val);
    }

    public int VideoHeight(){
        return	m_VideoHeight(m_RecordAN);
    }

    public void setVideoHeight(int val){
        setM_VideoHeight(m_RecordAN, val);
    }

    public boolean xmppSupport(){
        return	xmppSupport(m_RecordAN);
    }

    public void setXmppSupport(boolean val){
        setXmppSupport(m_RecordAN, val);
    }

    public int xfOptions(){
        return	xfOptions(m_RecordAN);
    }

    public void setXfOptions(int val){
        setXfOptions(m_RecordAN, val);
    }

    public int wanIP(){
        return	wanIP(m_RecordAN);
    }

    public void setWanIP(int val){
        setWanIP(m_RecordAN, val);
    }

    public int wanAuthPort(){
        return	wanAuthPort(m_RecordAN);
    }

    public void setWanAuthPort(int val){
        setWanAuthPort(m_RecordAN, val);
    }

    public int wanVideoPort(){
        return	wanVideoPort(m_RecordAN);
    }

    public void setWanVideoPort(int val){
        setWanVideoPort(m_RecordAN, val);
    }

    public int wanAudioPort(){
        return	wanAudioPort(m_RecordAN);
    }

    public void setWanAudioPort(int val){
        setWanAudioPort(m_RecordAN, val);
    }

    public long DomainHandle(){
        return	DomainHandle(m_RecordAN);
    }

    public void setDomainHandle(long val){
        setDomainHandle(m_RecordAN, val);
    }

    /**
     * Packs major into the upper 16 bits and minor into the lower 16, e.g. 2 and 5 give 0x00020005
     * (131077); a stored version of 0x00020006 is greater, so this returns true. Only the low 16
     * bits of each part are kept, so a major of 0x10002 packs the same as 2.
     */
    public boolean IsVersionGreaterThan(int version_major, int version_minor){

        int version_wanted = ((version_major & 0xFFFF) << 16) | (version_minor & 0xFFFF);

        int version = m_Version();

        return (version > version_wanted);
    }

    /**
     * Same packing as IsVersionGreaterThan; e.g. 2 and 5 against a stored 0x00020005 returns true
     * here but false there.
     */
    public boolean IsVersionGreaterThan_EqualTo(int version_major, int version_minor){

        int version_wanted = ((version_major & 0xFFFF) << 16) | (version_minor & 0xFFFF);

        int version = m_Version();

        return (version >= version_wanted);
    }

    /**
     * Same packing; e.g. a stored 0x00010009 is less than 2 and 0 (0x00020000), so this returns
     * true however large the minor part is.
     */
    public boolean IsVersionLessThan(int version_major, int version_minor){

        int version_wanted = ((version_major & 0xFFFF) << 16) | (version_minor & 0xFFFF);

        int version = m_Version();

        return (version < version_wanted);
    }

    /**
     * Asks the native side to check the record; this is separate from the m_bValid getter and
     * setter pair.
     */
    public boolean Validate() {

        return Validate(m_RecordAN);
    }

    /**
     * Idempotent: the closed flag makes a second call do nothing, and the lock keeps two
     * concurrent calls from both freeing the handle.
     */
    @Override
    public void close() throws IOException {

        synchronized (this) {

            if(!closed) {

                closed = true;
                FreeBelongingsRecordAN(m_RecordAN);
                m_RecordAN = 0;
            }
        }
    }
}

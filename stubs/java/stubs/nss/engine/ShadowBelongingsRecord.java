// Stands in for the native casting engine (libpmplayer): the receiver records it keeps in native memory.
package stubs.nss.engine;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import nss.translator.PMPlayer.BelongingsRecord;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A field store per record handle (the handle CreateBelongingsRecordAN gives out). Unset fields read
 * 0 / false / "" like a fresh native struct; handle 0 (a closed record) reads defaults and ignores
 * writes. The key of each field is its getter's name, as in the engine's scan reports.
 */
@Implements(value = BelongingsRecord.class, isInAndroidSdk = false)
public class ShadowBelongingsRecord {
    private static final Map<Long, Map<String, Object>> records = new ConcurrentHashMap<>();

    @Implementation
    protected long CreateBelongingsRecordAN() {
        long handle = EngineStandIn.newHandle();
        records.put(handle, new HashMap<>());
        return handle;
    }

    @Implementation
    protected void FreeBelongingsRecordAN(long handleAN) {
        records.remove(handleAN);
    }

    /** Copy(from) passes (this record, from): the first becomes a copy of the second. */
    @Implementation
    protected void CopyAN(long myAN, long toAN) {
        Map<String, Object> target = records.get(myAN);
        Map<String, Object> source = records.get(toAN);
        if (target == null || source == null || target == source) {
            return;
        }
        Map<String, Object> copy;
        synchronized (source) {
            copy = new HashMap<>(source);
        }
        synchronized (target) {
            target.clear();
            target.putAll(copy);
        }
    }

    /** A record the engine can use: it exists, is marked valid, and has an address. */
    @Implementation
    protected boolean Validate(long recordAN) {
        return records.containsKey(recordAN) && boolOf(recordAN, "m_bValid") && !stringOf(recordAN, "m_Address").isEmpty();
    }

    @Implementation
    protected int m_Version(long recordAN) {
        return intOf(recordAN, "m_Version");
    }

    @Implementation
    protected int m_Port(long recordAN) {
        return intOf(recordAN, "m_Port");
    }

    @Implementation
    protected String m_Address(long recordAN) {
        return stringOf(recordAN, "m_Address");
    }

    @Implementation
    protected String m_MAC(long recordAN) {
        return stringOf(recordAN, "m_MAC");
    }

    @Implementation
    protected int m_CommWay(long recordAN) {
        return intOf(recordAN, "m_CommWay");
    }

    @Implementation
    protected int m_Attr(long recordAN) {
        return intOf(recordAN, "m_Attr");
    }

    @Implementation
    protected String m_UID(long recordAN) {
        return stringOf(recordAN, "m_UID");
    }

    @Implementation
    protected String m_Name(long recordAN) {
        return stringOf(recordAN, "m_Name");
    }

    @Implementation
    protected String m_Password(long recordAN) {
        return stringOf(recordAN, "m_Password");
    }

    @Implementation
    protected String m_OwnerID(long recordAN) {
        return stringOf(recordAN, "m_OwnerID");
    }

    @Implementation
    protected String m_Options(long recordAN) {
        return stringOf(recordAN, "m_Options");
    }

    @Implementation
    protected int m_SupportedFeatures(long recordAN) {
        return intOf(recordAN, "m_SupportedFeatures");
    }

    @Implementation
    protected int m_FeatureOptions(long recordAN) {
        return intOf(recordAN, "m_FeatureOptions");
    }

    @Implementation
    protected int m_WantedFeature(long recordAN) {
        return intOf(recordAN, "m_WantedFeature");
    }

    @Implementation
    protected int m_DefaultFeature(long recordAN) {
        return intOf(recordAN, "m_DefaultFeature");
    }

    @Implementation
    protected int m_DeviceType(long recordAN) {
        return intOf(recordAN, "m_DeviceType");
    }

    @Implementation
    protected String jid(long recordAN) {
        return stringOf(recordAN, "jid");
    }

    @Implementation
    protected String serverType(long recordAN) {
        return stringOf(recordAN, "serverType");
    }

    @Implementation
    protected int m_DiscoveringState(long recordAN) {
        return intOf(recordAN, "m_DiscoveringState");
    }

    @Implementation
    protected boolean m_bValid(long recordAN) {
        return boolOf(recordAN, "m_bValid");
    }

    @Implementation
    protected HashMap<String, Object> m_PlayArgs(long recordAN) {
        return mapOf(recordAN, "m_PlayArgs");
    }

    @Implementation
    protected int m_VideoWidth(long recordAN) {
        return intOf(recordAN, "m_VideoWidth");
    }

    @Implementation
    protected int m_VideoHeight(long recordAN) {
        return intOf(recordAN, "m_VideoHeight");
    }

    @Implementation
    protected boolean xmppSupport(long recordAN) {
        return boolOf(recordAN, "xmppSupport");
    }

    @Implementation
    protected int xfOptions(long recordAN) {
        return intOf(recordAN, "xfOptions");
    }

    @Implementation
    protected int wanIP(long recordAN) {
        return intOf(recordAN, "wanIP");
    }

    @Implementation
    protected int wanAuthPort(long recordAN) {
        return intOf(recordAN, "wanAuthPort");
    }

    @Implementation
    protected int wanVideoPort(long recordAN) {
        return intOf(recordAN, "wanVideoPort");
    }

    @Implementation
    protected int wanAudioPort(long recordAN) {
        return intOf(recordAN, "wanAudioPort");
    }

    @Implementation
    protected long DomainHandle(long recordAN) {
        return longOf(recordAN, "DomainHandle");
    }

    @Implementation
    protected void setM_Version(long recordAN, int val) {
        put(recordAN, "m_Version", val);
    }

    @Implementation
    protected void setM_Port(long recordAN, int val) {
        put(recordAN, "m_Port", val);
    }

    @Implementation
    protected void setM_Address(long recordAN, String val) {
        put(recordAN, "m_Address", val == null ? "" : val);
    }

    @Implementation
    protected void setM_MAC(long recordAN, String val) {
        put(recordAN, "m_MAC", val == null ? "" : val);
    }

    @Implementation
    protected void setM_CommWay(long recordAN, int val) {
        put(recordAN, "m_CommWay", val);
    }

    @Implementation
    protected void setM_Attr(long recordAN, int val) {
        put(recordAN, "m_Attr", val);
    }

    @Implementation
    protected void setM_UID(long recordAN, String val) {
        put(recordAN, "m_UID", val == null ? "" : val);
    }

    @Implementation
    protected void setM_Name(long recordAN, String val) {
        put(recordAN, "m_Name", val == null ? "" : val);
    }

    @Implementation
    protected void setM_Password(long recordAN, String val) {
        put(recordAN, "m_Password", val == null ? "" : val);
    }

    @Implementation
    protected void setM_OwnerID(long recordAN, String val) {
        put(recordAN, "m_OwnerID", val == null ? "" : val);
    }

    @Implementation
    protected void setM_Options(long recordAN, String val) {
        put(recordAN, "m_Options", val == null ? "" : val);
    }

    @Implementation
    protected void setM_SupportedFeatures(long recordAN, int val) {
        put(recordAN, "m_SupportedFeatures", val);
    }

    @Implementation
    protected void setM_FeatureOptions(long recordAN, int val) {
        put(recordAN, "m_FeatureOptions", val);
    }

    @Implementation
    protected void setM_WantedFeature(long recordAN, int val) {
        put(recordAN, "m_WantedFeature", val);
    }

    @Implementation
    protected void setM_DefaultFeature(long recordAN, int val) {
        put(recordAN, "m_DefaultFeature", val);
    }

    @Implementation
    protected void setM_DeviceType(long recordAN, int val) {
        put(recordAN, "m_DeviceType", val);
    }

    @Implementation
    protected void setJid(long recordAN, String val) {
        put(recordAN, "jid", val == null ? "" : val);
    }

    @Implementation
    protected void setServerType(long recordAN, String val) {
        put(recordAN, "serverType", val == null ? "" : val);
    }

    @Implementation
    protected void setM_DiscoveringState(long recordAN, int val) {
        put(recordAN, "m_DiscoveringState", val);
    }

    @Implementation
    protected void setM_bValid(long recordAN, boolean val) {
        put(recordAN, "m_bValid", val);
    }

    @Implementation
    protected void setM_PlayArgs(long recordAN, HashMap<String, Object> val) {
        put(recordAN, "m_PlayArgs", val == null ? null : new HashMap<>(val));
    }

    @Implementation
    protected void setM_VideoWidth(long recordAN, int val) {
        put(recordAN, "m_VideoWidth", val);
    }

    @Implementation
    protected void setM_VideoHeight(long recordAN, int val) {
        put(recordAN, "m_VideoHeight", val);
    }

    @Implementation
    protected void setXmppSupport(long recordAN, boolean val) {
        put(recordAN, "xmppSupport", val);
    }

    @Implementation
    protected void setXfOptions(long recordAN, int val) {
        put(recordAN, "xfOptions", val);
    }

    @Implementation
    protected void setWanIP(long recordAN, int val) {
        put(recordAN, "wanIP", val);
    }

    @Implementation
    protected void setWanAuthPort(long recordAN, int val) {
        put(recordAN, "wanAuthPort", val);
    }

    @Implementation
    protected void setWanVideoPort(long recordAN, int val) {
        put(recordAN, "wanVideoPort", val);
    }

    @Implementation
    protected void setWanAudioPort(long recordAN, int val) {
        put(recordAN, "wanAudioPort", val);
    }

    @Implementation
    protected void setDomainHandle(long recordAN, long val) {
        put(recordAN, "DomainHandle", val);
    }

    // --- field access for the other shadows and for tests ---------------------------------------

    /** The value of a field, or null when the record does not exist or the field was never set. */
    public static Object get(long recordAN, String key) {
        Map<String, Object> fields = records.get(recordAN);
        if (fields == null) {
            return null;
        }
        synchronized (fields) {
            return fields.get(key);
        }
    }

    static void put(long recordAN, String key, Object value) {
        Map<String, Object> fields = records.get(recordAN);
        if (fields == null) {
            return;
        }
        synchronized (fields) {
            fields.put(key, value);
        }
    }

    static int intOf(long recordAN, String key) {
        Object v = get(recordAN, key);
        return v == null ? 0 : (Integer) v;
    }

    static long longOf(long recordAN, String key) {
        Object v = get(recordAN, key);
        return v == null ? 0L : (Long) v;
    }

    static boolean boolOf(long recordAN, String key) {
        Object v = get(recordAN, key);
        return v != null && (Boolean) v;
    }

    static String stringOf(long recordAN, String key) {
        Object v = get(recordAN, key);
        return v == null ? "" : (String) v;
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, Object> mapOf(long recordAN, String key) {
        Object v = get(recordAN, key);
        return v == null ? new HashMap<>() : new HashMap<>((Map<String, Object>) v);
    }

    static void reset() {
        records.clear();
    }
}

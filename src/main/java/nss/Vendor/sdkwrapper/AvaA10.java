/*
 * Supplies a device serial string built from a network interface's hardware address, plus an
 * HDMI-input plug check. getMachineSN calls getMac first for interfaces whose names match "eth.*",
 * then for "wlan.*" when that gives nothing. isHdmiInPlugged reads the array returned by the
 * native HdmiCall.getFormat. GetDefaultWrapper creates one instance on first use and returns it on
 * every later call.
 */
package nss.Vendor.sdkwrapper;

import android.content.Context;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import nss.Vendor.sdkwrapper.utils.HdmiCall;

public class AvaA10 {
    private static  AvaA10 g_Wrapper = null;

    public static Object GetDefaultWrapper(){
        if(g_Wrapper != null){
            return g_Wrapper;
        }else{
            g_Wrapper = new AvaA10();
            return g_Wrapper;
        }
    }

    public  String getMachineSN(Context context) {
        String st = null;
        // Any exception, including a SocketException from getMac, yields null instead of
        // propagating. An interface whose address has zero bytes yields "", which also triggers
        // the wlan attempt.
        try {
            st = getMac( "eth.*");
            if(st == null || st.isEmpty())
                st = getMac( "wlan.*");
        } catch (Exception e) {
            st = null;
        }
        return st;
    }

    public String isHdmiInPlugged(){
        int[] rxArray = HdmiCall.getFormat();
        // Returns the string "true" when the third element of the format array is nonzero, and
        // "false" otherwise.
        if(rxArray[2] != 0){
            return "true";
        }else {
            return "false";
        }
    }

    public  String getMac(String ethNedwork) throws SocketException {
        Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();
        NetworkInterface networkInterface;
        while(list.hasMoreElements()) {
            networkInterface = list.nextElement();
            // The whole name must match the regular expression. Only the first matching interface
            // is examined; if it has no hardware address, the loop breaks and null is returned.
            if (!networkInterface.getName().matches(ethNedwork))
                continue;
            byte[] mac = networkInterface.getHardwareAddress();
            StringBuilder buf = new StringBuilder("");
            if (mac != null) {
                for (int i = 0; i < mac.length; i++) {
                    int st = mac[i] & 0xFF;
                    String s = Integer.toHexString(st).toUpperCase();
                    // Each byte becomes two uppercase hex digits with no separator, so the bytes
                    // 0x0A, 0x1B, 0xFF give "0A1BFF".
                    if(s.length() < 2) buf.append(0);
                    buf.append(s);
                }
                return buf.substring(0,buf.length());
            }
            break;
        }
        return null;
    }
}

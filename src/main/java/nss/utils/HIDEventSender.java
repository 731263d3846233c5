package nss.utils;

import java.util.HashMap;

/**
 * Puts two int values into a parameter map. The names tell the use: send (HIDType/HIDAction of
 * an HID event), putFpsPair (frame-rate settings), putIntPair and putPair (e.g. a width and a
 * height).
 */
public class HIDEventSender {
    public static void putPair(int v1, HashMap<String, Object> m, String k1, int v2, String k2) {
        m.put(k1, v1);
        m.put(k2, v2);
    }

    public static void send(int v1, HashMap<String, Object> m, String k1, int v2, String k2) {
        putPair(v1, m, k1, v2, k2);
    }

    public static void putFpsPair(int v1, HashMap<String, Object> m, String k1, int v2, String k2) {
        putPair(v1, m, k1, v2, k2);
    }

    public static void putIntPair(int v1, HashMap<String, Object> m, String k1, int v2, String k2) {
        putPair(v1, m, k1, v2, k2);
    }
}

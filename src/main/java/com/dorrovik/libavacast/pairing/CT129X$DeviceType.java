/*
 * Holds integer device-type codes named by transmitter model; the constructor accepts a
 * FirmwareUpdater but keeps nothing.
 */
package com.dorrovik.libavacast.pairing;

public class CT129X$DeviceType {
    public static final int CT1290 = 1;
    public static final int CT1291 = 4;
    public static final int CT1291D = 7;
    public static final int CT1291D_Lite = 8;
    public static final int CT1291Lite = 6;
    public static final int CT1292 = 2;
    public static final int CT1293 = 3;
    public static final int CT1293Lite = 5;
    public static final int TX46_C = 0;

    public CT129X$DeviceType(final FirmwareUpdater firmwareUpdater) {
    }
}

package com.dorrovik.libavacast.pairing;

/**
 * The running CRC-8 of FirmwareUpdater.crc8Update. The field is public and mutable, so the value
 * can change after the holder is passed on.
 */
public final class Crc8Value {
    public long value;
}

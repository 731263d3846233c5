package com.dorrovik.libavacast.pairing;

/**
 * How the SSID, the IP address and the password are obtained.
 */
public enum PairingMode {
    /**
     * The pair info comes from the hotspot info provider and is used without
     * asking the application.
     */
    AUTO,

    /**
     * The SDK asks the application for the pair info with OnPairInfoRequired
     * and expects confirm(). The values found on the hotspot are provided as
     * defaults to start from.
     */
    MANUAL
}

/*
 * Holds the network settings and device name sent to a transmitter. The copy constructor takes
 * independent snapshots, and toString hides the password.
 */
package com.dorrovik.libavacast.pairing;

public class PairInfo {
    /**
     * Fields start as empty strings, not null, though the five-argument constructor stores
     * whatever it is given.
     */
    public String ssid = "";
    public String password = "";
    public String ipAddress = "";
    public boolean hidden;
    public String deviceName = "";

    public PairInfo() {
    }

    public PairInfo(String ssid, String password, String ipAddress, boolean hidden, String deviceName) {
        this.ssid = ssid;
        this.password = password;
        this.ipAddress = ipAddress;
        this.hidden = hidden;
        this.deviceName = deviceName;
    }

    public PairInfo(PairInfo info) {
        // Copies all five fields; the strings are immutable, so changes to either object never
        // affect the other.
        this(info.ssid, info.password, info.ipAddress, info.hidden, info.deviceName);
    }

    @Override
    public String toString() {
        // The password itself is never printed.
        StringBuilder builder = new StringBuilder("PairInfo{ssid=").append(ssid).append(", password=");
        String password = this.password;
        // A null or empty password prints "<empty>", any other "<set>".
        return builder.append(password != null && !password.isEmpty() ? "<set>" : "<empty>").append(", ipAddress=")
                .append(ipAddress).append(", hidden=").append(hidden).append(", deviceName=").append(deviceName)
                .append("}").toString();
    }
}

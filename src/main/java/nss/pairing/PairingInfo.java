/*
 * Plain mutable holder for network pairing details; any caller may read or overwrite its public
 * fields directly.
 */
package nss.pairing;

/**
 * Data class to hold all pairing information
 */
public class PairingInfo {
    public String ssid;
    public String password;
    public String deviceName;
    public String ipAddress;
    public int channel;
    public boolean hidden;

    public PairingInfo() {
    }

    /**
     * Leaves hidden at its default false, so set that field directly when needed.
     */
    public PairingInfo(String ssid, String password, String deviceName, String ipAddress, int channel) {
        this.ssid = ssid;
        this.password = password;
        this.deviceName = deviceName;
        this.ipAddress = ipAddress;
        this.channel = channel;
    }
}

/*
 * Value key for a USB vendor and product id pair, equal when both ids match.
 */
package nss.pairing;

public final class DeviceId {
	public final int vid;
	public final int pid;

	public DeviceId(int vid, int pid) {
		this.vid = vid;
		this.pid = pid;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DeviceId)) {
			return false;
		}
		DeviceId other = (DeviceId) obj;
		return vid == other.vid && pid == other.pid;
	}

	@Override
	public int hashCode() {
		// The vendor id is shifted into the upper 16 bits, so 0x0001:0x0002 hashes to 0x00010002.
		return (vid << 16) ^ pid;
	}

	@Override
	public String toString() {
		return String.format("%04X:%04X", vid, pid);
	}
}

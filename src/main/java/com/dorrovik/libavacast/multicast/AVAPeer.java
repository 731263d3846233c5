package com.dorrovik.libavacast.multicast;

import java.util.Objects;

/**
 * One device the scanner has found.
 *
 * <p>This is a snapshot of what discovery knows about the peer. It is what
 * you get per change from the {@link AVAMulticast.Listener}, or from {@link AVAMulticast#peers}/{@link AVAMulticast#peer}.
 * Casting to a peer is done with {@link AVAMulticast#login} using {@link #name()}.
 *
 * <p>Instances are immutable and have value equality.
 */
public final class AVAPeer {

    /**
     * The device's name. Doubles as the identifier of the peer in {@link AVAMulticast}'s methods.
     */
    public final String name;
    /**
     * The network address as discovery reported it. Part of equals.
     */
    public final String address;

    /** True when the device advertises that it has no password set. */
    public final boolean emptyPassword;

    /**
     * Built from a record under the lock, so later updates to the record never reach this
     * instance.
     */
    public AVAPeer(String name, String address, boolean emptyPassword) {
        this.name = name;
        this.address = address;
        this.emptyPassword = emptyPassword;
    }

    /** The device name, also part of {@link #equals} and the parameter of {@link AVAMulticast} methods. */
    public String name() {
        return this.name;
    }

    /** The device network address, String format. */
    public String address() {
        return this.address;
    }

    /** True when this device has no authentication password set; logging in to it then uses an empty password. */
    public boolean hasEmptyPassword() {
        return this.emptyPassword;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AVAPeer)) {
            return false;
        }
        AVAPeer x = (AVAPeer) other;
        // All three fields count, so the same name with a new address is a different value.
        return this.emptyPassword == x.emptyPassword
                && Objects.equals(this.name, x.name)
                && Objects.equals(this.address, x.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, address, emptyPassword);
    }

    @Override
    public String toString() {
        return "AVAPeer{" + name + " @ " + address + "}";
    }
}

package com.dorrovik.libavacast.multicast;

/**
 * Multicast-wide settings. Most users can leave this as-is: the defaults are
 * {@link #DEFAULT_PASSWORD}, the device's own name as login id, and automatic
 * discovery.
 *
 * <p>Use {@link Builder} to configure an {@link AVAMulticast} instance
 */
public final class AVAMulticastConfig {

	// Default login password of the sessions.
	public static final String DEFAULT_PASSWORD = "PLACEHOLDER_PASSWORD";

	/** The password used during authentication.
	 It's NOT the password of the device or of your wifi network.*/
	public final String password;

	/** NSS account the sessions log in with, or null for the device's own name. */
	public final String loginId;

	/** Whether discovery begins as soon as the instance does or {@link AVAMulticast#startDiscovery} must be called */
	public final boolean autoDiscovery;

	/**
	 * Copies the builder's fields, so changing the builder afterwards leaves this config
	 * unchanged.
	 */
	public AVAMulticastConfig(Builder b) {
		this.password = b.password;
		this.loginId = b.loginId;
		this.autoDiscovery = b.autoDiscovery;
	}

	/** Fluent builder, used as {@code new AVAMulticastConfig.Builder()....build()}. */
	public static final class Builder {

		/**
		 * Used unless password() is called. password(null) stores an empty string.
		 */
		public String password = DEFAULT_PASSWORD;
		/**
		 * Null here makes every LoginTask fall back to the device's own name when it creates a
		 * session.
		 */
		public String loginId;
		public boolean autoDiscovery = true;

		/**
		 * The password used when logging in to a peer. It's NOT the password of the device or of your wifi network.
		 * (|null| is treated as empty string, return is the builder). */
		public Builder password(String p) {
			password = p == null ? "" : p;
			return this;
		}

		/** NSS account for the sessions, or |null| (default) for the device's own name. */
		public Builder loginId(String id) {
			loginId = id;
			return this;
		}

		/** Whether {@link AVAMulticast#start} begins scanning by itself (default true). */
		public Builder autoDiscovery(boolean auto) {
			autoDiscovery = auto;
			return this;
		}

		/**
		 * Builds the config.
		 */
		public AVAMulticastConfig build() {
			return new AVAMulticastConfig(this);
		}
	}
}

package com.dorrovik.libavacast.pairing;

import android.content.Context;

/**
 * Source of the hotspot configuration shown to the receivers.
 *
 * The SDK reads the configuration of the local hotspot from the Android system
 * by default. An application can supply its own with setHotspotInfoProvider().
 */
public interface HotspotInfoProvider {
    /**
     * Returns the hotspot configuration, null if it is not available.
     */
    PairInfo getHotspotInfo(Context context);
}

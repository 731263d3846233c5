/*
 * Declares one callback taking a first flag, latency, speed and two progress values.
 */
package com.dorrovik.libavacast.pairing;

public interface ReadingListener {

    void onReading(boolean first, double latency, double speed, int speedProgress, int progress);
}

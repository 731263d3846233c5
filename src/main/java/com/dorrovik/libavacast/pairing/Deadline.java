package com.dorrovik.libavacast.pairing;

/**
 * The field is public and mutable, so the millisecond value can change after the holder is passed
 * on.
 */
public final class Deadline {
    public long millis;
}

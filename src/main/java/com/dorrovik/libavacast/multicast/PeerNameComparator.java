/*
 * Orders AVAPeer objects by the String.compareTo of their names; peers() sorts with it.
 */
package com.dorrovik.libavacast.multicast;

import java.util.Comparator;

public final class PeerNameComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        AVAPeer x = (AVAPeer) a;
        AVAPeer y = (AVAPeer) b;
        return x.name().compareTo(y.name());
    }
};

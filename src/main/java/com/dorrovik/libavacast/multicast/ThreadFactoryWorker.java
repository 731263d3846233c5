/*
 * Creates the thread for AVAMulticast's single-thread executor and names it AVAMulticastWorker.
 */
package com.dorrovik.libavacast.multicast;

import java.util.concurrent.ThreadFactory;

public final class ThreadFactoryWorker implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setName("AVAMulticastWorker");
        return t;
    }
};

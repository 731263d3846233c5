/*
 * Delivers one peer state change to Listener.onStateChanged on the main thread;
 * AVAMulticast.setState posts it only when the stored state changed and a listener is set.
 */
package com.dorrovik.libavacast.multicast;

public final class StateChangedTask implements Runnable {
    public final AVAMulticast.Listener listener;
    public final String deviceName;
    public final int state;

    public StateChangedTask(AVAMulticast.Listener listener, String deviceName, int state) {
        this.listener = listener;
        this.deviceName = deviceName;
        this.state = state;
    }

    @Override
    public final void run() {
        listener.onStateChanged(this.deviceName, state);
    }
};

/*
 * Carries one error report to the Listener. AVAMulticast.reportError posts it on the main handler,
 * so onError runs on the main thread with the captured peer, code and message.
 */
package com.dorrovik.libavacast.multicast;

public final class ErrorTask implements Runnable {
    public final AVAMulticast.Listener listener;
    public final String deviceName;
    public final int errorCode;
    public final String message;

    public ErrorTask(AVAMulticast.Listener listener, String deviceName, int errorCode, String message) {
        this.listener = listener;
        this.deviceName = deviceName;
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public final void run() {
        listener.onError(this.deviceName, this.errorCode, this.message);
    }
};

/*
 * Carries one login or logout outcome to a ResultCallback. AVAMulticast.postResult skips null
 * callbacks and posts this on the main handler, so onResult runs there.
 */
package com.dorrovik.libavacast.multicast;

public final class ResultTask implements Runnable {
    public final AVAMulticast.ResultCallback callback;
    public final String deviceName;
    public final boolean success;
    public final int code;

    public ResultTask(AVAMulticast.ResultCallback callback, String deviceName, boolean success, int code) {
        this.callback = callback;
        this.deviceName = deviceName;
        this.success = success;
        this.code = code;
    }

    @Override
    public final void run() {
        this.callback.onResult(this.deviceName, this.success, this.code);
    }
};

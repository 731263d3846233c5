package com.dorrovik.libavacast.byom;

import java.util.HashMap;

import nss.utils.PMSyncEvent;

/**
 * Runs {@link CameraAcquireHandler#acquireCamera} and then wakes the thread
 * waiting on the given event, also when the call fails.
 */
public final class HandlerRegistrationTask implements Runnable {

    public final HashMap commandMap;
    public final HashMap handlerMap;
    public final PMSyncEvent doneEvent;

    /**
     * The handler argument is not kept; acquireCamera is called statically.
     */
    public HandlerRegistrationTask(CameraAcquireHandler unused,
                                   HashMap commandMap,
                                   HashMap handlerMap,
                                   PMSyncEvent doneEvent) {
        this.commandMap = commandMap;
        this.handlerMap = handlerMap;
        this.doneEvent = doneEvent;
    }

    @Override
    public final void run() {
        try {
            CameraAcquireHandler.acquireCamera(commandMap, handlerMap);
        } finally {
            doneEvent.doNotify();
        }
    }
}

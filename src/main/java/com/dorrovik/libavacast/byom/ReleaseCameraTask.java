/*
 * Runs CameraReleaseHandler.releaseCamera with the request and reply maps on whichever thread it
 * is posted to. It then wakes the thread that is blocked in CameraReleaseHandler.OnCommand.
 */
package com.dorrovik.libavacast.byom;

import java.util.HashMap;

import nss.utils.PMSyncEvent;

public final class ReleaseCameraTask implements Runnable {
    public final PMSyncEvent syncEvent;
    public final HashMap objParam;
    public final HashMap objReturn;

    public ReleaseCameraTask(final CameraReleaseHandler handler,
                             final HashMap objParam,
                             final HashMap objReturn,
                             final PMSyncEvent syncEvent) {
        this.objParam = objParam;
        this.objReturn = objReturn;
        this.syncEvent = syncEvent;
    }

    @Override
    public final void run() {
        try {
            CameraReleaseHandler.releaseCamera(objParam, objReturn);
        } finally {
            // Notifying in finally means the waiting caller is released even when releaseCamera
            // throws. In that case the reply map may be left partly filled.
            syncEvent.doNotify();
        }
    }
}

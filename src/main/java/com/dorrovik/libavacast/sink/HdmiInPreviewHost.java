package com.dorrovik.libavacast.sink;

import java.util.concurrent.ConcurrentHashMap;

import nss.HDMI.HDMIIn;

/**
 * Translates {@link HDMIIn.PreviewHost} callbacks into {@link HdmiInSource}
 * objects, one per codec index, and reports their start and stop to the
 * listener. A preview started again on the same index stops the previous
 * source first.
 */
public final class HdmiInPreviewHost implements HDMIIn.PreviewHost {
    public final HdmiInSource.Listener listener;
    public final ConcurrentHashMap<Integer, HdmiInSource> sources = new ConcurrentHashMap<>();

    public HdmiInPreviewHost(HdmiInSource.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onHostedPreviewStarted(int codec_index, int width, int height) {
        HdmiInSource source = new HdmiInSource(codec_index, width, height);
        // put swaps atomically and returns the source it replaced; that one is stopped and
        // reported before the new start, so the listener sees stop then start.
        HdmiInSource previous = sources.put(codec_index, source);

        if (previous != null) {
            previous.stopped = true;
            listener.onHdmiInStopped(previous);
        }

        listener.onHdmiInStarted(source);
    }

    @Override
    public void onHostedPreviewBufferSize(int codec_index, int width, int height) {
        HdmiInSource source = sources.get(codec_index);
        // Size updates for an index with no started preview are ignored.
        if (source != null) {
            source.setBufferSize(width, height);
        }
    }

    @Override
    public void onHostedPreviewStopped(int codec_index) {
        // After removal, a repeated stop for the same index returns early.
        HdmiInSource source = sources.remove(codec_index);
        if (source == null) {
            return;
        }

        source.stopped = true;
        listener.onHdmiInStopped(source);
    }
}

package com.melvonex.garvodex.ui.annotation

/** Tracks an ongoing drag and the raw Y position where it started. */
internal class DragGesture {
    /**
     * Both fields start cleared, and nothing in this class resets them after a drag ends.
     */
    var dragging = false
    var downRawY = 0f
}

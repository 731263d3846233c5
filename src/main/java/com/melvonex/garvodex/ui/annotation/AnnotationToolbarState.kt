package com.melvonex.garvodex.ui.annotation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melvonex.garvodex.models.AnnotatingMode
import com.melvonex.garvodex.models.ControlMode

/**
 * Observable toolbar state: which [ControlMode] is active, whether the eraser is engaged,
 * and which [AnnotatingMode] is selected.
 *
 * The two pointer controls (pointer and brush) are mutually exclusive, and the eraser is
 * a sub-mode of the brush.
 */
class AnnotationToolbarState(
    private val listener: Listener,
) {

    interface Listener {
        /** Fired with whether the newly applied control mode enables the brush. */
        fun onBrushEnabledChanged(enabled: Boolean)

        /** Fired when the eraser sub-mode is engaged or released. */
        fun onEraserChanged(enabled: Boolean)

        /** Fired whenever the selected annotating mode changes. */
        fun onAnnotatingModeChanged(mode: AnnotatingMode) {}
    }

    /**
     * Current control mode (pointer / brush). Observable so Compose recomposes on change.
     * The eraser is tracked separately ([eraserEnabled]); brush is simply
     * `controlMode == ControlMode.Brush && !eraserEnabled`.
     */
    var controlMode by mutableStateOf(ControlMode.FingerPointer)
        private set

    /** Whether the eraser sub-mode is engaged. */
    var eraserEnabled by mutableStateOf(false)
        private set

    /**
     * Selected annotating mode. Defaults to [AnnotatingMode.CollabSpot].
     */
    var annotatingMode by mutableStateOf(AnnotatingMode.CollabSpot)
        private set

    /**
     * The eraser is released before the mode changes, so listeners see onEraserChanged(false)
     * first.
     */
    fun selectAnnotatingMode(mode: AnnotatingMode) {
        if (annotatingMode == mode) return
        // Always drop the eraser sub-mode when switching annotating modes.
        setEraser(false)
        annotatingMode = mode
        listener.onAnnotatingModeChanged(mode)
        // Only Collab Spot keeps the current control mode; any other mode forces the brush.
        applyControlMode(if (mode == AnnotatingMode.CollabSpot) controlMode else ControlMode.Brush)
    }

    /** Selects the pointer gesture mode. */
    fun selectPointer() {
        if (controlMode == ControlMode.FingerPointer) return
        applyControlMode(ControlMode.FingerPointer)
    }

    /**
     * Selects the brush gesture mode, releasing the eraser if it was engaged.
     *
     * @return `true` when the brush was already selected.
     */
    fun selectBrush(): Boolean {
        // An engaged eraser makes this false. The call below then releases the eraser while
        // keeping Brush.
        if (controlMode == ControlMode.Brush && !eraserEnabled) return true
        applyControlMode(ControlMode.Brush)
        return false
    }

    /** Engages the eraser. No-op if already the active sub-mode. */
    fun enableEraser() {
        if (eraserEnabled) return
        // Brush must be the active control mode first.
        if (controlMode != ControlMode.Brush) applyControlMode(ControlMode.Brush)
        setEraser(true)
    }

    /**
     * Every mode change drops the eraser. A caller that wants the eraser must set it afterwards.
     */
    private fun applyControlMode(mode: ControlMode) {
        controlMode = mode
        setEraser(false)
        // Fired on every call, even when the mode did not change. Any mode other than
        // FingerPointer counts as brush enabled.
        listener.onBrushEnabledChanged(mode != ControlMode.FingerPointer)
    }

    private fun setEraser(enable: Boolean) {
        if (eraserEnabled == enable) return
        eraserEnabled = enable
        listener.onEraserChanged(enable)
    }

    /** Whether the finger pointer mode is the active gesture mode. */
    val isPointerSelected: Boolean get() = controlMode == ControlMode.FingerPointer

    /** Whether the brush is the active gesture mode (no eraser). */
    val isBrushSelected: Boolean
        get() = controlMode == ControlMode.Brush && !eraserEnabled
}

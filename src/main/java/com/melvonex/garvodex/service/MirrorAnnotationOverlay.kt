/*
 * Draws freehand annotations and a floating control toolbar as system overlay windows above other
 * apps. The init block adds both windows to the WindowManager, hidden. show() then toggles them;
 * the canvas is visible only in brush mode. Compose state fields carry popup, colour and volume
 * state between the toolbar buttons and the canvas's touch handler. A display listener keeps the
 * annotation state's rotation in step with the default display. The clear confirmation is a third
 * window, added on demand and removed on hide. destroy() must be called to unregister the listener
 * and remove the windows.
 */
package com.melvonex.garvodex.service

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import com.melvonex.garvodex.models.ControlMode
import com.melvonex.garvodex.ui.annotation.AnnotationCanvas
import com.melvonex.garvodex.ui.annotation.AnnotationState
import com.melvonex.garvodex.ui.annotation.AnnotationToolbarState
import com.melvonex.garvodex.ui.annotation.ClearAnnotationsOverlay
import com.melvonex.garvodex.ui.annotation.MirrorToolbar
import com.melvonex.garvodex.ui.annotation.paletteColors
import com.melvonex.garvodex.ui.theme.GarvoDexTheme
import kotlinx.coroutines.flow.StateFlow

/**
 * castVolume is collected by the toolbar, and isAudioOn is read only inside show(). The other two
 * callbacks are invoked directly from toolbar buttons.
 */
internal class MirrorAnnotationOverlay(
    private val context: Context,
    // Reflects casting volume
    private val castVolume: StateFlow<Float>,
    private val onCastVolumeChange: (Float) -> Unit,
    private val isAudioOn: () -> Boolean,
    private val onCapture: () -> Unit,
) {

    private val windowManager = context.getSystemService(WindowManager::class.java)
    private val displayManager = context.getSystemService(DisplayManager::class.java)
    /**
     * Every ComposeView created here, including the confirm view, is attached to owner before
     * setContent, and owner is destroyed last in destroy().
     */
    private val owner = OverlayOwner()

    // Mirror the primary display's rotation into canvas coordinates.
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit
        override fun onDisplayRemoved(displayId: Int) = Unit
        // Fires for any display change, so other displays are filtered out; the listener is
        // registered on the main looper, so syncRotation runs on the main thread.
        override fun onDisplayChanged(displayId: Int) {
            if (displayId == Display.DEFAULT_DISPLAY) syncRotation()
        }
    }

    /**
     * Held as Compose state so the toolbar recomposes with the selected swatch;
     * annotation.setColor is called alongside it to change the stroke colour.
     */
    private var brushColor by mutableIntStateOf(DEFAULT_BRUSH_COLOR)
    /**
     * Read by both the canvas gesture handler and the toolbar; the brush and volume clicks each
     * clear the other flag, so at most one popup is open.
     */
    internal var paletteVisible by mutableStateOf(false)
        private set
    internal var volumeVisible by mutableStateOf(false)
        private set
    // Sampled when the toolbar is shown.
    private var showsVolume by mutableStateOf(false)

    /**
     * Starts with the brush enabled and the default colour, matching brushColor's initial value.
     */
    private val annotation = AnnotationState(DEFAULT_BRUSH_COLOR).apply {
        enableBrush(true)
        listener = object : AnnotationState.Listener {
            override fun onDrawingChanged(drawing: Boolean) {
                // Starting to draw closes any open popup.
                if (drawing) dismissPopups()
            }
        }
    }
    /**
     * Toggling the brush always resets the eraser and shows or hides the canvas window's content
     * to match.
     */
    private val toolbar = AnnotationToolbarState(object : AnnotationToolbarState.Listener {
        override fun onBrushEnabledChanged(enabled: Boolean) {
            annotation.eraserEnabled = false
            canvasView.visibility = if (enabled) View.VISIBLE else View.GONE
        }

        override fun onEraserChanged(enabled: Boolean) {
            annotation.eraserEnabled = enabled
        }
    })

    private val canvasParams = fullDisplayParams()
    /**
     * With CENTER_VERTICAL gravity, toolbarParams.y is an offset from the vertical centre, so y =
     * 0 keeps the toolbar centred on the right edge.
     */
    private val toolbarParams = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT).apply {
        gravity = Gravity.CENTER_VERTICAL or Gravity.END
    }
    /**
     * Non-null only while the confirmation window is actually added.
     */
    private var confirmView: ComposeView? = null
    // Toolbar drag start, in pixels.
    private var dragStartY = 0

    private val canvasView = ComposeView(context).also { view ->
        owner.attach(view)
        view.visibility = View.GONE
        view.setContent {
            AnnotationCanvas(
                state = annotation,
                // A touch while a popup is open only dismisses the popup.
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            // The Initial pass lets this check see the down before the canvas's
                            // own pointer handling does.
                            val down = awaitFirstDown(pass = PointerEventPass.Initial)
                            if (paletteVisible || volumeVisible) {
                                down.consume()
                                dismissPopups()
                            }
                        }
                    },
            )
        }
    }

    private val toolbarView = ComposeView(context).also { view ->
        owner.attach(view)
        view.visibility = View.GONE
        // Computed once; because it uses the longest edge, rotation doesn't change it.
        val buttonSize = buttonSize()
        view.setContent {
            val volume = castVolume.collectAsState().value
            // Recomputed when the configuration changes, such as on rotation, so the toolbar fits
            // the new height.
            val availableHeight = remember(LocalConfiguration.current) {
                availableHeight()
            }
            val swatches = paletteColors(DEFAULT_BRUSH_COLOR)
            MirrorToolbar(
                state = toolbar,
                maxButtonSize = buttonSize,
                availableHeight = availableHeight,
                brushColor = brushColor,
                paletteColors = swatches,
                isPaletteVisible = paletteVisible,
                isVolumeVisible = volumeVisible,
                showsVolume = showsVolume,
                castVolume = volume,
                onBrushClick = {
                    volumeVisible = false
                    if (toolbar.selectBrush()) paletteVisible = !paletteVisible
                },
                onVolumeClick = {
                    paletteVisible = false
                    volumeVisible = !volumeVisible
                },
                onVolumeChange = onCastVolumeChange,
                onColorSelected = { color ->
                    paletteVisible = false
                    brushColor = color
                    annotation.setColor(color)
                },
                onDismissPopups = { dismissPopups() },
                onDragStart = { dragStartY = toolbarParams.y },
                onDrag = { dy -> moveToolbar(dy) },
                onUndo = annotation::undo,
                onClear = { showClearConfirm() },
                onCapture = { onCapture() },
            )
        }
    }

    /**
     * The views are added while still GONE. The initial syncRotation aligns the canvas with the
     * current rotation before any change callback arrives.
     */
    init {
        windowManager.addView(canvasView, canvasParams)
        windowManager.addView(toolbarView, toolbarParams)
        displayManager.registerDisplayListener(displayListener, Handler(Looper.getMainLooper()))
        syncRotation()
    }

    /**
     * showsVolume is sampled here only, so audio turning on while the toolbar is visible takes
     * effect at the next show(true).
     */
    fun show(visible: Boolean) {
        // Hiding closes the popups and the clear confirmation.
        if (!visible) {
            dismissPopups()
            hideClearConfirm()
        }
        // The volume control is offered only while audio is on.
        showsVolume = visible && isAudioOn()
        toolbarView.visibility = if (visible) View.VISIBLE else View.GONE
        // The canvas is shown only in brush mode.
        canvasView.visibility =
            if (visible && toolbar.controlMode == ControlMode.Brush) View.VISIBLE else View.GONE
    }

    /**
     * Each removeView failure is logged rather than thrown, so the remaining view is still removed
     * and owner.destroy() still runs.
     */
    fun destroy() {
        displayManager.unregisterDisplayListener(displayListener)
        hideClearConfirm()
        listOf(toolbarView, canvasView).forEach { view ->
            runCatching { windowManager.removeView(view) }
                .onFailure { exception ->
                    Log.w(TAG, "removeView: ${exception.message}")
                }
        }
        owner.destroy()
    }

    internal fun dismissPopups() {
        paletteVisible = false
        volumeVisible = false
    }

    internal fun showClearConfirm() {
        dismissPopups()
        // Returns early if a confirmation is already showing, so a second window is never stacked.
        if (confirmView != null) return
        val theme = ComposeView(context)
        owner.attach(theme)
        theme.setContent {
            GarvoDexTheme {
                ClearAnnotationsOverlay(
                    onCancel = ::hideClearConfirm,
                    onConfirm = {
                        annotation.clear()
                        hideClearConfirm()
                    },
                )
            }
        }
        // confirmView is set only when addView succeeds, so hideClearConfirm never removes a
        // window that was never added.
        runCatching {
            windowManager.addView(theme, overlayParams(WindowManager.LayoutParams.MATCH_PARENT))
        }
            .onSuccess { confirmView = theme }
            .onFailure { exception ->
                Log.w(TAG, "addView confirm: ${exception.message}")
            }
    }

    internal fun hideClearConfirm() {
        val theme = confirmView ?: return
        // Cleared before removal, so a repeated call returns at the null check even if removal
        // fails.
        confirmView = null
        runCatching { windowManager.removeView(theme) }
            .onFailure { exception ->
                Log.w(TAG, "removeView confirm: ${exception.message}")
            }
    }

    private fun syncRotation() {
        val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY) ?: return
        val size = Point().also { display.getRealSize(it) }
        val rotation = display.rotation
        // In quarter turns the real size comes back with width and height swapped relative to
        // natural orientation, so they are swapped back. Example: a 1080×2400 panel at ROTATION_90
        // reports 2400×1080 and yields natural width 1080 and height 2400.
        val quarter = rotation in
                intArrayOf(Surface.ROTATION_90, Surface.ROTATION_270)
        annotation.rotateTo(
            newRotation = rotation,
            naturalWidth = if (quarter) size.y else size.x,
            naturalHeight = if (quarter) size.x else size.y,
        )
    }

    internal fun moveToolbar(dy: Float) {
        // dy is treated as the total offset since the drag started: with dragStartY = -200 and dy
        // = 50, y becomes -150.
        toolbarParams.y = dragStartY + dy.toInt()
        // Layout update failures are dropped without logging.
        runCatching { windowManager.updateViewLayout(toolbarView, toolbarParams) }
    }

    /**
     * Control-button size, scaled to the longest display edge.
     */
    private fun buttonSize(): Dp {
        val metrics = context.resources.displayMetrics
        // Example: a 1080×2400 display at density 2.75 gives 2400 × 0.06 = 144 px, or about 52.4
        // dp.
        val longestEdge = maxOf(metrics.widthPixels, metrics.heightPixels)
        return Dp(longestEdge * BUTTON_RATIO / metrics.density)
    }

    private fun availableHeight(): Dp {
        // On R and later, system bar and cutout insets are subtracted even when the bars are
        // hidden. Example: bounds height 2400 minus insets 120 and 60 gives 2220 px, about 807 dp
        // at density 2.75. Older versions use the raw display-metrics height.
        val pixels = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = windowManager.currentWindowMetrics
            val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
            )
            metrics.bounds.height() - insets.top - insets.bottom
        } else {
            context.resources.displayMetrics.heightPixels
        }
        return Dp(pixels / context.resources.displayMetrics.density)
    }

    /**
     * The same size is used for width and height. FLAG_NOT_FOCUSABLE leaves key input with the app
     * underneath, and TRANSLUCENT keeps undrawn areas see-through.
     */
    private fun overlayParams(size: Int) = WindowManager.LayoutParams(
        size,
        size,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    )

    private fun fullDisplayParams() = overlayParams(WindowManager.LayoutParams.MATCH_PARENT).apply {
        // A canvas extending into cutouts must also disable inset handling.
        flags =
            flags or
            // These flags let the window lay out over the system bars rather than within the app
            // area.
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        layoutInDisplayCutoutMode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            } else {
                @Suppress("DEPRECATION")
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setFitInsetsTypes(0)
        }
    }

    private companion object {
        const val TAG = "MirrorAnnotationOverlay"
        /** Control-button edge as a fraction of the longest display edge. */
        const val BUTTON_RATIO = 0.06f

        const val DEFAULT_BRUSH_COLOR = 0xEF963F
    }
}

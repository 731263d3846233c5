/*
 * Holds the freehand annotation layer: touch input in view pixels becomes smoothed strokes that
 * are drawn to an offscreen bitmap, and is also reported to a listener in normalized coordinates.
 * The touch handlers run in order: onDown, then onMove, then commitMoves to send buffered points,
 * then onUp or endLocalStroke. The brush path builds a local Path and also queues flattened curve
 * points, while the pointer path only queues throttled midpoints. Finished strokes stay in a list;
 * that list is replayed by redraw after a resize, rotation, undo, clear or fade, and the Compose
 * revision counter is bumped so observers repaint.
 */
package com.melvonex.garvodex.ui.annotation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlin.math.ceil
import kotlin.math.hypot

/**
 * Annotation drawing state and logic.
 */
class AnnotationState(
    initialColor: Int,
) {
    /**
     * Every callback has an empty default body, so implementors override only the ones they need.
     */
    interface Listener {
        /** Local drawing started or stopped. */
        fun onDrawingChanged(drawing: Boolean) {}
        /** A local stroke began, in normalized coordinates. */
        fun onStrokeStart(x: Float, y: Float) {}
        /**
         * Points arrive as one flat array of x,y pairs, each divided by the surface width or
         * height, batched since the last flush.
         */
        fun onStrokeMove(points: FloatArray) {}
        fun onStrokeEnd(x: Float, y: Float) {}
    }

    var listener: Listener? = null

    /**
     * Bumped by invalidate and redraw so that Compose readers recompose and call draw again.
     */
    var revision by mutableIntStateOf(0)
        private set

    /** Latest local eraser position while drawing with the eraser. */
    var eraserCursor: Offset? by mutableStateOf(null)
        private set

    /**
     * Half the eraser stroke width, which resize sets from the surface width; for a 1280 px wide
     * surface this is 54 / 2 = 27 px.
     */
    val eraserRadius: Float
        get() = eraserPaint.strokeWidth / 2.0f

    /**
     * Read only when a stroke begins, so changing it mid-stroke does not change the paint of that
     * stroke.
     */
    var eraserEnabled: Boolean = false

    /**
     * When set, each brush stroke finished by onUp is removed AUTO_FADE_DELAY_MS later.
     */
    var autoFade: Boolean = false

    /**
     * Changed only through enableBrush, which first ends any open stroke when disabling.
     */
    var brushEnabled: Boolean = false
        private set

    /**
     * Posts fade callbacks on the main looper, so delayed removals edit the stroke list on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // State
    private var color = initialColor or OPAQUE
    /**
     * Stays 0 until resize gets positive sizes; the touch, render and redraw methods return early
     * while either is 0.
     */
    private var width = 0
    private var height = 0

    // Rotation-change compensation
    private var rotation = UNKNOWN_ROTATION

    // Drawing surface and buffer
    private val brushPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isDither = true
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * With DST_IN and alpha 0, every pixel this stroke covers is multiplied by zero alpha, which
     * clears the annotations under the eraser path.
     */
    private val eraserPaint = Paint().apply {
        alpha = 0
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        isAntiAlias = true
        isDither = true
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Filtering smooths the bitmap when renderInto scales it to a different target size.
     */
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val strokes = mutableListOf<Stroke>()
    /**
     * Holds the same Stroke objects as strokes at the time of saveNote, not copies of them.
     */
    private val savedNote = mutableListOf<Stroke>()
    private var bitmap: Bitmap? = null
    private var bitmapCanvas: Canvas? = null
    /**
     * The stroke in progress; it lives only as a Path until finishStroke draws it into the bitmap.
     */
    private var current: Stroke? = null

    // Outgoing strokes dynamics
    private var lastSampleX = Float.NaN
    /**
     * NaN before the first onDown; then the distance check in onMove is false, so the first move
     * is never dropped.
     */
    private var lastSampleY = Float.NaN
    private var lastEmitMs = 0L
    private var emitHasMoved = false
    /**
     * Normalized x,y pairs waiting for flushMoves, which sends them and empties the list.
     */
    private val pendingMoves = ArrayList<Float>()
    private var emitPrevX = 0f
    private var emitPrevY = 0f
    private var localDrawing = false

    /**
     * A stroke with its own path and paint; eraser strokes use the eraser paint.
     */
    private class Stroke(
        val path: Path,
        val paint: Paint,
        var lastX: Float,
        var lastY: Float,
    ) {
        /**
         * The end of the last curve segment drawn, while lastX/lastY hold the last raw sample used
         * as the next control point.
         */
        var penX = lastX
        var penY = lastY
        var hasMoved = false
    }

    /**
     * The first call only records the rotation; later calls move the saved paths from the old
     * logical frame to the new one.
     */
    fun rotateTo(newRotation: Int, naturalWidth: Int, naturalHeight: Int) {
        val previousRotation = rotation
        rotation = newRotation
        if (previousRotation == UNKNOWN_ROTATION || previousRotation == newRotation ||
            naturalWidth <= 0 || naturalHeight <= 0) {
            return
        }

        // Ends the open stroke first, so that it lands in strokes and gets transformed with the
        // rest.
        endLocalStroke()

        val from = logicalToNatural(previousRotation, naturalWidth, naturalHeight)
        val inverseTo = Matrix()
        if (!logicalToNatural(newRotation, naturalWidth, naturalHeight).invert(inverseTo)) return

        // Pre-rotate mapping = (old logical -> old natural) followed by (natural -> new logical).
        from.postConcat(inverseTo)
        // distinct() stops a stroke that is in both lists from being transformed twice.
        strokes.plus(savedNote).distinct().forEach { stroke ->
            stroke.path.transform(from)
        }
        redraw()
    }

    /**
     * Rebuilds the bitmap at the new size; repeat calls with the same size do nothing.
     */
    fun resize(newWidth: Int, newHeight: Int) {
        if (newWidth <= 0 || newHeight <= 0) return
        if (newWidth == width && newHeight == height) return
        width = newWidth
        height = newHeight
        // Thicker brush on surfaces wider than 1920 px.
        brushPaint.strokeWidth = if (newWidth > 1920) 6f else 3f
        // Scales the eraser with width: 1280 px gives 54 px, 2560 px gives 108 px.
        eraserPaint.strokeWidth = newWidth * ERASER_WIDTH_RATIO
        redraw()
    }

    fun setColor(newColor: Int) {
        color = newColor or OPAQUE
    }

    fun enableBrush(enable: Boolean) {
        if (!enable) {
            endLocalStroke()
        }
        brushEnabled = enable
    }

    /**
     * Records the start in both sample and emit state, then clears moves left over from a previous
     * gesture before notifying the listener.
     */
    fun onDown(x: Float, y: Float, timeMs: Long) {
        if (width == 0 || height == 0) return
        lastSampleX = x / width
        lastSampleY = y / height
        emitPrevX = x
        emitPrevY = y
        emitHasMoved = false
        lastEmitMs = timeMs
        pendingMoves.clear()
        if (brushEnabled) {
            beginStroke(x, y)
        }
        updateEraserCursor(x, y)
        listener?.onStrokeStart(x / width, y / height)
        invalidate()
    }

    fun onMove(x: Float, y: Float, timeMs: Long) {
        if (width == 0 || height == 0) return
        updateEraserCursor(x, y)
        val nx = x / width
        val ny = y / height
        val dx = nx - lastSampleX
        val dy = ny - lastSampleY

        // MIN_SAMPLE_DIST_SQ is about 0.0045 squared, so on a 1000 px wide surface moves shorter
        // than about 4.5 px are ignored.
        if (dx * dx + dy * dy < MIN_SAMPLE_DIST_SQ) return
        lastSampleX = nx
        lastSampleY = ny

        if (brushEnabled) extendStroke(x, y) else emitSmoothedSegment(x, y, timeMs)
    }

    /**
     * Sends the batch of points queued by the moves so far; callers decide how often.
     */
    fun commitMoves() {
        flushMoves()
        invalidate()
    }

    fun onUp(x: Float, y: Float) {
        if (width == 0 || height == 0) return
        eraserCursor = null
        val finished = if (brushEnabled) finishStroke() else null
        // The throttled pointer path queues only midpoints, so the last raw point is added here to
        // reach the lift position.
        if (emitHasMoved) queueMove(emitPrevX, emitPrevY)
        flushMoves()
        listener?.onStrokeEnd(x / width, y / height)
        if (autoFade && finished != null) {
            // Remove the finished stroke after a delay.
            mainHandler.postDelayed({ fade(finished) }, AUTO_FADE_DELAY_MS)
        }
        invalidate()
    }

    /** Finishes any in-progress stroke and clears the local eraser cursor. */
    fun endLocalStroke() {
        eraserCursor = null
        val finished = current
        if (finished == null) {
            notifyDrawing(false)
            return
        }

        finishStroke()
        flushMoves()
        if (width > 0 && height > 0) {
            listener?.onStrokeEnd(finished.lastX / width, finished.lastY / height)
        }
        invalidate()
    }

    fun clear() {
        eraserCursor = null
        current = null
        strokes.clear()
        notifyDrawing(false)
        redraw()
    }

    fun undo() {
        if (strokes.isEmpty()) return
        strokes.removeAt(strokes.lastIndex)
        redraw()
    }

    fun saveNote() {
        savedNote.clear()
        savedNote.addAll(strokes)
    }

    fun restoreNote() {
        strokes.addAll(savedNote)
        redraw()
    }

    fun invalidate() {
        revision++
    }

    /**
     * Draws the accumulated annotations.
     *
     * Committed strokes come from the bitmap; the in-progress stroke is drawn as a Path on top.
     */
    fun draw(canvas: Canvas) {
        val annotations = bitmap ?: return
        // Draws into an offscreen layer, so an in-progress eraser path clears only annotation
        // pixels and not the content beneath the canvas.
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        canvas.drawBitmap(annotations, 0f, 0f, bitmapPaint)
        current?.let { canvas.drawPath(it.path, it.paint) }
        canvas.restoreToCount(layer)
    }

    /**
     * Renders everything (annotations and in-progress stroke) into [target], scaled to its size.
     */
    fun renderInto(target: Bitmap) {
        if (width == 0 || height == 0) return
        val canvas = Canvas(target)
        // Maps the view size onto the target; for example a 1280 wide view into a 640 wide bitmap
        // scales by 0.5.
        canvas.scale(target.width.toFloat() / width, target.height.toFloat() / height)
        draw(canvas)
    }

    // ---- Private helpers ----

    private fun updateEraserCursor(x: Float, y: Float) {
        eraserCursor = if (brushEnabled && eraserEnabled) Offset(x, y) else null
    }

    private fun fade(stroke: Stroke) {
        if (strokes.remove(stroke)) redraw()
    }

    private fun beginStroke(x: Float, y: Float) {
        // Each stroke copies the paint, so later color or width changes do not affect strokes
        // already made.
        val paint = if (eraserEnabled) Paint(eraserPaint) else Paint(brushPaint).apply { color = this@AnnotationState.color }
        val path = Path().apply { moveTo(x, y) }
        current = Stroke(path, paint, x, y)
        notifyDrawing(true)
    }

    private fun extendStroke(x: Float, y: Float) {
        // If no stroke is open, one starts at this point, so the first segment has zero length.
        val cur = current ?: beginStroke(x, y).let { current } ?: return
        val midX = (cur.lastX + x) * 0.5f
        val midY = (cur.lastY + y) * 0.5f
        // Midpoint smoothing: the raw sample is the control point and the curve ends halfway to
        // the new point; from (0,0) to (10,0) the curve ends at (5,0).
        cur.path.quadTo(cur.lastX, cur.lastY, midX, midY)
        queueQuad(cur.penX, cur.penY, cur.lastX, cur.lastY, midX, midY)
        cur.penX = midX
        cur.penY = midY
        cur.lastX = x
        cur.lastY = y
        cur.hasMoved = true
    }

    private fun finishStroke(): Stroke? {
        val finished = current
        if (finished != null) {
            if (finished.hasMoved) {
                // Closes the gap from the last midpoint to the final raw sample.
                finished.path.lineTo(finished.lastX, finished.lastY)
                queueMove(finished.lastX, finished.lastY)
            } else {
                // Zero-length dot
                finished.path.lineTo(finished.lastX + 0.1f, finished.lastY)
            }
            // Adds only this stroke to the existing bitmap instead of replaying every stroke.
            bitmapCanvas?.drawPath(finished.path, finished.paint)
            current = null
            strokes.add(finished)
        }
        notifyDrawing(false)
        return finished
    }

    private fun emitSmoothedSegment(x: Float, y: Float, timeMs: Long) {
        val midX = (emitPrevX + x) * 0.5f
        val midY = (emitPrevY + y) * 0.5f
        // Sends at most one point per 10 ms; skipped midpoints are not queued later.
        if (timeMs - lastEmitMs >= MIN_EMIT_INTERVAL_MS) {
            queueMove(midX, midY)
            lastEmitMs = timeMs
        }
        emitHasMoved = true
        emitPrevX = x
        emitPrevY = y
    }

    private fun queueQuad(x0: Float, y0: Float, cx: Float, cy: Float, x1: Float, y1: Float) {
        val length = hypot(cx - x0, cy - y0) + hypot(x1 - cx, y1 - cy)
        // One step per 0.25% of width: on a 1280 px surface that is 3.2 px, so a 32 px curve gives
        // 10 steps, capped at 16.
        val steps = ceil(length / (width * FLATTEN_STEP_RATIO)).toInt().coerceIn(1, MAX_FLATTEN_STEPS)
        // Starts at k = 1 because the curve's start was already queued as the end of the previous
        // segment.
        for (k in 1..steps) {
            val t = k.toFloat() / steps
            val u = 1 - t
            queueMove(
                u * u * x0 + 2 * u * t * cx + t * t * x1,
                u * u * y0 + 2 * u * t * cy + t * t * y1,
            )
        }
    }

    /**
     * Buffers a point on the outgoing stroke in normalized coordinates until [flushMoves].
     */
    private fun queueMove(x: Float, y: Float) {
        pendingMoves += x / width
        pendingMoves += y / height
    }

    private fun flushMoves() {
        if (pendingMoves.isEmpty()) return
        val points = pendingMoves.toFloatArray()
        pendingMoves.clear()
        listener?.onStrokeMove(points)
    }

    private fun notifyDrawing(drawing: Boolean) {
        // Reports only real changes, so repeated false calls from clear and endLocalStroke notify
        // once.
        if (localDrawing != drawing) {
            localDrawing = drawing
            listener?.onDrawingChanged(drawing)
        }
    }

    private fun redraw() {
        if (width == 0 || height == 0) return
        // Replaces the whole bitmap and canvas, so later finishStroke calls draw onto the new one.
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        for (stroke in strokes) {
            canvas.drawPath(stroke.path, stroke.paint)
        }
        bitmap = bmp
        bitmapCanvas = canvas
        invalidate()
    }

    private companion object {
        private const val OPAQUE = 0xFF shl 24
        private const val UNKNOWN_ROTATION = -1
        
        private const val MIN_EMIT_INTERVAL_MS = 10L
        private const val MIN_SAMPLE_DIST_SQ = 0.00002f
        private const val FLATTEN_STEP_RATIO = 0.0025f
        private const val MAX_FLATTEN_STEPS = 16
        private const val ERASER_WIDTH_RATIO = 54f / 1280f
        private const val AUTO_FADE_DELAY_MS = 1000L

        /**
         * Maps logical coordinates for [rotation] (a quarter, half or three-quarter turn) to the
         * natural orientation.
         * Any other rotation gives the identity matrix.
         */
        fun logicalToNatural(rotation: Int, w0: Int, h0: Int): Matrix {
            val w = w0.toFloat()
            val h = h0.toFloat()
            val values = when (rotation) {
                // Row-major 3x3. A quarter turn maps (x, y) to (w - y, x), so (0, 0) goes to (w, 0).
                Surface.ROTATION_90 -> floatArrayOf(0f, -1f, w, 1f, 0f, 0f, 0f, 0f, 1f)
                // A half turn maps (x, y) to (w - x, h - y).
                Surface.ROTATION_180 -> floatArrayOf(-1f, 0f, w, 0f, -1f, h, 0f, 0f, 1f)
                // Three quarters maps (x, y) to (y, h - x), so (0, 0) goes to (0, h).
                Surface.ROTATION_270 -> floatArrayOf(0f, 1f, 0f, -1f, 0f, h, 0f, 0f, 1f)
                else -> return Matrix() 
            }
            return Matrix().apply { setValues(values) }
        }
    }
}

/*
 * Checks under Robolectric, with native graphics, that the annotation state's clear step cannot be
 * undone. Two dots are drawn, then cleared, then undo is called, and both dot pixels must still
 * read transparent. The helpers draw a dot as a down and up event at a pixel's centre. They read a
 * colour by rendering the state into a new bitmap of the same size.
 */
package com.melvonex.garvodex

import android.graphics.Bitmap
import android.graphics.Color
import android.view.Surface
import com.melvonex.garvodex.ui.annotation.AnnotationState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The rules of the annotation strokes the mirror overlay draws. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AnnotationStateTest {
    /**
     * Brush on, sized and set to rotation 0 at 100x200; pixel() renders into a bitmap of this same
     * 100x200 size.
     */
    private val state = AnnotationState(RED).apply {
        enableBrush(true)
        resize(100, 200)
        rotateTo(Surface.ROTATION_0, 100, 200)
    }

    @Test
    fun undoAfterClearBringsNothingBack() {
        stroke(10f, 20f)
        stroke(50f, 50f)
        state.clear()
        state.undo()
        assertEquals(TRANSPARENT, pixel(10, 20))
        assertEquals(TRANSPARENT, pixel(50, 50))
    }

    /** A finger-tip dot on the pixel (x, y). */
    private fun stroke(x: Float, y: Float) {
        // The half-pixel offset puts the touch at the centre of pixel (x, y): for (10, 20) both
        // events land at (10.5, 20.5).
        state.onDown(x + 0.5f, y + 0.5f, 0)
        state.onUp(x + 0.5f, y + 0.5f)
    }

    /** The colour shown at (x, y). */
    private fun pixel(x: Int, y: Int): Int {
        // A new ARGB_8888 bitmap starts fully transparent on each call, so any colour read comes
        // from renderInto alone.
        val shown = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)
        state.renderInto(shown)
        return shown.getPixel(x, y)
    }

    private companion object {
        val RED = Color.RED
        const val TRANSPARENT = Color.TRANSPARENT
    }
}

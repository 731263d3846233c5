/*
 * Robolectric tests with native graphics that drive the cast service's annotation overlay through
 * Compose semantics; every test begins with startMirroring from MirroringSteps. The overlay is two
 * windows taken from castWindows by their layout params: the toolbar by CENTER_VERTICAL|END
 * gravity, and the drawing canvas by FLAG_LAYOUT_NO_LIMITS. tap clicks the nth clickable node in
 * the toolbar window, so the companion constants are positions counted from the top. shown draws
 * the canvas window into a bitmap and reads one pixel, which lets strokes be checked by colour.
 */
package com.melvonex.garvodex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import nss.translator.PMDesktop.SoundManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.device.ShadowFramedImageReader
import stubs.device.ShadowProjectedScreen

/** The annotation overlay the cast service shows while the phone mirrors. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AnnotationOverlayTest : MirroringSteps() {
    // --- the jobs -------------------------------------------------------------------------------

    @Test
    fun theToggleCollapsesAndExpandsTheToolbarAndDragsItUpAndDown() {
        startMirroring()
        // Seven clickable nodes are POINTER to SAVE; the corner toggle is not among them, since
        // collapsing leaves none.
        assertEquals(7, buttons().size)
        toolbar().performTouchInput { click(Offset(width - 5f, 5f)) }
        assertEquals(0, buttons().size)
        toolbar().performTouchInput { click(Offset(width - 5f, 5f)) }
        assertEquals(7, buttons().size)
        // A press that moves 100 px before release drags instead of toggling: the window's y
        // follows the finger, and the buttons stay shown.
        toolbar().performTouchInput { down(Offset(width - 5f, 5f)); moveBy(Offset(0f, 100f)); up() }
        assertEquals(100, params(toolbarWindow()).y)
        assertEquals(7, buttons().size)
    }

    @Test
    fun pointerModeLeavesTheScreenToTouchesAndTheBrushTakesThem() {
        startMirroring()
        // In pointer mode the canvas window is gone, so touches reach the mirrored screen; picking
        // the brush brings it back.
        assertEquals(View.GONE, canvasWindow().visibility)
        tap(BRUSH)
        assertEquals(View.VISIBLE, canvasWindow().visibility)
        tap(POINTER)
        assertEquals(View.GONE, canvasWindow().visibility)
    }

    @Test
    fun strokesAreDrawnInTheColoursPickedFromThePalette() {
        startMirroring()
        pick(RED_SWATCH)
        stroke(100f)
        pick(GREEN_SWATCH)
        stroke(200f)
        // Each stroke runs from x 50 to 150 at its y, so (100, 100) lies on the red stroke and
        // (100, 200) on the green one.
        assertEquals(Color.RED, shown(100, 100))
        assertEquals(Color.GREEN, shown(100, 200))
    }

    @Test
    fun undoTakesBackTheLastStroke() {
        startMirroring()
        tap(BRUSH)
        stroke(100f)
        stroke(200f)
        tap(UNDO)
        // Only the later stroke at y 200 is taken back; the first keeps the brush's starting
        // colour.
        assertEquals(ORANGE, shown(100, 100))
        assertEquals(Color.TRANSPARENT, shown(100, 200))
    }

    @Test
    fun theEraserRubsOutWhatItCrosses() {
        startMirroring()
        tap(BRUSH)
        stroke(100f)
        stroke(200f)
        tap(ERASER)
        // The eraser's path over y 100 clears that stroke and leaves the one at y 200.
        stroke(100f)
        assertEquals(Color.TRANSPARENT, shown(100, 100))
        assertEquals(ORANGE, shown(100, 200))
    }

    @Test
    fun clearAsksFirstAndDeleteWipesEveryStroke() {
        startMirroring()
        tap(BRUSH)
        stroke(100f)
        tap(CLEAR)
        compose.onNodeWithText(text(R.string.clear_annotations_message)).assertExists()
        // While the confirmation is open, nothing has been wiped yet.
        assertEquals(ORANGE, shown(100, 100))
        // ignoreCase lets the match hold whatever case the dialog shows the label in.
        compose.onNode(hasText(text(R.string.delete), ignoreCase = true) and hasClickAction()).performClick()
        compose.waitForIdle()
        assertEquals(Color.TRANSPARENT, shown(100, 100))
        assertTrue(compose.onAllNodes(hasText(text(R.string.clear_annotations_message))).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun strokesFollowTheDisplayWhenItTurns() {
        startMirroring()
        tap(BRUSH)
        stroke(100f)
        RuntimeEnvironment.setQualifiers("+land")
        compose.waitForIdle()
        // A quarter turn: the stroke across x 50..150 at y 100 now stands at x 100, y 170..270.
        assertEquals(ORANGE, shown(100, 220))
        assertEquals(Color.TRANSPARENT, shown(100, 100))
    }

    @Test
    fun theVolumeSliderSetsAndStoresTheCastVolume() {
        // Starting at 0.5 means a result of 0 can only come from the slider.
        app.preferences.castVolume = 0.5f
        startMirroring()
        tap(VOLUME)
        // The slider's bottom end, just above the panel's 12dp padding: the volume's low end.
        val size = buttons()[POINTER].boundsInRoot.width
        val dp = app.resources.displayMetrics.density
        // x is 8dp in plus half a button, the column's centre; y is seven button heights less
        // 12dp, so with size 40 px and dp 1 the tap lands at (28, 268).
        toolbar().performTouchInput { click(Offset(8 * dp + size / 2, size * 7 + dp - 13 * dp)) }
        assertEquals(0f, app.preferences.castVolume, 0.05f)
        // The capture gain follows the stored volume, within the same 0.05.
        assertEquals(0f, SoundManager.GetCaptureGain(), 0.05f)
    }

    /**
     * These shadows let the test hand the screen capture a frame.
     */
    @Test
    @Config(shadows = [ShadowProjectedScreen::class, ShadowFramedImageReader::class])
    fun saveWritesAPictureOfTheScreenWithItsStrokes() {
        startMirroring()
        pick(RED_SWATCH)
        stroke(100f)
        tap(SAVE)
        // The phone draws its next frame.
        ShadowProjectedScreen.composeFrame()
        // Saving finishes off the test thread; the toast that starts with "Snap :" is the sign it
        // is done.
        await { ShadowToast.getTextOfLatestToast()?.startsWith("Snap :") == true }
        val picture = shadowOf(app.contentResolver).insertStatements.last()
        // The file name is GARVODEX, eight digits, an underscore, six digits and .jpeg.
        assertTrue(picture.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("GARVODEX\\d{8}_\\d{6}\\.jpeg")))
        val bytes = app.contentResolver.openInputStream(picture.uri)!!.use { it.readBytes() }
        val saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The capture size: the 320x470 screen in multiples of 16, so the stroke at y 100 is at 99.
        assertEquals(listOf(320, 464), listOf(saved.width, saved.height))
        val red = saved.getPixel(100, 99)
        // JPEG is lossy, so the pixel is checked by channel ranges, not equality; the hex value is
        // the failure message.
        assertTrue(Integer.toHexString(red), Color.red(red) > 200 && Color.green(red) < 60 && Color.blue(red) < 60)
    }

    // --- the rules they rest on -----------------------------------------------------------------

    @Test
    fun withoutAudioTheToolbarOffersNoVolume() {
        startMirroring(audio = false)
        // With audio off, the volume button is dropped and the other six remain.
        assertEquals(6, buttons().size)
    }

    // --- as the user and the system do it ---------------------------------------------------------

    /** Opens the palette (selecting the brush first) and taps the swatch given. */
    private fun pick(swatch: Int) {
        // From pointer mode the first tap picks the brush; tapping the picked brush then opens the
        // palette.
        if (canvasWindow().visibility != View.VISIBLE) tap(BRUSH)
        tap(BRUSH)
        tap(swatch)
    }

    /** A finger drawn across the screen from x 50 to 150 at the height given. */
    private fun stroke(y: Float) {
        // The canvas window's own root gets the touches; the middle point makes the path more than
        // a single segment.
        compose.onNode(inWindow(canvasWindow()) and isRoot()).performTouchInput {
            down(Offset(50f, y)); moveTo(Offset(100f, y)); moveTo(Offset(150f, y)); up()
        }
        compose.waitForIdle()
    }

    /** The colour the annotation canvas shows at (x, y). */
    private fun shown(x: Int, y: Int): Int {
        val window = canvasWindow()
        // ARGB_8888 keeps alpha, so an empty spot reads as Color.TRANSPARENT.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        return bitmap.getPixel(x, y)
    }

    private fun tap(button: Int) {
        // The index counts clickable nodes in the toolbar window in tree order, which is top to
        // bottom.
        compose.onAllNodes(inWindow(toolbarWindow()) and hasClickAction())[button].performClick()
        compose.waitForIdle()
    }

    private fun toolbar() = compose.onNode(inWindow(toolbarWindow()) and isRoot())

    private fun buttons() = compose.onAllNodes(inWindow(toolbarWindow()) and hasClickAction()).fetchSemanticsNodes()

    /**
     * Several windows each hold a Compose root, so a node belongs to a window when that window is
     * its root view or one of the root's parents.
     */
    private fun inWindow(window: View) = SemanticsMatcher("in window $window") { node ->
        generateSequence((node.root as? ViewRootForTest)?.view) { it.parent as? View }.any { it == window }
    }

    private fun params(view: View) = view.layoutParams as WindowManager.LayoutParams

    /**
     * single fails the test unless exactly one cast window matches.
     */
    private fun toolbarWindow() = castWindows().single { params(it).gravity == (Gravity.CENTER_VERTICAL or Gravity.END) }

    private fun canvasWindow() =
        castWindows().single { params(it).flags and WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS != 0 }

    private companion object {
        // The toolbar's buttons from the top, and the palette's swatches before them when it is open.
        const val POINTER = 0
        const val BRUSH = 1
        const val UNDO = 2
        const val ERASER = 3
        const val CLEAR = 4
        const val VOLUME = 5
        const val SAVE = 6
        /**
         * Swatch positions reuse the button numbers, since an open palette puts its swatches ahead
         * of the buttons.
         */
        const val RED_SWATCH = 1
        const val GREEN_SWATCH = 3
        // The brush's first colour.
        const val ORANGE = 0xFFEF963F.toInt()
    }
}

package com.melvonex.garvodex

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.util.concurrent.ExecutionException
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

/**
 * Starts the app under Robolectric: the real GarvoDexApplication and MainActivity, lets the launch
 * screen finish, prints the text of the screen reached and saves a PNG of it under
 * target/screenshots. Not run by a plain `mvn test` (its name matches no Surefire pattern):
 *
 *   mvn -q test -Dtest=StartApp
 *   mvn -q test -Dtest=StartApp -Dsteps="click:Settings,type:Living Room,click:Apply"
 *
 * Each step clicks the node with that text, or types the text into the first text field, and
 * prints the screen again.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: MainActivity

    @Test
    fun start() {
        // The phone's user has allowed the overlay in the system settings the app sends them to
        // (no step can reach that screen).
        ShadowSettings.setCanDrawOverlays(true)
        activity = launchApp()
        compose.mainClock.advanceTimeBy(LAUNCH_MS)
        show("start")
        System.getProperty("steps").orEmpty().split(',').filter { it.isNotBlank() }
            .forEachIndexed { i, step ->
                println("--- $step")
                val text = step.substringAfter(':')
                if (step.startsWith("type:")) {
                    compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(text)
                } else {
                    compose.onNodeWithText(text).performClick()
                }
                compose.mainClock.advanceTimeBy(STEP_MS)
                show("step-${i + 1}")
            }
    }

    private fun show(name: String) {
        compose.waitForIdle()
        // The activity's window first, then each dialog or popup window over it.
        val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true)
        roots.fetchSemanticsNodes().indices.forEach { i ->
            val lines = mutableListOf<String>()
            collect(roots[i].fetchSemanticsNode(), lines)
            val png = File("target/screenshots/$name${if (i == 0) "" else "-window$i"}.png")
            png.parentFile.mkdirs()
            png.outputStream().use {
                image(roots[i]).compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("=== ${if (i == 0) "screen" else "window over it"} ($png)")
            lines.forEach { println("  $it") }
        }
    }

    /**
     * Robolectric's screenshot of a lone full-screen window (taken for a screen with a SurfaceView)
     * calls List.getFirst, which Java 17 lacks; the activity's window is drawn instead.
     */
    private fun image(root: SemanticsNodeInteraction): Bitmap = try {
        root.captureToImage().asAndroidBitmap()
    } catch (e: ExecutionException) {
        if (e.cause !is NoSuchMethodError) throw e
        val view = activity.window.decorView
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach { collect(it, out) }
    }

    private companion object {
        const val LAUNCH_MS = 1500L
        const val STEP_MS = 500L
    }
}

package com.melvonex.garvodex

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import java.io.File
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
 * Each step clicks the node with that text, types the text into the first text field, or taps the
 * point XxY (in dp of the topmost window's PNG), and prints the screen again once it has settled.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // The phone's user has allowed the overlay in the system settings the app sends them to
        // (no step can reach that screen).
        ShadowSettings.setCanDrawOverlays(true)
        launchApp()
        compose.mainClock.advanceTimeBy(LAUNCH_MS)
        show("start")
        System.getProperty("steps").orEmpty().split(',').filter { it.isNotBlank() }
            .forEachIndexed { i, step ->
                println("--- $step")
                val text = step.substringAfter(':')
                when (step.substringBefore(':')) {
                    "type" -> compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(text)
                    "tap" -> compose.onAllNodes(isRoot()).onLast().performTouchInput {
                        val (x, y) = text.split('x').map { it.trim().toFloat().dp.toPx() }
                        click(Offset(x, y))
                    }
                    else -> compose.onNodeWithText(text).performClick()
                }
                compose.mainClock.advanceTimeBy(STEP_MS)
                settle()
                show("step-${i + 1}")
            }
    }

    /** Lets work off the main thread (a login, a search) land: until the text stays the same for a second. */
    private fun settle() {
        var last = ""
        var same = 0
        repeat(SETTLE_POLLS) {
            Thread.sleep(POLL_MS)
            compose.waitForIdle()
            val now = texts().toString()
            same = if (now == last) same + 1 else 0
            if (same == STABLE_POLLS) return
            last = now
        }
    }

    private fun texts() = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
        .map { mutableListOf<String>().also { lines -> collect(it, lines) } }

    private fun show(name: String) {
        compose.waitForIdle()
        // The activity's window first, then each dialog or popup window over it.
        val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true)
        texts().forEachIndexed { i, lines ->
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
     * The root's own window, drawn: Robolectric's screenshot of a dialog shows the screen under it,
     * and of a lone full-screen window (a screen with a SurfaceView) calls List.getFirst, which
     * Java 17 lacks.
     */
    private fun image(root: SemanticsNodeInteraction): Bitmap {
        val view = (root.fetchSemanticsNode().root as ViewRootForTest).view.rootView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach { collect(it, out) }
    }

    private companion object {
        const val LAUNCH_MS = 1500L
        const val STEP_MS = 500L
        const val POLL_MS = 100L
        const val STABLE_POLLS = 10
        const val SETTLE_POLLS = 100
    }
}

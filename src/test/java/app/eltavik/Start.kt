/*
 * Writes artifacts of the app's start and makes no assertions. The first part walks the settings
 * screen's semantics tree and writes each Text entry on its own line to settings.txt. The second
 * part starts a keyboard on an editor holding "Hello", waits for suggestion chips, and draws the
 * panel into a PNG. NATIVE graphics mode lets the canvas draw real pixels.
 */
package app.eltavik

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.eltavik.settings.SettingsActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric: the settings screen and the keyboard on an editor.
 * Writes target/start/keyboard.png and target/start/settings.txt (the composed screen's texts).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // The path is relative to the working directory that the tests run in.
        val out = File("target/start").apply { mkdirs() }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Runs pending main-looper work so the composition exists before the walk.
        shadowOf(Looper.getMainLooper()).idle()
        val texts = ArrayList<String>()
        // Only Text is collected, not content descriptions, unlike Screen.text.
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts.add(it.text) }
            node.children.forEach(::walk)
        }
        val composeView = Harness.allViews(settings.window.decorView).filterIsInstance<ViewRootForTest>().first()
        walk(composeView.semanticsOwner.unmergedRootSemanticsNode)
        File(out, "settings.txt").writeText(texts.joinToString("\n") + "\n")

        val keyboard = Harness.keyboard(text = "Hello")
        val panel = keyboard.panel
        // Drawing waits for chips so the picture includes the suggestion strip.
        Harness.waitFor { keyboard.service.suggestionRow().chips.isNotEmpty() }
        // The bitmap takes the panel's laid-out size, and Bitmap.createBitmap throws if either
        // dimension is zero.
        val bitmap = Bitmap.createBitmap(panel.width, panel.height, Bitmap.Config.ARGB_8888)
        panel.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 has no effect.
        File(out, "keyboard.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${out.absolutePath}/keyboard.png and settings.txt (${texts.size} texts)")
    }
}

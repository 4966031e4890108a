/*
 * Tests the suggestion strip and the clipboard list on a Harness keyboard. Text is copied through
 * the system ClipboardManager, chips are pressed with kb.press (optionally held or dragged by dy),
 * and other strip items are found by their text through stripViews and clicked. Expected strings
 * come from TextOps.cleanSnippet and TextOps.label, so they follow those rules rather than fixed
 * literals.
 */
package app.eltavik

import android.content.ClipData
import android.content.ClipboardManager
import android.view.MotionEvent
import app.eltavik.Harness.idle
import app.eltavik.data.Prefs
import app.eltavik.keyboard.KeyKind
import app.eltavik.logic.TextOps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The strip above the keys and the clipboard list, through the service on an editor. */
@RunWith(RobolectricTestRunner::class)
class StripTest {
    private fun copy(kb: Harness.Keyboard, text: String) {
        // The clip is plain text with an empty label, and idling afterwards lets the change reach
        // the keyboard before the next step.
        kb.service.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", text))
        idle()
    }

    @Test
    fun copiedTextMakesClipChipThatInserts() {
        val kb = Harness.keyboard()
        copy(kb, "copied text")
        // The chip shows the cleaned snippet, and pressing it is expected to insert that text
        // cleaned once more.
        val chipText = TextOps.cleanSnippet("copied text")!!
        kb.press(kb.chip(chipText))
        assertEquals(TextOps.cleanSnippet(chipText), kb.text)
    }

    @Test
    fun clipChipSwipedUpIsDismissed() {
        val kb = Harness.keyboard()
        copy(kb, "copied text")
        kb.press(kb.chip(TextOps.cleanSnippet("copied text")!!), dy = 300f)
        // Dragging the chip should remove the clip chip and leave no status text.
        Harness.waitFor { kb.service.suggestionRow().clip == null }
        assertEquals(null, kb.service.status())
    }

    @Test
    fun holdingSpaceOpensClipboardList() {
        val kb = Harness.keyboard()
        copy(kb, "first clip")
        copy(kb, "second clip")
        // The hold lasts 10 ms longer than the spaceHoldMs pref, so it crosses the threshold, and
        // no space is typed.
        val (x, y) = kb.keyCenter(KeyKind.SPACE)
        kb.touch(MotionEvent.ACTION_DOWN, x, y)
        idle(Prefs.spaceHoldMs(kb.service).toLong() + 10)
        kb.touch(MotionEvent.ACTION_UP, x, y)
        assertEquals("", kb.text)
        // Rows are found by their labels, which TextOps.label builds with a limit of 60.
        val first = TextOps.label("first clip", 60)
        val second = TextOps.label("second clip", 60)
        assertTrue(kb.stripViews(first).isNotEmpty() && kb.stripViews(second).isNotEmpty())
        kb.stripViews(first).single().performClick()
        idle()
        assertEquals(TextOps.cleanSnippet("first clip"), kb.text)
        // After one entry is used, that row is expected to be gone from the strip.
        assertTrue(kb.stripViews(first).isEmpty())

        kb.touch(MotionEvent.ACTION_DOWN, x, y)
        idle(Prefs.spaceHoldMs(kb.service).toLong() + 10)
        kb.touch(MotionEvent.ACTION_UP, x, y)
        // The first × is expected to delete "second clip", leaving only "first clip".
        kb.stripViews("\u00d7").first().performClick()
        assertEquals(listOf("first clip"), kb.service.clipboardItems())
        kb.stripViews("Clear all").single().performClick()
        assertTrue(kb.service.clipboardItems().isEmpty())
        assertTrue(kb.stripViews("Nothing copied yet").isNotEmpty())
        // Clearing the list also removes the clip chip.
        Harness.waitFor { kb.service.suggestionRow().clip == null }
    }

    @Test
    fun correctionChipReplacesWord() {
        val kb = Harness.keyboard()
        kb.type("teh ")
        kb.press(kb.chip("the"))
        assertEquals("the ", kb.text)
    }

    @Test
    fun holdSavesChipAndSwipeUpForgetsIt() {
        val kb = Harness.keyboard()
        kb.type("garden ")
        // Holding 10 ms past the longPressMs pref saves the word, and dragging the same chip
        // forgets it.
        kb.press(kb.chip("garden"), holdMs = Prefs.longPressMs(kb.service).toLong() + 10)
        assertEquals("Saved", kb.service.status())
        assertTrue(Prefs.isSaved(kb.service, "garden"))
        idle(1200)
        kb.press(kb.chip("garden"), dy = 300f)
        assertFalse(Prefs.isSaved(kb.service, "garden"))
        assertEquals("Removed", kb.service.status())
    }

    @Test
    fun pasteKeyInsertsClipOrShowsWhyNot() {
        // The pref is set before the keyboard is built, so the strip includes a Paste item.
        Prefs.setPasteButton(RuntimeEnvironment.getApplication(), true)
        val kb = Harness.keyboard()
        kb.stripViews("Paste").single().performClick()
        assertTrue(kb.stripViews("Nothing to paste").isNotEmpty())
        assertEquals("", kb.text)
        // Surrounding spaces are expected to be trimmed on paste.
        copy(kb, "  pasted words ")
        kb.stripViews("Paste").single().performClick()
        assertEquals("pasted words", kb.text)
    }

    @Test
    fun copyKeyCopiesSelection() {
        val kb = Harness.keyboard(text = "pick me")
        kb.editor.setSelection(0, 4)
        // The selection change is reported by hand: old 7..7, new 0..4, and -1 for no composing
        // region.
        kb.service.onUpdateSelection(7, 7, 0, 4, -1, -1)
        kb.stripViews("Copy").single().performClick()
        val clip = kb.service.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("pick", clip.getItemAt(0).text.toString())
        // The copy is expected both on the system clipboard and at the head of the service's own
        // clipboard list.
        assertEquals("pick", kb.service.clipboardItems().first())
    }
}

/*
 * Each test builds a fresh keyboard through Harness, drives it by touching key centres and then
 * checks the editor text, the key events sent or the stored Prefs. Taps idle the looper so that
 * work posted by the service is done before the assertions; gestures built from raw touches idle
 * explicitly.
 */
package app.eltavik

import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import app.eltavik.Harness.idle
import app.eltavik.data.Dictionary
import app.eltavik.data.Prefs
import app.eltavik.keyboard.KeyKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The key panel through the service on an editor, touched where its keys are drawn. */
@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    @Test
    fun shiftCapitalisesOnceThenLocks() {
        val kb = Harness.keyboard()
        // One shift capitalises only the next letter, which gives Hi.
        kb.tap(KeyKind.SHIFT)
        kb.type("hi")
        assertEquals("Hi", kb.text)
        // Two shifts in a row lock capitals, so both letters of ok come out upper case.
        kb.tap(KeyKind.SHIFT)
        kb.tap(KeyKind.SHIFT)
        kb.type("ok")
        assertEquals("HiOK", kb.text)
    }

    @Test
    fun longPressTypesCorner() {
        val kb = Harness.keyboard()
        val (x, y) = kb.keyCenter(KeyKind.CHAR, "q")
        kb.touch(MotionEvent.ACTION_DOWN, x, y)
        // Holding 10 ms past the long-press delay fires the key's corner symbol, which is @ for q.
        idle(Prefs.longPressMs(kb.service).toLong() + 10)
        kb.touch(MotionEvent.ACTION_UP, x, y)
        assertEquals("@", kb.text)
    }

    @Test
    fun modeSwitchesLayersAndNumberFieldsStartOnDigits() {
        val kb = Harness.keyboard()
        // The 123 layer holds £, and ABC returns to the letters.
        kb.tap(KeyKind.MODE, "123")
        kb.tap(KeyKind.CHAR, "£")
        kb.tap(KeyKind.MODE, "ABC")
        kb.tap(KeyKind.CHAR, "a")
        assertEquals("£a", kb.text)
        val digits = Harness.keyboard(inputType = InputType.TYPE_CLASS_PHONE)
        // A phone field's starting layer is recognised by the presence of a SETTINGS key.
        assertTrue(digits.panel.keyArea.keys.any { it.spec.kind == KeyKind.SETTINGS })
    }

    @Test
    fun backspaceDeletesCharThenSwipeDeletesWords() {
        val kb = Harness.keyboard(text = "one two three")
        kb.tap(KeyKind.BACKSPACE)
        assertEquals("one two thre", kb.text)
        val (x, y) = kb.keyCenter(KeyKind.BACKSPACE)
        val width = kb.panel.keyArea.keys.first { it.spec.kind == KeyKind.BACKSPACE }.rect.width()
        kb.touch(MotionEvent.ACTION_DOWN, x, y)
        // Dragging 2.2 key widths to the left deletes nothing while the finger stays down.
        kb.touch(MotionEvent.ACTION_MOVE, x - width * 2.2f, y)
        assertEquals("one two thre", kb.text)
        kb.touch(MotionEvent.ACTION_UP, x - width * 2.2f, y)
        idle()
        // Lifting then removes the last two words, leaving one with its trailing space.
        assertEquals("one ", kb.text)
    }

    @Test
    fun backspaceTakesWholeEmojiOrSelectionAndDelDeletesForward() {
        // The last two UTF-16 units form one character, and a single backspace removes both.
        val kb = Harness.keyboard(text = "ab\uD83D\uDE00")
        kb.tap(KeyKind.BACKSPACE)
        assertEquals("ab", kb.text)
        kb.editor.setSelection(0, 1)
        // With a selection, backspace removes only the selected a.
        kb.tap(KeyKind.BACKSPACE)
        assertEquals("b", kb.text)
        kb.editor.setSelection(0)
        // DEL deletes forward from a cursor at 0.
        kb.tap(KeyKind.DEL)
        assertEquals("", kb.text)
    }

    @Test
    fun swipeUpClearsFieldAndUndoRestores() {
        val kb = Harness.keyboard(text = "keep this")
        val (x, y) = kb.keyCenter(KeyKind.BACKSPACE)
        kb.touch(MotionEvent.ACTION_DOWN, x, y)
        // A 400-pixel upward swipe from backspace clears the whole field, and the Undo view in the
        // strip puts the text back.
        kb.touch(MotionEvent.ACTION_MOVE, x, y - 400)
        kb.touch(MotionEvent.ACTION_UP, x, y - 400)
        idle()
        assertEquals("", kb.text)
        kb.stripViews("Undo").single().performClick()
        idle()
        assertEquals("keep this", kb.text)
    }

    @Test
    fun enterPerformsActionOrTypesNewLine() {
        val kb = Harness.keyboard(imeOptions = EditorInfo.IME_ACTION_SEND)
        var action = -1
        kb.editor.setOnEditorActionListener { _, id, _ -> action = id; true }
        // IME_ACTION_SEND labels the enter key send, and pressing it performs the action on the
        // editor.
        assertEquals("send", kb.service.enterLabel())
        kb.tap(KeyKind.ENTER)
        assertEquals(EditorInfo.IME_ACTION_SEND, action)
        // A multi-line field with IME_FLAG_NO_ENTER_ACTION gets a newline instead.
        val multi = Harness.keyboard(inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION, text = "a")
        multi.tap(KeyKind.ENTER)
        assertEquals("a\n", multi.text)
    }

    @Test
    fun glideOverLettersCommitsWordAndOffersOthers() {
        // Swipe typing is switched on before the keyboard is built, and the dictionary is loaded
        // so that glides resolve to words.
        Prefs.setSwipeTyping(RuntimeEnvironment.getApplication(), true)
        val kb = Harness.keyboard()
        Dictionary.load(kb.service)
        fun glide(word: String) {
            val path = word.map { kb.keyCenter(KeyKind.CHAR, it.toString()) }
            kb.touch(MotionEvent.ACTION_DOWN, path[0].first, path[0].second)
            for (i in 1 until path.size) {
                // Four moves between each pair of letter centres, at 25, 50, 75 and 100 per cent
                // of the way.
                for (step in 1..4) {
                    val f = step / 4f
                    kb.touch(MotionEvent.ACTION_MOVE, path[i - 1].first + (path[i].first - path[i - 1].first) * f, path[i - 1].second + (path[i].second - path[i - 1].second) * f)
                }
            }
            kb.touch(MotionEvent.ACTION_UP, path.last().first, path.last().second)
            idle()
        }
        glide("hello")
        // A glide commits its word with a trailing space.
        assertEquals("hello ", kb.text)
        // Pressing the help suggestion replaces the committed hello.
        kb.press(kb.stripViews("help").single())
        assertEquals("help ", kb.text)
        glide("world")
        glide("water")
        assertEquals("help world water ", kb.text)
    }

    @Test
    fun terminalKeySendsCodeWithCtrl() {
        Prefs.setTerminalKeys(RuntimeEnvironment.getApplication(), true)
        val kb = Harness.keyboard()
        kb.tap(KeyKind.MODE, "123")
        kb.tap(KeyKind.TERMINAL)
        kb.tap(KeyKind.PCKEY, "Ctrl")
        kb.tap(KeyKind.PCKEY, "\u2190")
        // Ctrl sends its own CTRL_LEFT down before the arrow, and the arrow's events carry the
        // ctrl meta state.
        val downs = kb.sent.filter { it.action == KeyEvent.ACTION_DOWN }.map { it.keyCode }
        assertEquals(listOf(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_DPAD_LEFT), downs)
        assertTrue(kb.sent.last { it.keyCode == KeyEvent.KEYCODE_DPAD_LEFT }.isCtrlPressed)
        // Ctrl applies once: the Tab that follows is sent with no CTRL_LEFT among the last two
        // events.
        kb.tap(KeyKind.PCKEY, "Tab")
        assertEquals(KeyEvent.KEYCODE_TAB, kb.sent.last { it.action == KeyEvent.ACTION_DOWN }.keyCode)
        assertFalse(kb.sent.takeLast(2).any { it.keyCode == KeyEvent.KEYCODE_CTRL_LEFT })
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land")
    fun floatingCardMovesToTheSideItIsDroppedOn() {
        // The landscape qualifiers produce a floating card narrower than the panel, and the card's
        // first child is the grip.
        Prefs.setFloatLandscape(RuntimeEnvironment.getApplication(), true)
        val kb = Harness.keyboard()
        val card = kb.panel.getChildAt(0) as android.view.ViewGroup
        val rect = kb.panel.floatingCardRect()
        assertTrue(rect.width() in 1 until kb.panel.width)
        assertEquals(card.width, rect.width())
        val grip = card.getChildAt(0)
        fun drag(action: Int, x: Float) = MotionEvent.obtain(0, 0, action, x, 5f, 0).also { grip.dispatchTouchEvent(it) }
        // Dragging the grip from x 900 to x 100 drops the card on the left and stores left.
        drag(MotionEvent.ACTION_DOWN, 900f)
        drag(MotionEvent.ACTION_MOVE, 100f)
        drag(MotionEvent.ACTION_UP, 100f)
        assertEquals("left", Prefs.floatSide(kb.service))
    }
}

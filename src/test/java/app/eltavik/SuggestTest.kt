/*
 * Checks the chips that the service builds from the bundled dictionary and from learned word
 * counts. Each test types through a Harness keyboard and reads suggestionRow(), using waitFor
 * where a chip appears only after the typing.
 */
package app.eltavik

import android.text.InputType
import android.view.inputmethod.EditorInfo
import app.eltavik.data.Dictionary
import app.eltavik.data.Prefs
import app.eltavik.logic.ChipKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The strip's rows as the service builds them from the shipped assets and what was learned. */
@RunWith(RobolectricTestRunner::class)
class SuggestTest {
    @Test
    fun unknownJoinedWordOffersSplitAndLine() {
        // A word typed elsewhere is learned on space and then counts as known, so this field asks
        // for no learning.
        val kb = Harness.keyboard(imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING)
        // The split suggestion depends on "this" being a dictionary word.
        assertTrue(Dictionary.words.first() == "the" && "this" in Dictionary.words)
        kb.type("butthis ")
        // The split chip replaces the joined word and keeps the trailing space.
        kb.press(kb.chip("but this"))
        assertEquals("but this ", kb.text)
        Harness.waitFor { kb.service.suggestionRow().chips.any { it.kind == ChipKind.LINE } }
        // The LINE chip carries the whole line as typed after the split.
        assertEquals("but this", kb.service.suggestionRow().chips.first { it.kind == ChipKind.LINE }.text)
    }

    @Test
    fun wordsTypedAreLearnedExceptInPasswordFields() {
        // In a password field typing learns nothing and shows no chips.
        val secret = Harness.keyboard(inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        secret.type("garden ")
        assertFalse("garden" in Prefs.wordCounts(secret.service))
        assertTrue(secret.service.suggestionRow().chips.isEmpty())
        val kb = Harness.keyboard()
        kb.type("garden ")
        // One typed word followed by a space counts exactly once.
        assertEquals(1, Prefs.wordCounts(kb.service)["garden"])
        kb.tap(app.eltavik.keyboard.KeyKind.ENTER)
        Harness.waitFor { kb.service.suggestionRow().chips.firstOrNull()?.text == "garden" }
    }

    @Test
    fun savedWordIsMarkedOnItsChip() {
        val kb = Harness.keyboard()
        // The word is saved before it is typed, and no space follows, so it stays the word in
        // progress and its TYPED chip should be marked.
        Prefs.saveWord(kb.service, "garden")
        kb.type("garden")
        Harness.waitFor { kb.service.suggestionRow().chips.any { it.kind == ChipKind.TYPED && it.text == "garden" } }
        assertTrue(kb.service.suggestionRow().chips.first { it.kind == ChipKind.TYPED }.saved)
    }

    @Test
    fun staleInputHashLeavesFieldUntouched() {
        val kb = Harness.keyboard()
        kb.type("teh ")
        // The chip is captured while the input is "teh ", so its inputHash belongs to that state
        // (the let ignores its receiver).
        val chip = kb.service.suggestionRow().let { Harness.waitFor { kb.service.suggestionRow().chips.any { it.text == "the" } }; kb.service.suggestionRow().chips.first { it.text == "the" } }
        kb.type("x")
        // The input has changed since then, so replaceWord with the old hash should leave "teh x"
        // unchanged.
        kb.service.replaceWord(chip.text, chip.replaceCount, chip.inputHash)
        assertEquals("teh x", kb.text)
    }
}

package app.eltavik.keyboard

import app.eltavik.logic.Pt
import app.eltavik.logic.SuggestionRow
import app.eltavik.theme.KeyboardTheme

/**
 * What the key layer calls on its owner: field edits, settings reads, and voice, clipboard and
 * learned-word actions.
 */
interface KeyboardHost {
    fun commit(text: String)

    fun backspace()

    fun delForward()

    /** Begin a long-hold delete. */
    fun beginDelete()

    /**
     * previewDelete and commitDelete take a count of words, not characters.
     */
    fun previewDelete(words: Int)

    fun commitDelete(words: Int)

    fun noteBackspaceStart()

    fun cancelDelete()

    fun enter()

    fun status(): String?

    fun clipboardItems(): List<String>

    fun dismissClipboardChip()

    fun clearClipboard()

    fun showPicker()

    fun showTerminal(): Boolean

    fun largeKeys(): Boolean

    fun boldKeys(): Boolean

    fun showNumbers(): Boolean

    fun showForwardDelete(): Boolean

    fun showOfflineKey(): Boolean

    fun showCorners(): Boolean

    fun quickDelete(): Boolean

    fun voiceBusy(): Boolean

    fun listening(): Boolean

    fun cancelVoice()

    fun theme(): KeyboardTheme

    fun saveThemePreview()

    fun themePreview(): Boolean

    fun paste()

    fun copySelection()

    fun canCopy(): Boolean

    fun clearField(): Boolean

    fun undo()

    fun clearFieldEnabled(): Boolean

    fun canUndo(): Boolean

    fun openSettings()

    fun suggestionRow(): SuggestionRow

    fun replaceWord(suggestion: String)

    /**
     * Variant that also passes a replace count and an input hash along with the suggestion.
     */
    fun replaceWord(
        suggestion: String,
        replaceCount: Int,
        inputHash: Int,
    )

    /** Show/dismiss the unlearn hint above a candidate chip. */
    fun unsaveHint(show: Boolean)

    fun dismissClipHint(show: Boolean)

    /** Paste an item from the stored clipboard history into the field. */
    fun insertClipboard(text: String)

    fun removeClipboard(index: Int)

    fun shiftIcon(): Boolean

    fun backspaceIcon(): Boolean

    fun deleteIcon(): Boolean

    fun mic()

    fun toggleOffline()

    fun offlineMode(): Boolean

    fun showClip(): Boolean

    fun showPaste(): Boolean

    fun floatLandscape(): Boolean

    /**
     * The side is a plain String, so floatSide and setFloatSide must agree on its values.
     */
    fun floatSide(): String

    fun setFloatSide(side: String)

    /** Forget a learned word. */
    fun forgetWord(word: String)

    fun isSaved(word: String): Boolean

    /** Learn a candidate's word (tap-to-learn). */
    fun remember(word: String)

    /** PC-connect mode — send a PC control key. [ctrl]/[alt] are the active modifiers. */
    fun pcKey(
        label: String,
        ctrl: Boolean,
        alt: Boolean,
    )

    /** Candidate words for a swipe path over the given key centres. */
    fun matchGlide(
        points: List<Pt>,
        centers: Map<Char, Pt>,
        scale: Float,
    ): List<String>

    fun swipeTyping(): Boolean

    /**
     * Both durations are whole milliseconds.
     */
    fun spaceHoldMs(): Int

    fun longPressMs(): Int

    fun enterLabel(): String
}

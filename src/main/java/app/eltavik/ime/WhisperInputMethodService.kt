/*
 * Runs the keyboard as an Android input method and acts as the KeyboardHost that the KeyboardPanel
 * calls for every key, gesture, clipboard and voice action. Each edit goes through safeInput to
 * the current InputConnection. Successful edits are mirrored into a short shadow copy of the
 * current line, then a suggestion refresh is posted. Preferences are cached by reloadAppearance
 * and re-read through a SharedPreferences listener. Async work (suggestion ranking, transcription,
 * inline autofill inflation, the swipe index) is tied to generation counters so late results can
 * be told apart. onCreate registers listeners, onStartInputView resets per-field state, and
 * onDestroy undoes the registrations and stops voice work.
 */
package app.eltavik.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.util.Size
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InlineSuggestionsRequest
import android.view.inputmethod.InlineSuggestionsResponse
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.inline.InlinePresentationSpec

import androidx.annotation.RequiresApi
import androidx.autofill.inline.UiVersions
import androidx.autofill.inline.common.TextViewStyle
import androidx.autofill.inline.common.ViewStyle
import androidx.autofill.inline.v1.InlineSuggestionUi
import androidx.core.content.ContextCompat

import app.eltavik.data.ClipboardHistory
import app.eltavik.data.Dictionary
import app.eltavik.data.Prefs
import app.eltavik.keyboard.KeyboardHost
import app.eltavik.keyboard.KeyboardPanel
import app.eltavik.keys.KeySync
import app.eltavik.logic.Corrections
import app.eltavik.logic.EditorActions
import app.eltavik.logic.Engine
import app.eltavik.logic.PcKeys
import app.eltavik.logic.Pt
import app.eltavik.logic.Suggest
import app.eltavik.logic.SuggestionRow
import app.eltavik.logic.SuggestionTrace
import app.eltavik.logic.Swipe
import app.eltavik.logic.TextOps
import app.eltavik.logic.engineOrder
import app.eltavik.logic.watchdogMs
import app.eltavik.settings.SettingsActivity
import app.eltavik.theme.KeyboardTheme
import app.eltavik.theme.Themes
import app.eltavik.voice.CreditSkip
import app.eltavik.voice.LocalAsr
import app.eltavik.voice.MicRecorder
import app.eltavik.voice.ModelStore
import app.eltavik.voice.Transcriber
import app.eltavik.voice.VoiceConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WhisperInputMethodService : InputMethodService(), KeyboardHost {

    /**
     * Main-dispatcher scope with a SupervisorJob, so one failing child (for example the key
     * import) does not cancel the scope's other children. It is cancelled in onDestroy, which also
     * ends pending status timers and any voice job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    internal var panel: KeyboardPanel? = null
    /**
     * Whether the copy key is offered. The layout depends on it, so syncCopy and copySelection
     * call relayout only when this flips.
     */
    private var canCopy = false
    /**
     * Set by finishRecording and cleared by cancelVoice. Internal so the transcription code
     * outside this class can read and clear it.
     */
    internal var transcribing = false

    /**
     * Cached swipe word index, keyed by the word-set generation and the keyboard's letter set.
     * matchGlide rebuilds it when either key changes.
     */
    private var swipeIndex: Swipe.WordIndex? = null
    /**
     * Int.MIN_VALUE is only a starting sentinel; the null index already forces the first build.
     */
    private var swipeGen = Int.MIN_VALUE
    private var swipeLetters: Set<Char> = emptySet()
    /**
     * Field text captured by clearField and put back by undo. Every other editing path calls
     * invalidateUndo, so undo is offered only straight after a clear.
     */
    private var undoText: String? = null
    /**
     * Whole-field snapshot taken by noteBackspaceStart when a backspace hold begins. clearField
     * consumes it, so undo restores the text as it was before the hold started deleting.
     */
    private var pendingWipe: String? = null

    /**
     * The flags below describe the focused editor. onStartInputView sets them and they gate
     * learning, clipboard chips, suggestions and the Enter behaviour.
     */
    private var noLearning = false
    private var password = false
    private var numberField = false
    private var editorAction = EditorInfo.IME_ACTION_NONE
    private var enterWord = "\u23ce"
    private var enterPerforms = false

    /**
     * Snapshot of appearance preferences. reloadAppearance refreshes it, so the panel's frequent
     * host queries read fields instead of Prefs.
     */
    private var cachedTheme: KeyboardTheme = Themes.neon
    private var cachedNumbers = true
    private var cachedCorners = true
    private var cachedQuick = true
    private var cachedPaste = false
    private var cachedTerminal = false
    private var cachedFloat = false
    private var cachedFloatSide = "right"
    private var cachedOffline = false
    private var cachedOfflineKey = true
    private var cachedShiftIcon = true
    private var cachedBackspaceIcon = true
    private var cachedDeleteIcon = true

    /**
     * clipboardText is the cleaned snippet offered as a chip, and lastClipBody stops the same body
     * entering history twice in a row. dismissedClip holds the chip text the user swiped away and
     * hides that chip until readClipboard sees different text.
     */
    private var clipboardText = ""
    private var lastClipBody: String? = null
    private var dismissedClip = ""

    /**
     * The row now shown, the signature of the inputs that produced it, and a generation counter.
     * Anything that makes the row invalid bumps the counter and clears the signature, so the next
     * refresh recomputes instead of hitting the cache.
     */
    internal var suggestionRow = SuggestionRow()
    internal var lastSuggestionSig: String? = null
    internal var suggestionGen = 0
    /**
     * Last selection seen, so onUpdateSelection can ignore callbacks that report the same
     * positions again.
     */
    private var lastSelStart = -1
    private var lastSelEnd = -1

    // Recently committed text, used when the editor does not report text before the cursor.
    private val shadowText = StringBuilder()

    /**
     * Message shown in the suggestion strip. The private setter forces changes through setStatus,
     * which also hides inline autofill chips while a message is up.
     */
    internal var status: String? = null
        private set

    /**
     * savedJob is the timer that clears a transient message. voiceGen is bumped by cancelVoice so
     * a transcription started under an older value can be recognised. inlineGeneration does the
     * same for inline suggestion inflations.
     */
    private var listening = false
    private var savedJob: Job? = null
    private var voiceJob: Job? = null
    internal var voiceGen = 0
    private var inlineGeneration = 0

    internal fun setStatus(value: String?) { status = value; panel?.setInlineSuppressed(value != null) }

    internal val mainHandler = Handler(Looper.getMainLooper())
    internal val recorder = MicRecorder(this)
    internal val transcriber = Transcriber()
    internal val localAsr = LocalAsr(this)

    /**
     * Watchdog posted by finishRecording. It cancels with a timeout message only if voice work is
     * still active when it fires.
     */
    internal val voiceWatch = Runnable {
        if (listening || transcribing) cancelVoice("Timed out")
    }

    /**
     * scheduleSuggestions removes and re-posts this runnable, so a burst of edits in one main-loop
     * pass collapses into a single refresh.
     */
    private val suggestionRunnable = Runnable { refreshSuggestions() }

    private val clipListener =
        ClipboardManager.OnPrimaryClipChangedListener { readClipboard() }

    /**
     * Every change reloads the cached appearance first, then takes the narrowest update.
     * Floating-layout keys re-apply the window and request insets twice: once now and once after
     * the panel's next layout pass, since the floating card rect only settles then. Lexicon keys
     * reschedule suggestions, "keyboard_reset" resets the keyboard state, and other keys relayout
     * or merely redraw, as Prefs.changeAffectsLayout decides.
     */
    private val prefsListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            reloadAppearance()
            if (Prefs.isFloatingKey(key)) {
                applyFloatingWindow()
                panel?.relayout()
                refreshImeInsets()
                panel?.post { refreshImeInsets() }
            } else {
                when (key) {
                    "word_counts", "saved_words", "shortcuts" -> scheduleSuggestions()
                    "keyboard_reset" -> resetKeyboardState()
                    else -> when {
                        Prefs.changeAffectsLayout(key) -> panel?.relayout()

                        else -> panel?.refresh()
                    }
                }
            }
        }

    /**
     * Publishes this instance for toggleFromButton and loads the dictionary and corrections before
     * any input arrives. The key import runs on the IO dispatcher so it stays off the main thread.
     */
    override fun onCreate() {
        super.onCreate()
        active = this
        reloadAppearance()
        Dictionary.load(this)
        Corrections.load(this)
        Prefs.listen(this, prefsListener)
        getSystemService(ClipboardManager::class.java)
            ?.addPrimaryClipChangedListener(clipListener)
        readClipboard()
        scope.launch(Dispatchers.IO) { KeySync.import(this@WhisperInputMethodService) }
    }

    /**
     * active is cleared only if it still points here, so a newer instance is not unpublished. Word
     * counts are flushed with wait = true before teardown. Local recognition is released on its
     * own thread so the main thread does not block on it, and the scope is cancelled just before
     * the superclass call.
     */
    override fun onDestroy() {
        if (active === this) active = null
        Prefs.flushCounts(this, wait = true)
        Prefs.unlisten(this, prefsListener)
        getSystemService(ClipboardManager::class.java)
            ?.removePrimaryClipChangedListener(clipListener)
        voiceJob?.cancel()
        mainHandler.removeCallbacks(voiceWatch)
        mainHandler.removeCallbacks(suggestionRunnable)
        transcriber.cancel()
        recorder.requestStop()
        Thread({ localAsr.release() }, "eltavik-asr-release").start()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The shadow text belongs to the editor that just finished, so it is dropped here along with a
     * count flush.
     */
    override fun onFinishInput() {
        super.onFinishInput()
        Prefs.flushCounts(this)
        resetShadow()
    }

    /**
     * The window may have been recreated or the clipboard changed while hidden, so the floating
     * setup, insets and clipboard chip are refreshed each time it appears.
     */
    override fun onWindowShown() {
        super.onWindowShown()
        applyFloatingWindow()
        refreshImeInsets()
        readClipboard()
    }

    /**
     * An orientation change can switch floatingLayout on or off, so the window and panel are
     * rebuilt and insets are requested again after the new layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        reloadAppearance()
        applyFloatingWindow()
        panel?.relayout()
        refreshImeInsets()
        panel?.post { refreshImeInsets() }
    }

    /**
     * Frees the local recognizer whenever the keyboard hides, on a separate thread so the hide is
     * not held up.
     */
    override fun onWindowHidden() {
        super.onWindowHidden()
        Prefs.flushCounts(this)
        Thread({ localAsr.release() }, "eltavik-asr-release").start()
    }

    /**
     * A fresh panel shows no row yet. Clearing the signature and bumping the generation makes the
     * next refresh compute a row rather than reuse the cache. The posted block repeats the window
     * setup after the panel's first layout.
     */
    override fun onCreateInputView(): View {
        val created = KeyboardPanel(this, this)
        panel = created
        lastSuggestionSig = null
        suggestionGen++
        applyFloatingWindow()
        created.post {
            applyFloatingWindow()
            refreshImeInsets()
        }
        return created
    }

    /**
     * Floating mode applies only in landscape and only when the preference is on.
     */
    private fun floatingLayout(): Boolean =
        cachedFloat && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * Makes the IME window transparent and undimmed. In floating mode the window fills the screen,
     * so the card can sit anywhere, while onComputeInsets limits touches to the card. Otherwise
     * the window wraps the panel. runCatching ignores failures from the window calls.
     */
    private fun applyFloatingWindow() {
        val window = window?.window ?: return
        runCatching {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.decorView.setBackgroundColor(Color.TRANSPARENT)
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            if (floatingLayout()) {
                window.setLayout(MATCH_PARENT, MATCH_PARENT)
            } else {
                window.setLayout(MATCH_PARENT, WRAP_CONTENT)
            }
            window.decorView.requestApplyInsets()
        }
    }

    private fun refreshImeInsets() {
        window?.window?.decorView?.requestApplyInsets()
    }

    /**
     * A restart keeps the same editor, so the shadow text is kept. Password detection needs the
     * class check for the numeric variation. With inputType 0x11 (text class, variation 0x10), the
     * variation equals TYPE_NUMBER_VARIATION_PASSWORD but the class is text, so the field is not
     * treated as a password. With 0x81 (text, 0x80) the field is a password.
     */
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        if (!restarting) {
            resetShadow()
        }
        noLearning = info != null && info.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0
        val inputClass = (info?.inputType ?: 0) and InputType.TYPE_MASK_CLASS
        val variation = (info?.inputType ?: 0) and InputType.TYPE_MASK_VARIATION
        password = variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
            variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
            variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
            (inputClass == InputType.TYPE_CLASS_NUMBER &&
                variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        numberField = inputClass == InputType.TYPE_CLASS_NUMBER ||
            inputClass == InputType.TYPE_CLASS_PHONE ||
            inputClass == InputType.TYPE_CLASS_DATETIME
        // EditorActions.resolve chooses the action id, the Enter label and whether Enter performs
        // the action instead of typing a newline.
        val action = EditorActions.resolve(
            info?.imeOptions ?: 0, info?.actionId ?: 0, info?.actionLabel
        )
        editorAction = action.actionId
        enterWord = action.label
        enterPerforms = action.performs
        clearInlineSuggestions()

        // A listening or transcribing message survives a field switch, since the voice session
        // keeps running.
        if (!listening && !transcribing) setStatus(null)
        undoText = null
        pendingWipe = null
        reloadAppearance()
        applyFloatingWindow()

        panel?.reset(numberField)
        suggestionRow = SuggestionRow()
        lastSuggestionSig = null
        suggestionGen++
        lastSelStart = info?.initialSelStart ?: -1
        lastSelEnd = info?.initialSelEnd ?: -1
        syncCopy(lastSelStart, lastSelEnd)
        readClipboard()
        scheduleSuggestions()
        panel?.relayout()
    }

    /**
     * While a delete gesture is active, selection changes come from previewDelete's own
     * setSelection calls, so they are ignored here. Repeated callbacks with unchanged positions
     * are ignored too.
     */
    override fun onUpdateSelection(
        oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int,
        candidatesStart: Int, candidatesEnd: Int
    ) {
        super.onUpdateSelection(
            oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd
        )
        if (deleteAnchor >= 0) return
        if (newSelStart == lastSelStart && newSelEnd == lastSelEnd) return
        lastSelStart = newSelStart
        lastSelEnd = newSelEnd
        syncCopy(newSelStart, newSelEnd)
        scheduleSuggestions()
    }

    /**
     * The selected text is fetched only for a non-empty range, with failures read as null.
     * TextOps.copyOffered decides from the range and the text. Relayout happens only when the
     * decision changes.
     */
    private fun syncCopy(newStart: Int, newEnd: Int) {
        val selection = if (newStart < 0 || newEnd < 0 || newStart == newEnd) null
            else runCatching {
                currentInputConnection?.getSelectedText(0)?.toString()
            }.getOrNull()
        val offered = TextOps.copyOffered(newStart, newEnd, selection)
        if (offered == canCopy) return
        canCopy = offered
        panel?.relayout()
    }

    /**
     * In floating mode, zero top insets keep the app from being resized. Touches are limited to
     * the card rect, so taps elsewhere reach the app. A missing or empty rect leaves the default
     * insets in place.
     */
    override fun onComputeInsets(outInsets: Insets) {
        super.onComputeInsets(outInsets)
        if (!floatingLayout()) return
        val card = panel?.floatingCardRect() ?: return
        if (card.isEmpty) return
        outInsets.contentTopInsets = 0
        outInsets.visibleTopInsets = 0
        outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_REGION
        outInsets.touchableRegion.set(card)
    }

    /**
     * Returns false without running the block when there is no editor. If the block throws, it
     * shows "Input unavailable" and returns false; anything the block did before the throw stays
     * done. Callers use false to skip shadow and suggestion updates.
     */
    private fun safeInput(block: (InputConnection) -> Unit): Boolean {
        val ic = currentInputConnection ?: return false
        return try {
            block(ic)
            true
        } catch (e: Exception) {
            setStatus("Input unavailable")
            panel?.refreshSuggestions()
            false
        }
    }

    private fun resetShadow() {
        shadowText.setLength(0)
    }

    /**
     * Example: with 700 chars held and max 240, this returns the last 240.
     */
    private fun shadowTail(max: Int): String =
        if (shadowText.length <= max) shadowText.toString()
        else shadowText.substring(shadowText.length - max)

    /**
     * Replaces the shadow with the editor's own text, keeping at most its last 600 chars.
     */
    private fun syncShadow(text: String) {
        shadowText.setLength(0)
        shadowText.append(text.takeLast(600))
    }

    /**
     * Password text is never recorded. The shadow keeps at most 600 chars and then drops
     * everything up to the last line break, so it holds only the current line. For example, "hi"
     * plus a commit of "there\nyo" leaves "yo".
     */
    private fun rememberCommit(text: String) {
        if (password || text.isEmpty()) return
        shadowText.append(text)
        if (shadowText.length > 600) shadowText.delete(0, shadowText.length - 600)
        val lineBreak = maxOf(shadowText.lastIndexOf("\n"), shadowText.lastIndexOf("\r"))
        if (lineBreak >= 0) shadowText.delete(0, lineBreak + 1)
    }

    /**
     * Prefers the editor's text and resyncs the shadow to it. When the editor returns null or
     * empty text, or throws, the shadow tail is returned instead.
     */
    internal fun textBefore(max: Int): String {
        val fromEditor = runCatching {
            currentInputConnection?.getTextBeforeCursor(max, 0)?.toString()
        }.getOrNull()
        if (!fromEditor.isNullOrEmpty()) {
            syncShadow(fromEditor)
            return fromEditor
        }
        return shadowTail(max)
    }

    /**
     * Mirrors backspace by removing whatever count TextOps.backspaceChars gives for the last 8
     * shadow chars, with at least one removed.
     */
    private fun shadowBackspace() {
        if (shadowText.isEmpty()) return
        val count = TextOps.backspaceChars(shadowTail(8)).coerceAtLeast(1)
        shadowText.setLength((shadowText.length - count).coerceAtLeast(0))
    }

    private fun shadowDelete(count: Int) {
        if (count <= 0) return
        shadowText.setLength((shadowText.length - count).coerceAtLeast(0))
    }

    /**
     * Reads 8 chars more than needed to see how much text exists, then deletes at most that much.
     * For example, count 5 with only "ab" available deletes 2. With no readable text it falls back
     * to DEL key events, capped at 600. The shadow is trimmed by the requested count either way.
     */
    private fun deleteBefore(ic: InputConnection, count: Int) {
        if (count <= 0) return
        val available = runCatching {
            ic.getTextBeforeCursor(count + 8, 0)?.toString()
        }.getOrNull()
        if (!available.isNullOrEmpty()) {
            ic.deleteSurroundingText(minOf(count, available.length), 0)
        } else {
            repeat(count.coerceAtMost(600)) { sendDelKey(ic) }
        }
        shadowDelete(count)
    }

    /**
     * Typing a lone space feeds learning with the word before it. That word is read before the
     * space is committed, so it is still the word just typed. Learning is skipped in password or
     * no-learning fields and for one-char words.
     */
    override fun commit(text: String) {
        invalidateUndo()
        val committed = safeInput { ic ->
            if (!password && !noLearning && text == " ") {
                val word = TextOps.replaceableWord(textBefore(240))
                if (word.length > 1) Prefs.bumpWord(this, word)
            }
            ic.commitText(text, 1)
        }
        if (!committed) return
        rememberCommit(text)
        // Shift is armed only when the text ends in '.', '!' or '?' and TextOps.sentenceBoundary
        // agrees on the text now before the cursor.
        if (Prefs.sentenceCaps(this)) {
            if (text.isNotEmpty() && text.last() in ".!?" &&
                TextOps.sentenceBoundary(textBefore(120))
            ) {
                panel?.shiftForSentence()
            }
        }
        clearStatusIfIdle()
        scheduleSuggestions()
        panel?.refreshSuggestions()
    }

    /**
     * A selection is removed by committing empty text. The shadow is left alone in that case,
     * since it does not track selections. When the editor reports no text before the cursor, or
     * backspaceChars gives zero, a DEL key event lets the app handle the deletion.
     */
    override fun backspace() {
        invalidateUndo()
        var onlyDeletedSelection = false
        val removed = safeInput { ic ->

            val selected = ic.getSelectedText(0)
            if (!selected.isNullOrEmpty()) {
                onlyDeletedSelection = true
                ic.commitText("", 1)
                return@safeInput
            }
            val before = ic.getTextBeforeCursor(8, 0)?.toString()
            if (before.isNullOrEmpty()) {
                sendDelKey(ic)
                return@safeInput
            }
            val count = TextOps.backspaceChars(before)
            if (count > 0) ic.deleteSurroundingText(count, 0) else sendDelKey(ic)
        }
        if (!removed) return
        if (!onlyDeletedSelection) shadowBackspace()
        clearStatusIfIdle()
        scheduleSuggestions()
        panel?.refreshSuggestions()
    }

    /**
     * Deletes the selection, or else one char after the cursor. The shadow holds only text before
     * the cursor, so it is not touched.
     */
    override fun delForward() {
        invalidateUndo()
        val removed = safeInput { ic ->
            val selected = ic.getSelectedText(0)
            if (!selected.isNullOrEmpty()) ic.commitText("", 1)
            else ic.deleteSurroundingText(0, 1)
        }
        if (!removed) return
        clearStatusIfIdle()
        scheduleSuggestions()
        panel?.refreshSuggestions()
    }

    private fun sendDelKey(ic: InputConnection) {
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
    }

    /**
     * When the editor wants an action, it is performed, and an Enter key event is sent if the
     * editor reports failure. Otherwise a newline is committed. The shadow is reset because a new
     * line has begun.
     */
    override fun enter() {
        val sent = safeInput { ic ->
            if (enterPerforms) {
                if (!ic.performEditorAction(editorAction)) sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER)
            } else {
                ic.commitText("\n", 1)
            }
        }
        if (!sent) return
        resetShadow()
        scheduleSuggestions()
        panel?.refreshSuggestions()
    }

    /**
     * Labels PcKeys does not know are ignored. The modifier keys go down before the key and come
     * up after it in reverse order, and every event carries the meta state. Apps that read either
     * the meta flags or the modifier key events see the chord.
     */
    override fun pcKey(label: String, ctrl: Boolean, alt: Boolean) {
        val code = PcKeys.keyCode(label)
        if (code == KeyEvent.KEYCODE_UNKNOWN) return
        val now = System.currentTimeMillis()
        val meta = (if (ctrl) KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON else 0) or
            (if (alt) KeyEvent.META_ALT_ON or KeyEvent.META_ALT_LEFT_ON else 0)
        fun down(kc: Int) = KeyEvent(now, now, KeyEvent.ACTION_DOWN, kc, 0, meta)
        fun up(kc: Int) = KeyEvent(now, now, KeyEvent.ACTION_UP, kc, 0, meta)
        val sent = safeInput { ic ->
            if (ctrl) ic.sendKeyEvent(down(KeyEvent.KEYCODE_CTRL_LEFT))
            if (alt) ic.sendKeyEvent(down(KeyEvent.KEYCODE_ALT_LEFT))
            ic.sendKeyEvent(down(code))
            ic.sendKeyEvent(up(code))
            if (alt) ic.sendKeyEvent(up(KeyEvent.KEYCODE_ALT_LEFT))
            if (ctrl) ic.sendKeyEvent(up(KeyEvent.KEYCODE_CTRL_LEFT))
        }
        if (!sent) return
        scheduleSuggestions()
    }

    /**
     * -1 and 0 turn off both the explicit length and the staleness check, so the replaceable word
     * before the cursor is replaced.
     */
    override fun replaceWord(suggestion: String) {
        replaceWord(suggestion, -1, 0)
    }

    /**
     * inputHash is the hash of the text before the cursor when the row was built. A mismatch means
     * the text has changed since then, so the tap is dropped and the row is recomputed. A
     * replaceCount of 0 or more deletes that many chars, capped to the live text, so 10 against 4
     * live chars deletes 4. The suggestion is committed with a trailing space, and each of its
     * words is learned outside password and no-learning fields.
     */
    override fun replaceWord(suggestion: String, replaceCount: Int, inputHash: Int) {
        invalidateUndo()
        var stale = false
        val replaced = safeInput { ic ->
            val live = textBefore(240)
            if (inputHash != 0 && live.hashCode() != inputHash) {
                stale = true
                return@safeInput
            }
            deleteBefore(
                ic,
                if (replaceCount >= 0) minOf(replaceCount, live.length)
                else TextOps.replaceableWord(live).length
            )
            ic.commitText("$suggestion ", 1)
            rememberCommit("$suggestion ")
            if (!password && !noLearning) {
                suggestion.split(Regex("\\s+")).forEach { Prefs.bumpWord(this, it) }
            }
        }
        if (!replaced) return
        if (stale) {
            trace("tap-stale", "gen=${suggestionRow.version} len=${textBefore(240).length}")
            scheduleSuggestions()
            return
        }
        trace("tap", "$suggestion replace=$replaceCount")
        clearStatusIfIdle()
        scheduleSuggestions()
        panel?.refreshSuggestions()
    }

    override fun suggestionRow(): SuggestionRow = suggestionRow

    override fun isSaved(word: String): Boolean = !password && Prefs.isSaved(this, word)

    /**
     * No candidates come back for password fields, taps with fewer than two points, or a keyboard
     * with no key centers. The index is rebuilt when the learned-word generation or the set of
     * letters on the keyboard changes.
     */
    override fun matchGlide(
        points: List<Pt>, centers: Map<Char, Pt>, scale: Float
    ): List<String> {
        if (password || points.size < 2 || centers.isEmpty()) return emptyList()
        val letters = centers.keys
        val generation = Prefs.wordSetGeneration(this)
        if (swipeIndex == null || swipeGen != generation || swipeLetters != letters) {
            swipeIndex = Swipe.index(Dictionary.words, Prefs.wordCounts(this).keys, letters)
            swipeGen = generation
            swipeLetters = letters
        }
        val index = swipeIndex ?: return emptyList()
        return Swipe.best(
            points, centers, emptyList(), Prefs.wordCounts(this),
            6, index, scale
        )
    }

    /**
     * The status shows for 1100 ms. The timer clears it only if nothing else has replaced it
     * meanwhile, and any earlier timer is cancelled first.
     */
    override fun remember(word: String) {
        if (password || noLearning) return
        setStatus(if (Prefs.rememberWord(this, word)) "Saved" else "Can't save that")
        scheduleSuggestions()
        panel?.refreshSuggestions()
        savedJob?.cancel()
        val shown = status
        savedJob = scope.launch {
            delay(1100)
            if (status == shown) setStatus(null)
            panel?.refreshSuggestions()
        }
    }

    override fun forgetWord(word: String) {
        if (password || noLearning) return
        Prefs.forgetWord(this, word)
        flash("Removed")
        scheduleSuggestions()
    }

    /**
     * The hint is set only when it is not already showing, and cleared only when it is still the
     * current message, so an unrelated status is not wiped.
     */
    override fun unsaveHint(show: Boolean) {
        if (show) { if (status != "Swipe up to remove") { setStatus("Swipe up to remove"); panel?.refreshSuggestions() } }
        else if (status == "Swipe up to remove") { setStatus(null); panel?.refreshSuggestions() }
    }

    /**
     * Hides the current clipboard chip until readClipboard sees different clipboard text.
     */
    override fun dismissClipboardChip() {
        dismissedClip = clipboardText
        scheduleSuggestions()
        panel?.refreshSuggestions()
    }

    override fun dismissClipHint(show: Boolean) {
        if (show) { if (status != "Swipe up to dismiss") { setStatus("Swipe up to dismiss"); panel?.refreshSuggestions() } }
        else if (status == "Swipe up to dismiss") { setStatus(null); panel?.refreshSuggestions() }
    }

    /**
     * Snippets that TextOps.cleanSnippet rejects insert nothing. A space is prepended when
     * TextOps.needsLeadingSpace says the char before the cursor needs one.
     */
    override fun insertClipboard(text: String) {
        invalidateUndo()
        val body = TextOps.cleanSnippet(text) ?: return
        var committed = ""
        val inserted = safeInput { ic ->
            val before = textBefore(1)
            committed = (if (TextOps.needsLeadingSpace(before.firstOrNull())) " " else "") + body
            ic.commitText(committed, 1)
        }
        if (!inserted) return
        rememberCommit(committed)
        clearStatusIfIdle()
        scheduleSuggestions()
        panel?.refreshSuggestions()
    }

    /**
     * Only the first clip item is read. On API 33 and later, the clip description's sensitive
     * extra is passed along so TextOps.pasteBody can refuse the clip. A refusal shows
     * TextOps.pasteRefusal's message, or a default one.
     */
    override fun paste() {
        invalidateUndo()
        val cm = getSystemService(ClipboardManager::class.java)
        val clip = runCatching {
            if (cm != null && cm.hasPrimaryClip()) cm.primaryClip else null
        }.getOrNull()
        val sensitive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            clip?.description?.extras
                ?.getBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE) == true
        val raw = if (clip == null || clip.itemCount == 0) null
            else clip.getItemAt(0).text?.toString()
        val body = TextOps.pasteBody(raw, sensitive)
        if (body == null) {
            flash(TextOps.pasteRefusal(raw, sensitive) ?: "Nothing to paste")
            return
        }
        val pasted = safeInput { ic ->
            ic.commitText(body, 1)
        }
        if (!pasted) return
        rememberCommit(body)
        clearStatusIfIdle()
        scheduleSuggestions()
        panel?.refreshSuggestions()
    }

    /**
     * After copying, readClipboard runs at once so history and the chip update without waiting for
     * the clipboard listener. With nothing selected, a copy key left from an old selection is
     * removed.
     */
    override fun copySelection() {
        val selected = runCatching {
            currentInputConnection?.getSelectedText(0)?.toString()
        }.getOrNull()
        if (!selected.isNullOrEmpty()) {
            val cm = getSystemService(ClipboardManager::class.java) ?: return
            cm.setPrimaryClip(ClipData.newPlainText("EltaVik", selected))
            readClipboard()
            return
        }
        if (canCopy) { canCopy = false; panel?.relayout() }
    }

    override fun canCopy(): Boolean = canCopy

    override fun clipboardItems(): List<String> = ClipboardHistory.list(this)

    override fun removeClipboard(index: Int) { ClipboardHistory.remove(this, index) }

    /**
     * Besides clearing history and local chip state, the system clipboard is set to an empty clip
     * so the old text is no longer the primary clip. Failures there are ignored.
     */
    override fun clearClipboard() {
        ClipboardHistory.clear(this)
        lastClipBody = null
        clipboardText = ""
        dismissedClip = ""

        runCatching {
            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("", ""))
        }
        scheduleSuggestions()
        panel?.refreshSuggestions()
    }

    override fun showPaste(): Boolean = cachedPaste
    override fun showClip(): Boolean = !password
    override fun longPressMs(): Int = Prefs.longPressMs(this)
    override fun spaceHoldMs(): Int = Prefs.spaceHoldMs(this)
    override fun clearFieldEnabled(): Boolean = Prefs.clearField(this)

    /**
     * Never runs in password fields. The snapshot is empty when there is no editor and null when
     * the call throws.
     */
    override fun noteBackspaceStart() {
        if (password) return
        pendingWipe = runCatching {
            val request = ExtractedTextRequest()
            request.hintMaxChars = 100000
            currentInputConnection?.getExtractedText(request, 0)?.text?.toString() ?: ""
        }.getOrNull()
    }

    /**
     * When the editor exposes its text, everything is selected and replaced with nothing.
     * Otherwise the shadow line is erased with one DEL event per shadow char. Undo keeps the
     * backspace-hold snapshot if there is one, else the extracted text, and on the shadow path it
     * keeps the shadow tail. The snapshot is consumed even when nothing is cleared and false is
     * returned.
     */
    override fun clearField(): Boolean {
        var capturedBefore = pendingWipe
        pendingWipe = null
        var cleared = false
        safeInput { ic ->
            val request = ExtractedTextRequest()
            request.hintMaxChars = 100000
            val extracted = ic.getExtractedText(request, 0)
            if (capturedBefore == null) capturedBefore = extracted?.text?.toString() ?: ""
            val length = extracted?.text?.length ?: 0
            if (length > 0) {
                ic.setSelection(0, length)
                ic.commitText("", 1)
                cleared = true
            } else if (shadowText.isNotEmpty()) {
                val count = shadowText.length
                capturedBefore = shadowTail(600)
                repeat(count) { sendDelKey(ic) }
                resetShadow()
                cleared = true
            }
        }
        if (!cleared) return false
        undoText = capturedBefore ?: ""
        setStatus("Cleared the field")
        scheduleSuggestions()
        panel?.refreshSuggestions()
        return true
    }

    override fun canUndo(): Boolean = undoText != null

    override fun undo() {
        val previous = undoText ?: return
        // A missing or failing editor keeps the text for another try.
        val sent = safeInput { ic ->
            ic.commitText(previous, 1)
        }
        if (!sent) return
        undoText = null
        rememberCommit(previous)
        setStatus(null)
        scheduleSuggestions()
        panel?.refreshSuggestions()
    }

    private fun invalidateUndo() { undoText = null }

    /**
     * Shows a message for 1100 ms. Only the latest message's timer survives, and it clears the
     * status only if the status still holds that message.
     */
    private fun flash(message: String) {
        setStatus(message)
        panel?.refreshSuggestions()
        savedJob?.cancel()
        savedJob = scope.launch {
            delay(1100)
            if (status == message) setStatus(null)
            panel?.refreshSuggestions()
        }
    }

    override fun status(): String? = status

    override fun listening(): Boolean = listening

    override fun voiceBusy(): Boolean = listening || transcribing

    override fun enterLabel(): String = if (Prefs.enterIcon(this)) "\u23ce" else enterWord

    /**
     * Numeric, phone and date fields always get the number row, whatever the preference says.
     */
    override fun showNumbers(): Boolean = numberField || cachedNumbers

    override fun showCorners(): Boolean = cachedCorners

    override fun showTerminal(): Boolean = cachedTerminal

    override fun showForwardDelete(): Boolean = Prefs.forwardDelete(this)

    override fun shiftIcon(): Boolean = cachedShiftIcon
    override fun backspaceIcon(): Boolean = cachedBackspaceIcon
    override fun deleteIcon(): Boolean = cachedDeleteIcon
    override fun largeKeys(): Boolean = Prefs.largeKeys(this)
    override fun boldKeys(): Boolean = Prefs.boldKeys(this)

    override fun quickDelete(): Boolean = cachedQuick

    override fun floatLandscape(): Boolean = cachedFloat

    override fun floatSide(): String = cachedFloatSide

    /**
     * Any value other than "left" is stored as "right".
     */
    override fun setFloatSide(side: String) {
        cachedFloatSide = if (side == "left") "left" else "right"
        Prefs.setFloatSide(this, cachedFloatSide)
        panel?.relayout()
        panel?.post { refreshImeInsets() }
    }

    /**
     * reloadAppearance compares the old value with the new one, so it can clear a glide in
     * progress when swipe typing is switched off.
     */
    private var cachedSwipe = false

    override fun swipeTyping(): Boolean = cachedSwipe

    override fun theme(): KeyboardTheme = cachedTheme
    override fun themePreview(): Boolean = Prefs.hasThemePreview(this)
    /**
     * A failed save is reported only when no voice message is using the status.
     */
    override fun saveThemePreview() {
        val theme = Prefs.themePreview(this) ?: return
        val saved = Prefs.saveEditedTheme(this, theme)
        if (saved == null && !listening && !transcribing) {
            setStatus("Could not save that theme.")
            panel?.refreshSuggestions()
        }
    }

    /**
     * Absolute cursor offset captured by beginDelete, or -1 when no gesture is active or the
     * editor gave no extracted text. deleteSnapshot is the text before the cursor that word counts
     * are measured against.
     */
    private var deleteAnchor = -1
    private var deleteSnapshot = ""

    /**
     * startOffset plus selectionEnd turns the extracted-relative cursor into an absolute offset.
     * For example, 100 + 25 gives an anchor of 125. Without extracted text the anchor stays -1 and
     * the snapshot comes from textBefore, which may be the shadow.
     */
    override fun beginDelete() {
        var anchor = -1
        var text = ""
        safeInput { ic ->
            val request = ExtractedTextRequest().apply { hintMaxChars = 10000 }
            val extracted = ic.getExtractedText(request, 0)
            if (extracted != null) {
                anchor = extracted.startOffset + extracted.selectionEnd
                text = ic.getTextBeforeCursor(4000, 0)?.toString() ?: ""
            } else {
                text = textBefore(4000)
            }
        }
        deleteAnchor = anchor
        deleteSnapshot = text
    }

    /**
     * Selects the span the gesture would delete so the user sees it before release. For example,
     * an anchor of 125 and 12 chars selects 113 to 125. Zero words collapses the selection back to
     * the anchor.
     */
    override fun previewDelete(words: Int) {
        val anchor = deleteAnchor
        if (anchor < 0) return
        val chars = if (words <= 0) 0 else TextOps.charsForWords(deleteSnapshot, words)
        safeInput { ic ->
            if (words <= 0) ic.setSelection(anchor, anchor)
            else ic.setSelection((anchor - chars).coerceAtLeast(0), anchor)
        }
    }

    /**
     * With an anchor, the span is selected and replaced with nothing. Without one, DEL events are
     * sent, capped at 600, and the shadow is trimmed. Gesture state is always reset afterwards.
     */
    override fun commitDelete(words: Int) {
        invalidateUndo()
        val anchor = deleteAnchor
        val chars = TextOps.charsForWords(deleteSnapshot, words)
        if (chars > 0) {
            if (anchor >= 0) {
                safeInput { ic ->
                    ic.setSelection((anchor - chars).coerceAtLeast(0), anchor)
                    ic.commitText("", 1)
                }
            } else {
                safeInput { ic -> repeat(chars.coerceAtMost(600)) { sendDelKey(ic) } }
                shadowDelete(chars)
            }
        }
        deleteAnchor = -1
        deleteSnapshot = ""
        scheduleSuggestions()
        panel?.refreshSuggestions()
    }

    /**
     * Collapses any preview selection back to the cursor before the gesture ends.
     */
    override fun cancelDelete() {
        val anchor = deleteAnchor
        if (anchor >= 0) safeInput { ic -> ic.setSelection(anchor, anchor) }
        deleteAnchor = -1
        deleteSnapshot = ""
    }

    /**
     * A second tap while listening finishes the recording. A recorder still running without
     * listening set is only stopped, on the IO dispatcher. Recording starts only with microphone
     * permission and either a ready offline model or a usable cloud engine order. The stop
     * callback is posted through the panel so finishRecording runs on the UI thread; with no panel
     * it does nothing.
     */
    override fun mic() {
        if (transcribing) return
        if (listening) { finishRecording(); return }
        if (recorder.isRunning()) {
            scope.launch(Dispatchers.IO) {
                runCatching { recorder.stopWav() }
            }
            return
        }
        if (!recorder.hasPermission()) {
            setStatus("Allow microphone in the app")
            panel?.refreshSuggestions()
            return
        }
        if (Prefs.offlineModel(this)) {
            val model = ModelStore.byId(Prefs.localModel(this))
            if (!ModelStore.isReady(this, model)) {
                setStatus("Download an offline model")
                panel?.refreshSuggestions()
                return
            }
        } else if (cloudOrder().isEmpty()) {
            // The message depends on whether either credit-skip flag is set.
            setStatus(if (CreditSkip.groq || CreditSkip.groq2) "Groq has no credits" else "Link your keys folder")
            panel?.refreshSuggestions()
            return
        }
        val started = try {
            recorder.start { panel?.post { finishRecording() } }
        } catch (e: Exception) {
            false
        }
        if (!started) {
            setStatus("Microphone is unavailable")
            panel?.refreshSuggestions()
            return
        }
        listening = true
        setStatus("Listening\u2026")
        panel?.refreshSuggestions()
    }

    override fun offlineMode(): Boolean = cachedOffline
    override fun showOfflineKey(): Boolean = cachedOfflineKey

    /**
     * Refused while voice work is active. Turning offline on requires the selected model to be
     * ready; turning it off is always allowed.
     */
    override fun toggleOffline() {
        if (voiceBusy()) return
        val next = !cachedOffline
        if (next) {
            val model = ModelStore.byId(Prefs.localModel(this))
            if (!ModelStore.isReady(this, model)) {
                flash("Download an offline model")
                return
            }
        }
        cachedOffline = next
        Prefs.setOfflineModel(this, next)
        flash(if (next) "On device" else "Cloud")
        panel?.refresh()
    }

    /**
     * The new-task flag is needed because the activity is started from a service context.
     */
    override fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun showPicker() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
    }

    override fun cancelVoice() {
        cancelVoice(null)
    }

    /**
     * voiceGen is bumped first, so a result from the cancelled session can be told apart from a
     * later one. The recorder gets a stop request and also a stopWav call on the IO dispatcher. A
     * null message clears the status.
     */
    private fun cancelVoice(message: String?) {
        voiceGen++
        mainHandler.removeCallbacks(voiceWatch)
        listening = false
        transcribing = false
        transcriber.cancel()
        recorder.requestStop()
        voiceJob?.cancel()
        scope.launch(Dispatchers.IO) { runCatching { recorder.stopWav() } }
        setStatus(message)
        panel?.refreshSuggestions()
    }

    /**
     * Does nothing while transcribing, or when neither listening nor recording. The generation is
     * captured before the state flips to transcribing. The watchdog delay comes from watchdogMs,
     * given an empty engine list offline and the cloud order otherwise, and any previous voice job
     * is cancelled before the new one starts.
     */
    private fun finishRecording() {
        if (transcribing) return
        if (!listening && !recorder.isRunning()) return
        val generation = voiceGen
        listening = false
        transcribing = true
        setStatus("Transcribing\u2026")
        panel?.refreshSuggestions()

        val offline = Prefs.offlineModel(this)
        val config = voiceConfig(offline)
        mainHandler.removeCallbacks(voiceWatch)
        mainHandler.postDelayed(
            voiceWatch,
            watchdogMs(if (offline) emptyList() else cloudOrder(), offline, Prefs.timeouts(this))
        )
        voiceJob?.cancel()
        // The recording is stopped, transcribed and inserted by the finishRecording extension.
        voiceJob = scope.launch { finishRecording(this, generation, config) }
    }

    /**
     * Takes a snapshot of voice preferences and credit-skip flags on the main thread, so the job
     * works with settings as they were when recording finished.
     */
    private fun voiceConfig(offline: Boolean) = VoiceConfig(
        groqKey = Prefs.groqKey(this),
        groq2Key = Prefs.groq2Key(this),
        groqModel = Prefs.groqModel(this),
        cfAccount = Prefs.cfAccount(this),
        cfToken = Prefs.cfToken(this),
        assemblyKey = Prefs.assemblyKey(this),
        language = Prefs.language(this),
        backups = Prefs.backups(this),
        order = Prefs.order(this),
        timeouts = Prefs.timeouts(this),
        skipGroq = CreditSkip.groq,
        skipGroq2 = CreditSkip.groq2,
        offline = offline,
    )

    /**
     * An empty result means no cloud engine is usable, and mic then refuses to start.
     */
    private fun cloudOrder(): List<Engine> = engineOrder(
        backups = Prefs.backups(this),
        hasGroq = Prefs.groqKey(this).isNotBlank(),
        hasCloudflare = Prefs.hasCloudflare(this),
        hasAssembly = Prefs.assemblyKey(this).isNotBlank(),
        hasGroq2 = Prefs.groq2Key(this).isNotBlank(),
        skipGroq = CreditSkip.groq,
        skipGroq2 = CreditSkip.groq2,
        order = Prefs.order(this),
    )

    /**
     * Blank transcripts insert nothing and return false. A leading space is added the same way as
     * for clipboard snippets. Learning sits inside runCatching, so a failure there cannot change
     * the true result once the text is in.
     */
    internal fun insertTranscript(raw: String): Boolean {
        invalidateUndo()
        val text = raw.trim()
        if (text.isEmpty()) return false
        var committed = text
        val inserted = safeInput { ic ->
            val before = textBefore(1)
            committed = (if (TextOps.needsLeadingSpace(before.firstOrNull())) " " else "") + text
            ic.commitText(committed, 1)
        }
        if (!inserted) return false
        rememberCommit(committed)
        if (!password && !noLearning) {
            runCatching {
                text.split(Regex("\\s+")).forEach { Prefs.bumpWord(this, it) }
            }
        }
        scheduleSuggestions()
        panel?.refreshSuggestions()
        return true
    }

    /**
     * Clears the shadow, the row and its cache, and resets the panel for the current field type,
     * keeping any voice status.
     */
    private fun resetKeyboardState() {
        resetShadow()
        suggestionRow = SuggestionRow()
        lastSuggestionSig = null
        suggestionGen++
        clearStatusIfIdle()
        panel?.reset(numberField)
        scheduleSuggestions()
    }

    private fun scheduleSuggestions() {
        mainHandler.removeCallbacks(suggestionRunnable)
        mainHandler.post(suggestionRunnable)
    }

    internal fun trace(stage: String, detail: String) {
        SuggestionTrace.record(stage, detail)
        Log.d("WKSuggest", "$stage $detail")
    }

    /**
     * Password fields get an empty row, and the panel redraws only if chips were showing. The
     * signature joins the text, the clip and the lexicon generation with NUL separators, so
     * "ab"+"c" and "a"+"bc" differ. A matching signature only redraws the existing row.
     */
    private fun refreshSuggestions() {
        if (password) {
            val wasEmpty = suggestionRow.chips.isEmpty()
            suggestionRow = SuggestionRow()
            suggestionGen++
            lastSuggestionSig = null
            if (!wasEmpty) panel?.refreshSuggestions()
            return
        }
        val beforeText = textBefore(240)
        val clip = clipboardText.takeIf {
            it.isNotBlank() && it != dismissedClip
        }
        val signature = beforeText + "\u0000" + (clip ?: "") + "\u0000" +
            Prefs.lexiconGeneration(this)
        if (signature == lastSuggestionSig) {
            trace("cache", "len=${beforeText.length} hash=${beforeText.hashCode()}")
            panel?.refreshSuggestions()
            return
        }
        lastSuggestionSig = signature
        val generation = ++suggestionGen
        // toMap and toSet give the background ranking its own collections, built here on the main
        // thread.
        val counts = Prefs.wordCounts(this).toMap()
        val saved = Prefs.savedWords(this).toSet()
        val shortcuts = Prefs.shortcuts(this)
        val table = Corrections.table

        val input = Suggest.Input(
            before = beforeText,
            clip = clip,
            limit = 12,
        )
        trace("compute", "gen=$generation len=${beforeText.length} clip=${clip?.length ?: 0}")
        // Ranking runs on the Default dispatcher; the refreshSuggestions extension applies the
        // row on Main unless it went stale.
        scope.launch(Dispatchers.Default) {
            refreshSuggestions(input, counts, saved, table, shortcuts, generation, beforeText)
        }
    }

    /**
     * Sensitive clips are never read. A new body enters history only if it differs from the last
     * one added. When the chip text changes, an earlier dismissal is forgotten. Suggestions
     * refresh only when the keyboard is visible and the field is not a password.
     */
    private fun readClipboard() {
        val cm = getSystemService(ClipboardManager::class.java) ?: return
        val clip = runCatching {
            if (cm.hasPrimaryClip()) cm.primaryClip else null
        }.getOrNull()
        val sensitive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            clip?.description?.extras
                ?.getBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE) == true
        val raw = if (sensitive || clip == null || clip.itemCount == 0) null
            else clip.getItemAt(0).text?.toString()
        val body = TextOps.pasteBody(raw, sensitive)
        if (body != null && body != lastClipBody) {
            lastClipBody = body
            ClipboardHistory.add(this, body)
        }
        val next = TextOps.cleanSnippet(raw.takeUnless { sensitive }) ?: ""
        if (next == clipboardText) return
        clipboardText = next
        dismissedClip = ""
        if (!password && isInputViewShown) scheduleSuggestions()
    }

    /**
     * Turning swipe typing off also clears any glide trail still on the panel.
     */
    private fun reloadAppearance() {
        cachedTheme = Themes.current(this)
        cachedNumbers = Prefs.numberRow(this)
        cachedCorners = Prefs.corners(this)
        cachedQuick = Prefs.quickDelete(this)
        cachedPaste = Prefs.pasteButton(this)
        cachedTerminal = Prefs.terminalKeys(this)
        cachedFloat = Prefs.floatLandscape(this)
        cachedFloatSide = Prefs.floatSide(this)
        cachedOffline = Prefs.offlineModel(this)
        cachedOfflineKey = Prefs.showOfflineKey(this)
        cachedShiftIcon = Prefs.shiftIcon(this)
        cachedBackspaceIcon = Prefs.backspaceIcon(this)
        cachedDeleteIcon = Prefs.deleteIcon(this)
        val swipe = Prefs.swipeTyping(this)
        if (cachedSwipe && !swipe) panel?.clearGlide()
        cachedSwipe = swipe
    }

    /**
     * Keeps listening and transcribing messages, clearing any other status.
     */
    private fun clearStatusIfIdle() {
        if (!listening && !transcribing) setStatus(null)
    }

    /**
     * Inline autofill requests exist only from API 30, so older versions return null.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    override fun onCreateInlineSuggestionsRequest(uiExtras: Bundle): InlineSuggestionsRequest? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) inlineRequest() else null

    /**
     * Each response bumps inlineGeneration, so inflations from an earlier response that finish
     * late are dropped. Views inflate at 48 by 160 dp, so a density of 2.75 gives 132 by 440 px,
     * on the main executor. An empty response, or no panel, just clears the chips, and the
     * response is still reported as handled.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    override fun onInlineSuggestionsResponse( response: InlineSuggestionsResponse ): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return false
        val generation = ++inlineGeneration
        val suggestions = response.inlineSuggestions
        val target = panel
        if (target == null || suggestions.isEmpty()) {
            clearInlineSuggestions()
            return true
        }
        target.clearInline()
        val height = (48f * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val width = (160f * resources.displayMetrics.density).toInt()
        val size = Size(width, height)
        val executor = ContextCompat.getMainExecutor(this)
        suggestions.forEach { suggestion ->
            suggestion.inflate(this, size, executor) { presentation ->
                if (generation != inlineGeneration || presentation == null) return@inflate
                panel?.addInlineView(presentation)
            }
        }
        return true
    }

    /**
     * Bumping the generation also voids inflations still in flight.
     */
    private fun clearInlineSuggestions() {
        inlineGeneration++
        panel?.clearInline()
    }

    /**
     * Chip colours come from the current theme. Five identical specs allow 72 to 240 dp widths at
     * a fixed 48 dp height, and the maximum suggestion count matches the number of specs.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun inlineRequest(): InlineSuggestionsRequest {
        val theme = Themes.current(this)
        val density = resources.displayMetrics.density
        val chip = ViewStyle.Builder()
            .setBackgroundColor(theme.chip)
            .setPadding(inlineRequestPx(density, 12f), 0, inlineRequestPx(density, 12f), 0)
            .build()
        val title = TextViewStyle.Builder()
            .setTextColor(theme.chipText)
            .setTextSize(16f)
            .build()
        val subtitle = TextViewStyle.Builder()
            .setTextColor(theme.chipText)
            .setTextSize(13f)
            .build()
        val style = UiVersions.newStylesBuilder()
            .addStyle(
                InlineSuggestionUi.newStyleBuilder()
                    .setChipStyle(chip)
                    .setTitleStyle(title)
                    .setSubtitleStyle(subtitle)
                    .build()
            )
            .build()
        val minHeight = inlineRequestPx(density, 48f)
            .coerceAtLeast(1)
        val specs = List(5) {
            InlinePresentationSpec.Builder(
                Size(inlineRequestPx(density, 72f), minHeight),
                Size(inlineRequestPx(density, 240f), minHeight)
            ).setStyle(style).build()
        }
        return InlineSuggestionsRequest.Builder(specs)
            .setMaxSuggestionCount(specs.size)
            .build()
    }

    /**
     * Truncates toward zero, so 12 dp at density 1.5 gives 18 px and 0.4 dp at density 2 gives 0.
     */
    private fun inlineRequestPx(density: Float, dp: Float): Int = (dp * density).toInt()

    /**
     * Never switches to fullscreen extract mode, including in landscape.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false

    companion object {

        @Volatile
        private var active: WhisperInputMethodService? = null

        /**
         * Does nothing when no service is running. From API 28 it asks the service to hide or show
         * itself; earlier versions go through InputMethodManager.toggleSoftInput, using forced
         * show when opening.
         */
        fun toggleFromButton() {
            val service = active ?: return
            if (service.isInputViewShown) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    service.requestHideSelf(0)
                } else {
                    @Suppress("DEPRECATION")
                    (service.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    service.requestShowSelf(0)
                } else {
                    @Suppress("DEPRECATION")
                    (service.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                }
            }
        }
    }

}

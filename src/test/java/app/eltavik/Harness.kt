/*
 * Drives the real input method service under Robolectric the way the system would. keyboard builds
 * an activity holding an EditText, wraps the editor's input connection so it records key events,
 * creates the service, starts input through hidden InputMethodService members and lays the panel
 * out 1080 pixels wide. The returned Keyboard finds keys by kind and text in the panel's key list
 * and dispatches synthetic touches at their rectangle centres, idling the main looper so that
 * posted work runs.
 */
package app.eltavik

import android.app.Activity
import android.inputmethodservice.InputMethodService
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText
import android.widget.TextView
import app.eltavik.data.Prefs
import app.eltavik.ime.WhisperInputMethodService
import app.eltavik.keyboard.KeyKind
import app.eltavik.keyboard.KeyboardPanel
import app.eltavik.voice.CreditSkip
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Test helpers: the keyboard service started on a real editor, touches, and waiting. */
object Harness {
    /** Prefs keeps lexicon caches in memory; each test starts with fresh preferences, so they go too. */
    fun resetStatics() {
        // These private Prefs fields are nulled by reflection, so renaming any of them breaks
        // every test here.
        for (name in listOf("countsMem", "savedMem", "shortcutsMem")) {
            Prefs::class.java.getDeclaredField(name).apply { isAccessible = true }.set(Prefs, null)
        }
        CreditSkip.clear()
    }

    fun idle(ms: Long = 0) {
        // idleFor advances the looper clock, which fires delayed posts such as a long-press timer;
        // idle then runs what is now due.
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles the main looper until [done] holds, letting background work finish. */
    fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean) {
        // The deadline uses wall time because idling the looper does not advance it; the real
        // sleep below lets background threads make progress.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            idle()
            Thread.sleep(10)
        }
    }

    class Keyboard(val service: WhisperInputMethodService, val panel: KeyboardPanel, val editor: EditText, val sent: List<KeyEvent>) {
        val text: String get() = editor.text.toString()

        /**
         * Throws when no key matches, which fails a test asking for a key the current layer lacks.
         */
        private fun key(match: (KeyKind, String) -> Boolean) =
            panel.keyArea.keys.first { match(it.spec.kind, it.spec.text) }.rect

        /**
         * An empty text matches the first key of that kind.
         */
        fun keyCenter(kind: KeyKind, text: String = ""): Pair<Float, Float> =
            key { k, t -> k == kind && (text.isEmpty() || t == text) }.let { it.centerX() to it.centerY() }

        fun touch(action: Int, x: Float, y: Float) {
            // Down time and event time are both 0 and the meta state is empty; the coordinates are
            // relative to the key area.
            val event = MotionEvent.obtain(0, 0, action, x, y, 0)
            panel.keyArea.dispatchTouchEvent(event)
            event.recycle()
        }

        fun tap(kind: KeyKind, text: String = "") {
            val (x, y) = keyCenter(kind, text)
            touch(MotionEvent.ACTION_DOWN, x, y)
            touch(MotionEvent.ACTION_UP, x, y)
            idle()
        }

        /**
         * A space taps the SPACE key; any other character needs a CHAR key with exactly that text
         * on the shown layer.
         */
        fun type(letters: String) = letters.forEach { c -> if (c == ' ') tap(KeyKind.SPACE) else tap(KeyKind.CHAR, c.toString()) }

        /** A finger on a strip view: down, moved [dy] pixels up, held [holdMs], then lifted. */
        fun press(view: View, holdMs: Long = 0, dy: Float = 0f) {
            fun send(action: Int, y: Float) = MotionEvent.obtain(0, 0, action, 10f, y, 0).also { view.dispatchTouchEvent(it); it.recycle() }
            // x and y stay fixed and only dy changes between down and up.
            send(MotionEvent.ACTION_DOWN, 500f)
            if (holdMs > 0) idle(holdMs)
            if (dy != 0f) send(MotionEvent.ACTION_MOVE, 500f - dy)
            send(MotionEvent.ACTION_UP, 500f - dy)
            idle()
        }

        /** The chip view showing the row's chip with this text. */
        fun chip(text: String): TextView {
            // A chip's label can differ from its text, so the visible views are matched on the
            // label.
            waitFor { service.suggestionRow().chips.any { it.text == text } }
            val label = service.suggestionRow().chips.first { it.text == text }.label
            return stripViews(label).first()
        }

        /** The strip's views with exactly this text. */
        fun stripViews(label: String): List<TextView> = textViews(panel).filter { it.text.toString() == label && it.isShown }

        fun layout() {
            // An exact width with an unspecified height lets the panel choose its own height, and
            // gives the key rectangles real pixel positions.
            panel.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            panel.layout(0, 0, panel.measuredWidth, panel.measuredHeight)
        }
    }

    fun allViews(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()

    fun textViews(root: View): List<TextView> = allViews(root).filterIsInstance<TextView>()

    /** The service created as the system does, its input view shown and input started on an editor. */
    fun keyboard(inputType: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = 0, text: String = ""): Keyboard {
        // Runs before the service is created, so the service never reads stale caches.
        resetStatics()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val editor = EditText(activity)
        editor.inputType = inputType
        editor.imeOptions = imeOptions
        activity.setContentView(editor)
        editor.setText(text)
        editor.setSelection(text.length)
        editor.requestFocus()
        val info = EditorInfo()
        val sent = ArrayList<KeyEvent>()
        // Every sendKeyEvent is recorded before it is passed on, for tests that check raw key
        // events.
        val connection = object : InputConnectionWrapper(editor.onCreateInputConnection(info), true) {
            override fun sendKeyEvent(event: KeyEvent): Boolean {
                sent.add(event)
                return super.sendKeyEvent(event)
            }
        }
        val service = Robolectric.buildService(WhisperInputMethodService::class.java).create().get()
        val panel = service.onCreateInputView() as KeyboardPanel
        service.setInputView(panel)
        // doStartInput is how the system binds an editor; it is not public, so it is called by
        // reflection.
        InputMethodService::class.java
            .getDeclaredMethod("doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .invoke(service, connection, info, false)
        // The system hands the input method a window token before it shows its window.
        val window = InputMethodService::class.java.getDeclaredField("mWindow").apply { isAccessible = true }.get(service)
        // Without a token, showWindow does not attach the window and the check below fails.
        window.javaClass.getDeclaredMethod("setToken", IBinder::class.java).apply { isAccessible = true }.invoke(window, Binder())
        service.showWindow(true)
        // onStartInputView comes after showWindow, as it does when the system shows the keyboard
        // for a field.
        service.onStartInputView(info, false)
        val keyboard = Keyboard(service, panel, editor, sent)
        keyboard.layout()
        idle()
        check(panel.isAttachedToWindow) { "input view not shown" }
        return keyboard
    }
}

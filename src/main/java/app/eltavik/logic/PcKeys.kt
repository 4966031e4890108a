package app.eltavik.logic

import android.view.KeyEvent

/**
 * Android KEYCODE for a key LABEL sent from the phone keyboard (the strip words
 * "Tab"/"Esc"… and the cursor arrows).
 *
 * Unknown labels have no code and are handled as text.
 */
object PcKeys {

    /** KEYCODE_* for a send key label, or 0 when it is not an event key (plain text). */
    fun keyCode(label: String): Int = when (label) {
        "Tab" -> KeyEvent.KEYCODE_TAB
        "Esc" -> KeyEvent.KEYCODE_ESCAPE
        "Del" -> KeyEvent.KEYCODE_FORWARD_DEL
        "↑" -> KeyEvent.KEYCODE_DPAD_UP
        "↓" -> KeyEvent.KEYCODE_DPAD_DOWN
        "←" -> KeyEvent.KEYCODE_DPAD_LEFT
        "→" -> KeyEvent.KEYCODE_DPAD_RIGHT
        "Home" -> KeyEvent.KEYCODE_MOVE_HOME
        "End" -> KeyEvent.KEYCODE_MOVE_END
        "PgUp" -> KeyEvent.KEYCODE_PAGE_UP
        "PgDn" -> KeyEvent.KEYCODE_PAGE_DOWN
        "Ins" -> KeyEvent.KEYCODE_INSERT
        else -> KeyEvent.KEYCODE_UNKNOWN
    }

    /** The modifier-style keys. */
    fun isModifier(label: String): Boolean = label == "Ctrl" || label == "Alt"
}

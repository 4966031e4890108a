package app.eltavik.logic

/**
 * Android KEYCODE for a key LABEL sent from the phone keyboard (the strip words
 * "Tab"/"Esc"… and the cursor arrows).
 *
 * Unknown labels have no code and are handled as text.
 */
object PcKeys {

    /** KEYCODE_* for a send key label, or 0 when it is not an event key (plain text). */
    fun keyCode(label: String): Int = when (label) {
        "Tab" -> 61
        "Esc" -> 111
        "Del" -> 112
        "↑" -> 19
        "↓" -> 20
        "←" -> 21
        "→" -> 22
        "Home" -> 122
        "End" -> 123
        "PgUp" -> 92
        "PgDn" -> 93
        "Ins" -> 124
        else -> 0
    }

    /** The modifier-style keys. */
    fun isModifier(label: String): Boolean = label == "Ctrl" || label == "Alt"
}

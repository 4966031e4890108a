package app.eltavik.logic

/**
 * Input hygiene for custom shortcut rows: bounded size, single lines, no
 * control characters, no empty rows. Pure (no Android) so it is unit-testable.
 */
object ShortcutText {

    const val MAX = 100

    /**
     * Clean one custom row, or null when there is no usable trigger or expansion
     * left (empty, too long, lone punctuation, control characters). Both sides are
     * trimmed and flattened to a single line; the trigger is capped at 40
     * characters and the expansion at 200. An entry whose expansion would equal
     * its own trigger is rejected (it can never do anything).
     */
    fun row(trigger: String, insert: String): Shortcut? {
        val t = clean(trigger, 40) ?: return null
        // Expansions allow MAX * 2 = 200 characters.
        val i = clean(insert, MAX * 2) ?: return null
        // The comparison ignores case, so "brb" expanding to "BRB" is rejected too.
        if (t.equals(i, ignoreCase = true)) return null
        return Shortcut(t, i)
    }

    private fun clean(raw: String, max: Int): String? {
        val oneLine = raw
            .trim()
            .replace('\u2019', '\'') // curly -> straight apostrophe
            .replace(Regex("""\s+"""), " ") // flatten newlines/tabs/runs to single spaces
        if (oneLine.isEmpty() || oneLine.length > max) return null
        if (oneLine.none { it.isLetterOrDigit() }) return null
        // Controls outside \s, such as NUL or ESC, survive flattening and reject the row here.
        if (oneLine.any { it.isISOControl() }) return null
        return oneLine
    }
}

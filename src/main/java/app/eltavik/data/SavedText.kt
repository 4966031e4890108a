package app.eltavik.data

/** Rules for saved words and phrases: their normal form, text-file import and renaming. */
object SavedText {
    const val MAX_LENGTH = 200
    const val MAX_IMPORT = 500

    /** What a text-file import yields before it meets the saved set. */
    class Import(val phrases: List<String>, val skipped: Int, val truncated: Boolean)

    /**
     * The saved form of [raw]: trimmed, runs of whitespace made one space, the curly apostrophe
     * made straight. Null when it is empty, longer than 200 characters or has no letter or digit.
     */
    fun key(raw: String): String? {
        val text = raw.trim().replace('\u2019', '\'').split(Regex("\\s+")).joinToString(" ")
        if (text.isEmpty() || text.length > MAX_LENGTH || text.none { it.isLetterOrDigit() }) return null
        return text
    }

    /** One phrase a line; blank lines are ignored, invalid ones skipped, lines past 500 phrases cut. */
    fun parseImport(raw: String): Import {
        val phrases = ArrayList<String>()
        var skipped = 0
        var truncated = false
        for (line in raw.lines()) {
            if (line.isBlank()) continue
            val phrase = key(line)
            if (phrase == null) {
                skipped++
            } else if (phrases.size >= MAX_IMPORT) {
                truncated = true
            } else {
                phrases.add(phrase)
            }
        }
        return Import(phrases, skipped, truncated)
    }

    /**
     * [saved] with [from] (matched case-insensitively) replaced by the saved form of [to]. Null
     * when [to] is not a valid key or [from] is not saved.
     */
    fun rename(saved: Set<String>, from: String, to: String): Set<String>? {
        val next = key(to) ?: return null
        val old = saved.firstOrNull { it.equals(key(from) ?: from, ignoreCase = true) } ?: return null
        val rest = saved.filterTo(LinkedHashSet()) { it != old }
        if (rest.none { it.equals(next, ignoreCase = true) }) rest.add(next)
        return rest
    }
}

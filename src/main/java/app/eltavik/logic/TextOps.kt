package app.eltavik.logic

/**
 * Pure text-buffer math shared by every editing service:
 *
 * - **Labels never split a character.** Truncated labels never cut a
 *   surrogate pair in half.
 * - **Addresses and URLs are detected.** Emails, URLs, and domain tokens are
 *   recognised so callers can treat them as whole units.
 * - **No invisible labels.** Untrusted labels (deposit chips, clipboard
 *   previews) get bidi/zero-width/control characters folded to spaces.
 */
object TextOps {

    private val WHITESPACE = Regex("")
    private val SCHEME = Regex("")

    /**
     * TLDs to trust for the bare-domain check. A 2-letter TLD passes regardless
     * (ccTLDs), so this list only needs the longer ones.
     */
    private val COMMON_TLDS = setOf(
        "", "org", "net", "", "", "",
        "int", "", "", "", "", "dev", "app", "info", "", "", "online", "site", "store", "shop",
        "tech", "cloud", "email", "live", "news", "blog", "design", "studio", "", "link", "top", "club", "work",
        "life", "health", "", "music", "video", "games", "group", "network", "solutions", "services", "software",
        "systems", "company", "digital", "media", "agency", "academy", "education", "school", "institute",
        "foundation", "charity", "care", "clinic", "dental", "legal", "properties", "rentals", "homes", "house",
        "farm", "garden", "gifts", "jewelry", "shoes", "fashion", "beauty", "fitness", "coaching", "training",
        "courses", "university", "college",
    )

    /** True for a character that continues a word: letters, digits, `'` or `-`. */
    fun isWordChar(c: Char): Boolean =
        c.isLetterOrDigit() || c == '\'' || c == '-'

    /**
     * Render-safe single-line text for deposit chips from untrusted sources
     * (any app's text, any clipboard snippet). Allocates only when the input
     * actually contains hidden characters.
     *
     * Zero-width / bidi / control characters become ONE SPACE each rather than
     * being removed.
     */
    fun chipText(raw: String): String {
        if (raw.none(TextOps::hiddenChar)) return raw
        return buildString(raw.length) { for (c in raw) append(if (hiddenChar(c)) ' ' else c) }
    }

    private fun hiddenChar(c: Char) =
        c == '\u00AD' || c == '\u180E' || c == '\u200B' || c == '\u2060' ||
        c == '\uFEFF' || c == '\u200E' || c == '\u200F' ||
        c in '\u202A'..'\u202E' || c in '\u2066'..'\u2069' ||
        c == '\uFFFC' || c == '\uFFFD' ||
        (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t')

    /**
     * Single-line chip/preview label: hidden characters folded to spaces,
     * whitespace collapsed, then truncated to at most [max] characters without
     * splitting a surrogate pair. A lone high surrogate at the cut drops one
     * UTF-16 unit so it can never end up trailing the label.
     */
    fun label(raw: String, max: Int = 20): String {
        val collapsed = chipText(raw).replace(WHITESPACE, " ").trim()
        if (collapsed.length <= max) return collapsed
        var end = max.coerceAtLeast(1)
        if (end < collapsed.length && Character.isHighSurrogate(collapsed[end - 1])) end -= 1
        return collapsed.substring(0, end).trimEnd() + ""
    }

    /** Clipboard-history row preview: [label] with its ~10-char budget. */
    fun clipPreview(raw: String, max: Int = 10): String = label(raw, max)

    /**
     * Single-line tail label for the cursor chip. Same surrogate-safe cut as
     * [label], but keeps the LAST [max] characters.
     */
    fun tailLabel(raw: String, max: Int = 22): String {
        val collapsed = chipText(raw).replace(WHITESPACE, " ").trim()
        if (collapsed.length <= max) return collapsed
        var start = collapsed.length - max.coerceAtLeast(1)
        if (start > 0 && Character.isLowSurrogate(collapsed[start])) start += 1
        return "" + collapsed.substring(start)
    }

    /**
     * Length in chars of the last [words] words before the cursor, delimited by
     * whitespace.
     */
    fun charsForWords(before: String, words: Int): Int {
        if (words <= 0 || before.isEmpty()) return 0
        var count = words
        var i = before.length
        while (i > 0 && count > 0) {
            while (i > 0 && before[i - 1].isWhitespace()) i--
            if (i == 0) break
            while (i > 0 && !before[i - 1].isWhitespace()) i--
            count--
        }
        return before.length - i
    }

    /** The partial word at the cursor: trailing word chars. */
    fun currentWord(before: String): String {
        var i = before.length
        while (i > 0 && isWordChar(before[i - 1])) i--
        return before.substring(i)
    }

    /** The current line before the cursor, UNTRIMMED. */
    fun rawLine(before: String): String =
        before.substring(Math.max(before.lastIndexOf('\n'), before.lastIndexOf('\r')) + 1)

    /** Trailing-trimmed current line. */
    fun currentLine(before: String): String = rawLine(before).trimEnd()

    /** Last one or two words of an already trimmed recency line. */
    fun recentPhrase(line: String): String {
        if (line.isBlank()) return ""
        val words = line.trim().split(Regex(""))
        if (words.isEmpty()) return ""
        return words.takeLast(2).joinToString(" ")
    }

    /** The in-progress token at the cursor: trailing non-whitespace, including
     *  whatever punctuation is already typed. */
    fun currentToken(before: String): String {
        var i = before.length
        while (i > 0 && !before[i - 1].isWhitespace()) i--
        return before.substring(i)
    }

    /** A terminator ends the sentence only when its token is not an email,
     *  URL or domain. */
    fun sentenceBoundary(before: String): Boolean {
        val t = before.trimEnd()
        if (t.isEmpty() || t.last() !in ".!?") return false
        return !isEmailOrUrl(currentToken(t))
    }

    /**
     * True when [raw] is (a prefix of) an email address, URL, or domain:
     * anything with `@`, a scheme match, or a dotted host whose TLD is in the
     * common-TLD list or is two letters long.
     */
    fun isEmailOrUrl(raw: String): Boolean {
        if (raw.isEmpty()) return false
        if ('@' in raw) return true
        if (SCHEME.containsMatchIn(raw)) return true
        if (raw.startsWith("", ignoreCase = true)) return true
        val t = raw.trimEnd(*charArrayOf())
        if (t.isEmpty()) return false
        val host = t.substringBefore('/').substringBefore('?').substringBefore('#')
            .substringBefore(':')
        val labels = host.split(*charArrayOf())
        if (labels.size < 2) return false
        if (labels.any { label -> label.isEmpty() || !label.all { c -> c.isLetterOrDigit() || c == '-' } }) {
            return false
        }
        val tld = labels.last().lowercase()
        if (!tld.all { it.isLetter() }) return false
        return tld.length == 2 || tld in COMMON_TLDS
    }

    /**
     * The span a word-deleting press may remove. Ordinary words use
     * [currentWord]; emails and web-like tokens are removed as a whole token.
     */
    fun replaceableWord(before: String): String {
        val token = currentToken(before)
        if (isEmailOrUrl(token)) return token
        return currentWord(before)
    }

    /** Whether a deposit into a field whose previous character is [charBefore]
     *  must open with a space: letters/digits butted against the cursor get one;
     *  punctuation never does; `null` (field start) doesn't. */
    fun needsLeadingSpace(charBefore: Char?): Boolean =
        charBefore != null && charBefore.isLetterOrDigit()

    /** Largest paste/type we perform; longer content is refused. */
    const val PASTE_CAP = 20_000

    /**
     * The body to insert for deliberate paste sources, or null: sensitive
     * content and blank content never get a paste path; over-cap content is
     * refused outright.
     */
    fun pasteBody(raw: String?, sensitive: Boolean, cap: Int = PASTE_CAP): String? = when {
        sensitive -> null
        raw == null -> null
        raw.trim().isEmpty() -> null
        raw.trim().length > cap -> null
        else -> raw.trim()
    }

    /** Failure message for [pasteBody]; null when the paste succeeds. */
    fun pasteRefusal(raw: String?, sensitive: Boolean, cap: Int = PASTE_CAP): String? {
        if (pasteBody(raw, sensitive, cap) != null) return null
        val text = raw?.trim().orEmpty()
        return if (sensitive || text.length > cap) "Can't paste that" else "Nothing to paste"
    }

    /** Whether Cut/Copy has something worth putting on the clipboard. */
    fun copyOffered(start: Int, end: Int, selected: String?): Boolean =
        start >= 0 && end >= 0 && start != end && !selected.isNullOrEmpty()

    /**
     * Single-line display form of a text selection: hidden characters folded
     * to spaces, trimmed and collapsed. Returns null when the result is shorter
     * than 2 or longer than [max] characters, or has no letter or digit.
     */
    fun cleanSnippet(raw: String?, max: Int = 200): String? {
        if (raw == null) return null
        val label = chipText(raw).trim().replace(Regex(""), " ")
        if (label.length !in 2..max || label.none(Char::isLetterOrDigit)) return null
        return label
    }

    /** Code units one backspace removes: 2 for a trailing surrogate pair,
     *  otherwise 1 (0 for empty text). */
    fun backspaceChars(before: String): Int {
        if (before.isEmpty()) return 0
        return if (before.length >= 2 &&
            Character.isLowSurrogate(before[before.length - 1]) &&
            Character.isHighSurrogate(before[before.length - 2])
        ) 2 else 1
    }

}

package app.eltavik.logic

/**
 * The suggestion engine: builds the chip row for the text left of the cursor from
 * shortcuts, saved phrases, correction-table fixes, word splits, dictionary and
 * personal completions, and fuzzy matches.
 */
object Suggest {
    /**
     * Inputs for one suggestion-row pass.
     *
     * [before] is the text left of the cursor; only its last 200 characters are
     * scanned. [clip] is the current clipboard text, if any, and [limit] is the
     * requested chip cap.
     */
    data class Input(
        val before: String,
        val clip: String? = null,
        val limit: Int = 12,
    )

    /**
     * A prebuilt, lowercased view of the dictionary for fast prefix + fuzzy search.
     *
     * [lower] keeps the dictionary order and lowercase words, [rank] stores the
     * first match position for frequency ranking, and `cached` reuses it by source
     * list identity because all index fields derive purely from the dictionary.
     */
    private class Index(val lower: List<String>, val rank: Map<String, Int>)

    private class Cached(val source: List<String>, val index: Index)

    /**
     * A candidate correction with Damerau distance and stable tie-break metadata.
     *
     * [word] is dictionary-lowercase, [distance] is the edit distance from the
     * typed word, and [personal] is the word's personal count (0 when absent);
     * ranking also consults global dictionary order for deterministic ties.
     */
    private class FuzzyWord(val word: String, val distance: Int, val personal: Int)

    /**
     * One ranked phrase candidate and its source phrase metadata.
     *
     * [chip] contains the full inserted phrase, [key] is the saved phrase key used
     * for ranking, [leads] marks a match that already spans several words, and
     * [remainder] is the number of characters still missing in the current word.
     */
    private class PhraseHit(val chip: Chip, val key: String, val leads: Boolean, val remainder: Int)

    @Volatile
    private var cached: Cached? = null

    /**
     * Builds the chip row for the current input snapshot.
     *
     * The last 200 characters of [Input.before] drive the suggestions, while the
     * hash of the whole text is stamped on every chip. Email- and URL-like tokens
     * return only a typed chip so autocorrect cannot alter them. The clipboard
     * chip is kept apart from the suggestions and never repeated among them.
     */
    fun row(
        input: Input,
        dictionary: List<String>,
        personal: Map<String, Int>,
        saved: Set<String> = emptySet(),
        corrections: CorrectionTable = Corrections.table,
        shortcuts: List<Shortcut> = emptyList(),
        version: Int = 0,
    ): SuggestionRow {
        val before = input.before.takeLast(200)
        val hash = input.before.hashCode()
        val limit = input.limit.coerceAtLeast(4)
        val savedLower = HashMap<String, String>(saved.size * 2)
        for (s in saved) savedLower.putIfAbsent(s.lowercase(), s)
        val clip = clipChip(input.clip, savedLower, hash)

        val idx = indexOf(dictionary)
        // Only the last 200 characters serve as phrase context.
        val context = TextOps.chipText(TextOps.rawLine(before)).takeLast(200)
        val trimmedContext = context.trim()
        val prefix = TextOps.currentToken(before)
        // Email and URL tokens get only the typed chip, never corrections.
        if (prefix.isNotEmpty() && TextOps.isEmailOrUrl(prefix)) {
            return SuggestionRow(version, hash, null, typedChip(prefix, savedLower, hash), null, emptyList(), prefix, true, clip)
        }
        val word = TextOps.currentWord(before)
        if (word.isEmpty()) {
            return idleOrLineRow(version, hash, trimmedContext, context, idx, personal, savedLower, corrections, limit, clip)
        }

        val wordLower = word.lowercase()
        val extraChips =
            alternatives(wordLower, word, context, idx, personal, savedLower, corrections, shortcuts, limit)
                .filter { it.text.isNotBlank() && !it.text.equals(word, true) && (clip == null || !it.text.equals(clip.text, true)) }
                .map { it.copy(inputHash = hash) }
        val typed = typedChip(word, savedLower, hash)
        return SuggestionRow(
            version,
            hash,
            extraChips.getOrNull(0),
            typed,
            extraChips.getOrNull(1),
            extraChips.drop(2),
            word,
            false,
            clip,
        )
    }

    /**
     * Suggestion chips for the text [context], which defaults to [prefix].
     *
     * Delegates to [row], so chips are normalized and capped the same way as the
     * row layout.
     */
    fun suggestions(
        prefix: String,
        dictionary: List<String>,
        personal: Map<String, Int>,
        saved: Set<String> = emptySet(),
        limit: Int = 12,
        corrections: CorrectionTable = Corrections.table,
        context: String = prefix,
        shortcuts: List<Shortcut> = emptyList(),
    ): List<Chip> =
        row(Input(context, null, limit), dictionary, personal, saved, corrections, shortcuts).chips

    /** What to offer before the first letter of a word. */
    private fun idleOrLineRow(
        version: Int,
        hash: Int,
        line: String,
        context: String,
        idx: Index,
        personal: Map<String, Int>,
        saved: Map<String, String>,
        corrections: CorrectionTable,
        limit: Int,
        clip: Chip?,
    ): SuggestionRow {
        val out = ArrayList<Chip>(limit)
        val seen = HashSet<String>()
        val clipLower = clip?.text?.lowercase()
        val lineLower = line.lowercase()

        fun add(chip: Chip?) {
            val c = chip ?: return
            val key = c.text.lowercase()
            if (key.isNotBlank() && key != lineLower && key != clipLower && seen.add(key)) out.add(c.copy(inputHash = hash))
        }

        phraseHits(context, saved, hash).take(1).forEach { add(it.chip) }
        lastWordFixes(context, idx, personal, saved, corrections, hash).forEach(::add)
        idleWords(personal, saved, limit, idx.rank).forEach { add(idleChip(it, saved, hash)) }

        return if (line.isNotBlank()) {
            val raw = lineChip(line, saved, hash)
            SuggestionRow(version, hash, out.getOrNull(0), raw, out.getOrNull(1), out.drop(2), line, false, clip)
        } else {
            SuggestionRow(version, hash, out.getOrNull(0), out.getOrNull(1), out.getOrNull(2), out.drop(3), "", false, clip)
        }
    }

    /** The clipboard text as a chip; blank text gives none. */
    private fun clipChip(clip: String?, saved: Map<String, String>, hash: Int): Chip? {
        if (clip == null || clip.isBlank()) return null
        val key = clip.lowercase()
        return Chip(clip, saved.containsKey(key), ChipKind.CLIPBOARD, 0, label = TextOps.clipPreview(clip), inputHash = hash)
    }

    /** A word carrying the user's own capitalization (iPhone, McDonald's) as itself. */
    private fun typedChip(word: String, saved: Map<String, String>, hash: Int): Chip =
        Chip(word, saved.containsKey(word.lowercase()), ChipKind.TYPED, word.length, label = TextOps.label(word), inputHash = hash)

    /** The line's last 200 characters as a chip. */
    private fun lineChip(line: String, saved: Map<String, String>, hash: Int): Chip? {
        if (line.isBlank()) return null
        val text = line.takeLast(200)
        return Chip(text, saved.containsKey(text.lowercase()), ChipKind.LINE, 0, label = TextOps.tailLabel(text, 16), inputHash = hash)
    }

    private fun idleChip(word: String, saved: Map<String, String>, hash: Int): Chip {
        val text = display(word, "")
        return Chip(text, saved.containsKey(text.lowercase()), ChipKind.SUGGESTION, 0, label = TextOps.label(text), inputHash = hash)
    }

    /** Personal words by descending use that are known, unsaved and plain words, topped up from the fallback list. */
    private fun idleWords(personal: Map<String, Int>, saved: Map<String, String>, limit: Int, rank: Map<String, Int>): List<String> {
        val out = ArrayList<String>(limit)
        val seen = HashSet<String>()
        for ((word, _) in personal.entries.sortedByDescending { it.value }) {
            if (out.size >= limit) break
            val key = word.lowercase()
            if ((key.length >= 2 || key == "") && key.all { it.isLetter() || it == '\'' || it == '-' } && key in rank && key !in saved && seen.add(key)) out.add(word)
        }
        for (word in idleFallback) if (out.size < limit && seen.add(word)) out.add(word)
        return out.take(limit)
    }

    private fun alternatives(
        lower: String,
        original: String,
        context: String,
        idx: Index,
        personal: Map<String, Int>,
        saved: Map<String, String>,
        corrections: CorrectionTable,
        shortcuts: List<Shortcut>,
        limit: Int,
    ): List<Chip> {
        val out = ArrayList<Chip>(limit)
        val seen = HashSet<String>()
        fun add(text: String, isSaved: Boolean, replace: Int) {
            val key = text.lowercase()
            if (key != lower && key.isNotEmpty() && seen.add(key)) {
                if (out.size >= limit) return
                out.add(Chip(text, isSaved, ChipKind.SUGGESTION, replace, label = TextOps.label(text)))
            }
        }

        // Shortcut expansions come first.
        for (hit in shortcutHits(original, shortcuts)) add(hit.text, false, original.length)
        // A phrase match that already spans several words follows.
        for (hit in phraseHits(context, saved, 0).filter { it.leads }.take(1))
            add(hit.chip.text, hit.chip.saved, hit.chip.replaceCount)
        // Known typos: "prt" -> "part", "dpendent" -> "dependent".
        for (fix in corrections.lookup(lower)) add(matchCase(fix, original), fix.lowercase() in saved, original.length)
        // Token splits are for unknown words only. A known word such as "helloworld"
        // must not be destroyed just because its pieces are also in the dictionary.
        val knownWord = lower in idx.rank || personal.keys.any { it.lowercase() == lower } || lower in saved
        if (!knownWord) {
            for (split in SplitWord.find(lower, idx.rank, personal.keys, saved.keys, corrections)) {
                val text = splitText(original, split)
                add(text, text.lowercase() in saved, original.length)
            }
        }
        // Completions of the prefix from the dictionary and personal words:
        // personal use first, common-word rank after.
        val prefixHits = buildSet {
            for (word in idx.lower) {
                if (word.length > lower.length && word.startsWith(lower)) add(word)
            }
            for (word in personal.keys) {
                val key = word.lowercase()
                if (key.length > lower.length && key.startsWith(lower)) add(key)
            }
        }.filterNot { it in saved }
            .sortedByDescending { (personal[it] ?: 0) * 100000 - (idx.rank[it] ?: 100_000) }
        for (word in prefixHits) add(display(word, original), word in saved, original.length)

        if (!knownWord && lower.length >= 3) {
            for (fuzzy in fuzzyMatches(lower, idx, personal)) {
                add(display(fuzzy.word, original), fuzzy.word in saved, original.length)
            }
        }

        // Up to two in-word phrase completions; trailing picks make room for
        // them, but the first three stay.
        val completions = phraseHits(context, saved, 0).filterNot { it.leads }
        if (completions.isNotEmpty()) {
            val take = minOf(2, completions.size)
            val keep = minOf(3, out.size)
            while (out.size + take > limit && out.size > keep) out.removeAt(out.lastIndex)
            for (hit in completions.take(take)) add(hit.chip.text, hit.chip.saved, hit.chip.replaceCount)
        }

        return out
    }

    private fun fuzzyMatches(lower: String, idx: Index, personal: Map<String, Int>): List<FuzzyWord> {
        val maxDistance = when {
            lower.length >= 7 -> 2
            else -> 1
        }
        val first = lower.first()
        val candidates = ArrayList<FuzzyWord>(8)
        val scanned = HashSet<String>()

        fun scan(others: Boolean) {
            for (word in idx.lower) {
                if (word.isEmpty() || (!others && word.first() != first) || (others && word.first() == first)) continue
                if (kotlin.math.abs(word.length - lower.length) > maxDistance || !scanned.add(word)) continue
                Corrections.distance(lower, word, maxDistance).let { if (it <= maxDistance) candidates.add(FuzzyWord(word, it, personal[word] ?: 0)) }
            }
            for (word in personal.keys) {
                val key = word.lowercase()
                if (key.isEmpty() || (!others && key.first() != first) || (others && key.first() == first)) continue
                if (kotlin.math.abs(key.length - lower.length) > maxDistance || !scanned.add(key)) continue
                Corrections.distance(lower, key, maxDistance).let { if (it <= maxDistance) candidates.add(FuzzyWord(key, it, personal[key] ?: 0)) }
            }
        }

        scan(false)
        // Words with another first letter only when no match within one edit exists.
        if (candidates.none { it.distance <= 1 } && lower.length >= 4) scan(true)

        candidates.sortWith(compareBy({ it.distance }, { -it.personal }, { idx.rank[it.word] ?: 100_000 }, { it.word.length }))
        return candidates.take(2)
    }

    private fun shortcutHits(typed: String, shortcuts: List<Shortcut>): List<Chip> {
        if (typed.isEmpty() || shortcuts.isEmpty()) return emptyList()
        val prefix = typed.lowercase()
        return shortcuts.mapNotNull {
            if (it.trigger.lowercase().startsWith(prefix) && !it.insert.equals(typed, true)) Chip(it.insert, false) else null
        }
    }

    /** Fixes for the word just completed, offered only once whitespace follows
     *  it: the first usable correction-table fix, then splits for unknown
     *  words without capitals. */
    private fun lastWordFixes(
        context: String,
        idx: Index,
        personal: Map<String, Int>,
        saved: Map<String, String>,
        corrections: CorrectionTable,
        hash: Int,
    ): List<Chip> {
        if (context.isEmpty() || !context.last().isWhitespace()) return emptyList()
        val word = TextOps.currentWord(context.trimEnd())
        if (word.length < 2 || !word.all { it.isLetter() || it == '-' }) return emptyList()
        val lower = word.lowercase()
        val replace = TextOps.charsForWords(context, 1)
        if (replace <= 0) return emptyList()
        val out = ArrayList<Chip>(2)

        corrections.lookup(lower).firstOrNull { it.isNotEmpty() && it.none(Char::isWhitespace) && !it.equals(word, true) }
            ?.let { fix -> out.add(fixChip(matchCase(fix, word), saved, replace, hash)) }

        // Token splits only for unknown words without capitals.
        val personalLower = HashSet<String>(personal.size)
        for (w in personal.keys) personalLower.add(w.lowercase())
        val known = lower in idx.rank || lower in personalLower || lower in saved
        if (word.none(Char::isUpperCase) && !known) {
            for (split in SplitWord.find(lower, idx.rank, personal.keys, saved.keys, corrections, 1)) {
                val fix = splitText(word, split)
                if (out.none { it.text.equals(fix, true) }) out.add(fixChip(fix, saved, replace, hash))
            }
        }
        return out
    }

    private fun fixChip(text: String, saved: Map<String, String>, replace: Int, hash: Int): Chip =
        Chip(text, saved.containsKey(text.lowercase()), ChipKind.SUGGESTION, replace, label = TextOps.label(text), inputHash = hash)

    private fun splitText(typed: String, split: WordSplit): String {
        val joined = "${split.left}${split.separator}${split.right}"
        if (typed.length >= 2 && typed.all { it.isLetter() && it.isUpperCase() }) return joined.uppercase()
        return if (typed.firstOrNull()?.isUpperCase() == true && joined.isNotEmpty()) joined[0].titlecase() + joined.substring(1) else joined
    }

    /** Match the typed word's capitalization: all-caps prefix → allcaps, Capitalized → Capitalized. */
    private fun matchCase(word: String, prefix: String): String {
        if (prefix.length >= 2 && prefix.all { it.isLetter() && it.isUpperCase() }) return word.uppercase()
        if (prefix.firstOrNull()?.isUpperCase() == true && word.isNotEmpty()) return word[0].titlecase() + word.substring(1)
        return word
    }

    /** Match the prefix's capitalization: all-caps prefix → allcaps, Capitalized → Capitalized. */
    fun display(word: String, prefix: String): String {
        if (prefix.length >= 2 && prefix.all { it.isLetter() && it.isUpperCase() }) return word.uppercase()
        if ((prefix.firstOrNull()?.isUpperCase() == true || word == "") && word.isNotEmpty())
            return word[0].titlecase() + word.substring(1)
        return word
    }

    private fun indexOf(dictionary: List<String>): Index {
        cached?.let { if (it.source === dictionary) return it.index }
        val lower = ArrayList<String>(dictionary.size)
        val rank = HashMap<String, Int>(dictionary.size * 2)
        for ((position, word) in dictionary.withIndex()) {
            val key = word.lowercase()
            lower.add(key)
            rank.putIfAbsent(key, position)
        }
        val index = Index(lower, rank)
        cached = Cached(dictionary, index)
        return index
    }

    private val idleFallback =
        listOf("", "", "", "", "", "", "", "", "", "", "", "")

    /** Saved phrases whose start matches a word-aligned tail of [context]. Per
     *  phrase the longest matching tail wins and is what the chip replaces. */
    private fun phraseHits(context: String, saved: Map<String, String>, hash: Int): List<PhraseHit> {
        if (context.isBlank()) return emptyList()
        val starts = ArrayList<Int>()
        var i = 0
        while (i < context.length) {
            while (i < context.length && context[i].isWhitespace()) i++
            if (i >= context.length) break
            starts.add(i)
            while (i < context.length && !context[i].isWhitespace()) i++
        }
        val found = ArrayList<PhraseHit>()
        for ((key, original) in saved) {
            var bestHaveLen = 0
            var bestHave = ""
            for (start in starts) {
                val rest = context.substring(start)
                val have = rest.trimEnd()
                if (have.isEmpty()) continue
                val matched = have.lowercase()
                if (!phraseContinues(key, matched, rest.length > have.length)) continue
                // The longest matching tail wins.
                if (rest.length > bestHaveLen) {
                    bestHaveLen = rest.length
                    bestHave = have
                }
            }
            if (bestHaveLen == 0) continue
            val bestMatched = bestHave.lowercase()
            val cased = matchCase(original, bestHave)
            found.add(
                PhraseHit(
                    Chip(cased, true, ChipKind.SUGGESTION, bestHaveLen, label = TextOps.label(cased), inputHash = hash),
                    key,
                    bestMatched.any(Char::isWhitespace),
                    wordRemainder(key, bestMatched),
                ),
            )
        }
        // Longest replaced tail first, then fewest missing letters, then the
        // shortest key, then alphabetical.
        found.sortWith(compareBy({ -it.chip.replaceCount }, { it.remainder }, { it.key.length }, { it.key }))
        return found
    }

    /** `matched` covers what is already in the context tail. Inside a word it
     *  completes the word; after whitespace it may continue into the next one. */
    private fun phraseContinues(key: String, matched: String, hadTrailingSpace: Boolean): Boolean {
        if (matched.isEmpty() || !key.startsWith(matched) || key.length <= matched.length) return false
        val keyWords = key.split(*charArrayOf())
        val matchedWords = matched.split(*charArrayOf())
        if (matchedWords.isEmpty() || matchedWords.size > keyWords.size) return false
        return if (hadTrailingSpace) {
            // A finished word may continue with the next target word.
            matchedWords.size < keyWords.size && matchedWords.indices.all { matchedWords[it] == keyWords[it] }
        } else {
            val partial = matchedWords.last()
            if (partial.isEmpty() || matchedWords.size > keyWords.size) return false
            if (!matchedWords.dropLast(1).indices.all { matchedWords[it] == keyWords[it] }) return false
            val target = keyWords[matchedWords.lastIndex]
            if (!target.startsWith(partial)) return false
            // A completed final word with no remaining target adds nothing.
            if (partial.length == target.length) return matchedWords.size < keyWords.size
            matchedWords.size > 1 || partial.length >= 3
        }
    }

    /** Characters still missing in the matched target's current word. */
    private fun wordRemainder(key: String, matched: String): Int {
        val keyWords = key.split(*charArrayOf())
        val matchedWords = matched.split(*charArrayOf())
        val index = matchedWords.lastIndex.coerceAtMost(keyWords.lastIndex)
        return (keyWords[index].length - matchedWords[index].length).coerceAtLeast(0)
    }
}

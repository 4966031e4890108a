package app.eltavik.logic

import kotlin.math.abs

/**
 * Splits an unknown typed word into the two known words inside it ("butthis" -> "but this").
 *
 * A half counts as known when it is in the rank map, the personal set or the saved set, or when
 * the correction table fixes it to a single word. At most one half may be fixed.
 */
object SplitWord {
    /** Pairs whose combined rank reaches this are dropped. */
    private const val MAX_SCORE = 5_000

    /** Rank given to a half that is not in the rank map. */
    private const val OWN_RANK = 2_000

    /**
     * [limit] is how many splits come back, and it counts the dash reading too.
     */
    fun find(
        word: String,
        rank: Map<String, Int>,
        personal: Set<String>,
        saved: Set<String>,
        corrections: CorrectionTable,
        limit: Int = 3,
    ): List<WordSplit> {
        // Non-positive limits, words outside 3 to 24 characters, and words with anything but
        // letters and hyphens give no splits.
        if (limit <= 0 || word.length !in 3..24 || word.any { !it.isLetter() && it != '-' }) return emptyList()
        // Lowercase copies of the personal and saved sets for the lookups below.
        val personalSet = personal.mapTo(HashSet(personal.size)) { it.lowercase() }
        val savedSet = saved.mapTo(HashSet(saved.size)) { it.lowercase() }
        // Holds every reading; the limit is applied only after sorting.
        val found = ArrayList<WordSplit>(limit)
        // Keys are lowercased full texts, so a later cut giving the same text is dropped.
        val seen = HashSet<String>()

        // A typed hyphen fixes the split point.
        val dash = word.indexOf('-')
        // A leading hyphen is not a split point; such words go through the every-cut loop.
        if (dash > 0) {
            add(seen, found, reading(corrections, rank, personalSet, savedSet, word.take(dash), word.drop(dash + 1), " "))
        } else {
            // Every cut leaves both halves non-empty: "butthis" gives six cuts.
            for (i in 1 until word.length) {
                add(seen, found, reading(corrections, rank, personalSet, savedSet, word.take(i), word.drop(i), " "))
            }
        }

        // Readings with no fixed half sort first; the sort is stable, so full ties keep the
        // leftmost cut.
        val best = found.sortedWith(
            compareBy<WordSplit> { (if (it.fixedLeft) 1 else 0) + (if (it.fixedRight) 1 else 0) }
                // Then the most ordinary pair wins; among equals, the most even one.
                .thenBy { it.rank }
                .thenBy { abs(it.left.length - it.right.length) },
        )
        val top = best.firstOrNull()
        // A clean split into two longer halves also offers the hyphenated reading, right after it.
        return if (
            dash < 0 && top != null && !top.fixedLeft && !top.fixedRight &&
            top.left.length >= 3 && top.right.length >= 3 && top.left.length + top.right.length >= 7
        ) {
            (listOf(top, WordSplit(top.left, top.right, fixedLeft = false, fixedRight = false, rank = top.rank, separator = "-")) + best.drop(1))
                .take(limit)
        } else {
            best.take(limit)
        }
    }

    /** Known as written, or in any case as a personal word or a word the user saved. */
    private fun known(rank: Map<String, Int>, personal: Set<String>, saved: Set<String>, part: String) =
        rank.containsKey(part) || part.lowercase() in personal || part.lowercase() in saved

    private fun scoreOf(rank: Map<String, Int>, part: String): Int =
        rank[part] ?: OWN_RANK

    /**
     * The first correction the table offers for [part] that is a single non-empty token and
     * differs from [part] ignoring case.
     */
    private fun fix(table: CorrectionTable, part: String): String? =
        table.lookup(part).firstOrNull { it.isNotEmpty() && it.none(Char::isWhitespace) && !it.equals(part, ignoreCase = true) }

    /**
     * One reading of the word as two known words, or null when a half is not a word, both halves
     * need fixing, or the pair is too rare.
     */
    private fun reading(
        table: CorrectionTable,
        rank: Map<String, Int>,
        personal: Set<String>,
        saved: Set<String>,
        leftPart: String,
        rightPart: String,
        separator: String,
    ): WordSplit? {
        if (!leftPart.validPart() || !rightPart.validPart()) return null
        // A fix is taken even when the typed half is itself known.
        val fixed = fix(table, leftPart) to fix(table, rightPart)
        if (fixed.first != null && fixed.second != null) return null
        // A fixed half skips the known check; its fix stands in for it.
        if (fixed.first == null && !known(rank, personal, saved, leftPart)) return null
        if (fixed.second == null && !known(rank, personal, saved, rightPart)) return null
        val left = fixed.first ?: leftPart
        val right = fixed.second ?: rightPart

        // Scored on the fixed forms: two unranked halves give 4,000 and pass, but an unranked half
        // beside one ranked 3,000 or worse is dropped.
        val score = scoreOf(rank, left) + scoreOf(rank, right)
        if (score >= MAX_SCORE) return null
        return WordSplit(left, right, fixed.first != null, fixed.second != null, score, separator)
    }

    /** Adds [split] unless the same text, ignoring case, was already added. */
    private fun add(seen: HashSet<String>, found: ArrayList<WordSplit>, split: WordSplit?) {
        if (split == null) return
        if (seen.add((split.left + split.separator + split.right).lowercase())) found.add(split)
    }

    /**
     * Single-letter halves are allowed only for lowercase "a" and "i".
     */
    private fun String.validPart(): Boolean = length >= 2 || this == "a" || this == "i"
}

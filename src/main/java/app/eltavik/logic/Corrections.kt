package app.eltavik.logic

import android.content.Context

/**
 * Spelling-correction table loaded from the asset `misspellings.txt`, plus the edit distance
 * used to compare words.
 */
object Corrections {
  @Volatile var table: CorrectionTable = CorrectionTable(emptyMap())
    private set

  /** Load the table from assets, synchronously. A missing or unreadable asset yields an empty table. */
  fun load(context: Context) {
    table = parse(runCatching {
      context.assets.open("misspellings.txt").bufferedReader().useLines { it.toList() }
    }.getOrDefault(emptyList()))
  }

  /** Parses `misspelled = correction` lines; blank lines and `#` comments are skipped, and a
   *  correction already listed for the same key is not added twice. */
  fun parse(lines: List<String>): CorrectionTable {
    val acc = HashMap<String, MutableList<String>>()
    for (raw in lines) {
      val line = raw.trim()
      if (line.isEmpty() || line.startsWith("#")) continue
      val eq = line.indexOf('=')
      // indexOf gives -1 when there is no '=' and 0 when the key is empty; both kinds of line are
      // dropped.
      if (eq <= 0) continue
      val typo = line.substring(0, eq).trim().lowercase()
      val repls = line.substring(eq + 1).trim()
      if (typo.isEmpty() || repls.isEmpty()) continue
      val list = acc.getOrPut(typo) { ArrayList(1) }
      if (!list.contains(repls)) list += repls
    }
    return CorrectionTable(acc.mapValues { it.value.toList() })
  }

  /**
   * Edit distance between [a] and [b] counting insertions, deletions, substitutions and adjacent
   * transpositions. Returns `max + 1` early when the lengths alone differ by more than [max].
   */
  fun distance(a: String, b: String, max: Int): Int {
    if (a == b) return 0
    if (Math.abs(a.length - b.length) > max) return max + 1
    val n = a.length
    val m = b.length
    // Three rolling rows: two rows back (for transpositions), the previous row and the current one.
    var prevPrev = IntArray(m + 1)
    var prev = IntArray(m + 1) { it }
    var cur = IntArray(m + 1)
    for (i in 1..n) {
      cur[0] = i
      for (j in 1..m) {
        val cost = if (a[i - 1] == b[j - 1]) 0 else 1
        var d = minOf(prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + cost)
        // Swapped neighbours cost one edit taken from two rows back, so "ab" against "ba" gives 1
        // rather than 2.
        if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
          d = minOf(d, prevPrev[j - 2] + 1)
        }
        cur[j] = d
      }
      // Rows are rotated instead of reallocated; after the last swap the newest row sits in prev.
      val t = prevPrev
      prevPrev = prev
      prev = cur
      cur = t
    }
    // With an empty [a] the loop never runs and prev is still 0..m, giving m.
    return prev[m]
  }
}

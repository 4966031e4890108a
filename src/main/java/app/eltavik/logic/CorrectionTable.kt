package app.eltavik.logic

/** A compiled misspelling->corrections table. Keys are stored lowercased; lookup lowercases the
 *  query to match. */
class CorrectionTable(private val pairs: Map<String, List<String>>) {
  /** Correction candidates for [word], case-insensitively. Empty if it's not a known misspelling. */
  fun lookup(word: String): List<String> = pairs[word.lowercase()].orEmpty()
}

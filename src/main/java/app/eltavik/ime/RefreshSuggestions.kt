/*
 * Computes a suggestion row from a caller-supplied snapshot and the shared Dictionary word list.
 * It then passes the row to refreshSuggestionsRow on the main dispatcher, which may still discard
 * it.
 */
package app.eltavik.ime

import app.eltavik.data.Dictionary
import app.eltavik.logic.CorrectionTable
import app.eltavik.logic.Shortcut
import app.eltavik.logic.Suggest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Builds the suggestion row, then hands the result to the main thread.
internal suspend fun WhisperInputMethodService.refreshSuggestions(
    snapshot: Suggest.Input,
    counts: Map<String, Int>,
    savedTokens: Set<String>,
    corrections: CorrectionTable,
    shortcuts: List<Shortcut>,
    gen: Int,
    before: String,
) {
    // runCatching turns any exception from Suggest.row into a failed Result, so
    // refreshSuggestionsRow's failure branch handles it instead of the exception escaping.
    val r =
        runCatching {
            Suggest.row(
                snapshot,
                Dictionary.words,
                counts,
                savedTokens,
                corrections,
                shortcuts,
                gen,
            )
        }
    // gen and before pass through unchanged so the main-thread step can test whether the row is
    // stale.
    withContext(Dispatchers.Main) { refreshSuggestionsRow(gen, before, r) }
}

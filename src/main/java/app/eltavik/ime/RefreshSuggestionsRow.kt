/*
 * Runs on the main dispatcher after refreshSuggestions and checks staleness twice before storing
 * the row, tracing every drop, success or error.
 */
package app.eltavik.ime

import app.eltavik.logic.SuggestionRow
import app.eltavik.logic.ChipKind

// Applies a computed row unless a newer request or a changed field made it stale.
internal suspend fun WhisperInputMethodService.refreshSuggestionsRow(
    gen: Int,
    before: String,
    result: Result<SuggestionRow>,
) {
    // suggestionGen no longer matches this request's gen.
    if (gen != suggestionGen) {
        trace("drop", "gen=$gen current=$suggestionGen")
        return
    }
    // The row is kept only if the text returned by textBefore(240) still equals the caller's
    // before string exactly.
    if (textBefore(240) != before) {
        trace("drop", "field-moved gen=$gen")
        return
    }
    result
        .onSuccess { row ->
            suggestionRow = row
            // For clipboard chips the trace logs only the text length, not the text.
            trace(
                "row",
                "gen=$gen " +
                    row.chips.joinToString(" | ") { chip ->
                        val s = if (chip.kind == ChipKind.CLIPBOARD) "clip:${chip.text.length}" else chip.label
                        "${chip.kind}:$s@${chip.replaceCount}:s${chip.slot}"
                    },
            )
            panel?.refreshSuggestions()
        }.onFailure { e ->
            trace("error", e.toString())
            // On failure suggestionRow keeps its previous value; only lastSuggestionSig is reset.
            lastSuggestionSig = null
        }
}

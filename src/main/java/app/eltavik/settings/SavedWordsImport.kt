/*
 * Imports saved phrases from a user-chosen file: reading runs on the IO dispatcher, the import
 * outcome becomes a user-facing note, then the saved list refreshes.
 */
package app.eltavik.settings

import android.net.Uri
import androidx.compose.runtime.MutableState
import app.eltavik.data.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun importSavedWords(
    activity: SettingsActivity,
    uri: Uri,
    note: MutableState<String>,
) {
    val lines = withContext(Dispatchers.IO) { readPhraseFile(activity, uri) }
    note.value =
        if (lines == null) {
            "Could not read that file."
        } else {
            phraseImportNote(Prefs.importSaved(activity, lines.first, lines.second))
        }
    // The refresh also runs after a failed read.
    activity.refreshSaved()
}

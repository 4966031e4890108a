/*
 * Wraps SavedWordsSection for the settings activity as an invokable composable.
 */
package app.eltavik.settings

import androidx.compose.runtime.Composable

internal class SavedWordsContent(
    private val activity: SettingsActivity
) {
    @Composable
    operator fun invoke() {
        SavedWordsSection(activity)
    }
}

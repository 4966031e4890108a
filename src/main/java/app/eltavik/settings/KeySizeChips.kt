/*
 * Renders a pair of filter chips that choose between small and large keys. A click stores the
 * choice through Prefs and then calls reload with the shared tick state. Which chip shows as
 * selected is read from Prefs.largeKeys on each composition, not kept in local state.
 */
package app.eltavik.settings

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.eltavik.data.Prefs

internal class KeySizeChips(
    private val activity: SettingsActivity,
    private val tick: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        // The small chip is selected exactly when Prefs.largeKeys returns false, and the large
        // chip when it returns true. Each click handler is remembered per activity.
        FilterChip(
            selected = !Prefs.largeKeys(activity),
            onClick = remember(activity) {
                {
                    Prefs.setKeySize(
                        activity,
                        "small"
                    )
                    reload(tick)
                }
            },
            label = KeySizeLabels.smallKeysLabel
        )
        FilterChip(
            selected = Prefs.largeKeys(activity),
            onClick = remember(activity) {
                {
                    Prefs.setKeySize(
                        activity,
                        "large"
                    )
                    reload(tick)
                }
            },
            label = KeySizeLabels.largeKeysLabel
        )
    }
}

/** The labels of the key size chips. */
internal object KeySizeLabels {
    val smallKeysLabel: @Composable () -> Unit = { Text("Small") }
    val largeKeysLabel: @Composable () -> Unit = { Text("Large") }
}

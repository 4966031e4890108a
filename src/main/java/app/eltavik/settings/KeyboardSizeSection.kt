/*
 * Builds the keyboard size part of the settings screen: ThemeSection first, then a title, a row of
 * size chips spaced 8 dp apart, and a note. The shared tick state feeds both ThemeSection and the
 * chips.
 */
package app.eltavik.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class KeyboardSizeSection(
    private val activity: SettingsActivity,
    private val tick: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        // Reading tick.value here makes this section recompose whenever tick changes.
        val key = tick.value
        val reloadScreen = remember { { reload(tick) } }
        ThemeSection(activity, key, reloadScreen)
        Text(
            text = "Keyboard size", style = MaterialTheme.typography.titleMedium
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) { KeySizeChips(activity, tick)() }
        Text(text = "Large keys are taller. Every key stays on the screen.")
    }
}

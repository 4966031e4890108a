/*
 * Shows the keyboard toggle's text, reading keyboardOpen so the label switches between "Hide
 * keyboard" and "Show keyboard" as that state changes.
 */
package app.eltavik.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class KeyboardToggleLabel(
    private val keyboardOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Text(
            text = if (keyboardOpen.value) {
                "Hide keyboard"
            } else {
                "Show keyboard"
            }
        )
    }
}

/*
 * Runs the KeySync import on the IO dispatcher, shows its returned text as the status, then
 * reloads the settings through the tick state.
 */
package app.eltavik.settings

import androidx.compose.runtime.MutableState
import app.eltavik.keys.KeySync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun reloadSettingsStatus(
    activity: SettingsActivity,
    status: MutableState<String>,
    tick: MutableState<Int>,
) {
    val result = withContext(Dispatchers.IO) { KeySync.`import`(activity, true) }
    status.value = result
    reloadSettings(tick)
}

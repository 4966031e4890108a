package app.eltavik.settings

import androidx.compose.runtime.MutableState
import app.eltavik.keys.KeySync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Imports keys from the chosen folder off the main thread, shows the result and refreshes the screen.
suspend fun importFolder(
    activity: SettingsActivity,
    status: MutableState<String>,
    tick: MutableState<Int>,
) {
    // The state is written back on the caller's context once the IO import returns.
    status.value = withContext(Dispatchers.IO) {
        KeySync.`import`(activity, true)
    }
    tick.reload()
}

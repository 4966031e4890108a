package app.eltavik.settings

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import app.eltavik.data.Prefs

class PrefsListenerDisposable(
    private val activity: SettingsActivity,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts, so the listener stops receiving
     * preference changes.
     * Compose calls this when the effect leaves composition or restarts, unregistering the
     * listener.
     */
    override fun dispose() {
        Prefs.unlisten(activity, listener)
    }
}

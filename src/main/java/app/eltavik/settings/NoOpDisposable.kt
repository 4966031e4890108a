/*
 * A disposable effect result whose dispose does nothing, for effects with nothing to release.
 */
package app.eltavik.settings

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}

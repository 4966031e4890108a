package app.eltavik.settings

import androidx.compose.runtime.MutableState

// One tick drives the settings screen: every helper below bumps or reads the same state.
internal fun reload(tick: MutableState<Int>) {
    tick.value++
}

internal fun reloadSettings(tick: MutableState<Int>) = reload(tick)

internal fun reloadSettingsScreen(tick: MutableState<Int>) = reload(tick)

@JvmName("reloadTick")
internal fun MutableState<Int>.reload() = reload(this)

internal fun settingsScreenValue(tick: MutableState<Int>): Int = tick.value

/** A small mutable holder a long-lived listener reads without being restarted. */
internal class IdHolder(var value: String = "")

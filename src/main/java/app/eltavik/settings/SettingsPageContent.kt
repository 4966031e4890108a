/*
 * Builds the settings screen for the keyboard app as one scrollable column, with a scroll bar
 * drawn over its right edge. The caller owns every piece of state and passes it in. Preference
 * writes here and in the sections increment the shared tick counter, so any composable that reads
 * tick recomposes after a change. The keyboardOpen flag is changed only by the two private helpers
 * at the end, which move focus onto or off the trial field and show or hide the system IME.
 */
package app.eltavik.settings

import android.content.Intent
import android.net.Uri
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.eltavik.data.Prefs
import kotlinx.coroutines.CoroutineScope

/**
 * Every state holder is hoisted, so the values survive only as long as the caller keeps them. This
 * function reads and writes them but never creates its own.
 */
@Composable
internal fun SettingsPageContent(
    padding: PaddingValues,
    pageScroll: ScrollState,
    isDefault: Boolean,
    enabled: Boolean,
    activity: SettingsActivity,
    micGranted: Boolean,
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    focusRequester: FocusRequester,
    focusManager: FocusManager,
    resetNote: MutableState<String>,
    tick: MutableState<Int>,
    trial: MutableState<String>,
    keyboardOpen: MutableState<Boolean>,
    folderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    scope: CoroutineScope,
    status: MutableState<String>,
    groq: MutableState<String>,
    groq2: MutableState<String>,
    cfAccount: MutableState<String>,
    cfToken: MutableState<String>,
    assembly: MutableState<String>
) {
    Box(Modifier.fillMaxSize().padding(padding)) {
        // The end padding (28dp) is wider than the start padding (20dp), which leaves room under
        // the 18dp scroll bar that the enclosing Box overlays on the right.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(pageScroll)
                .padding(start = 20.dp, top = 20.dp, end = 28.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("EltaVik", style = MaterialTheme.typography.headlineMedium)
            Text(
                when {
                    // isDefault is checked before enabled, so when both are true the user sees the
                    // default message.
                    isDefault -> "This is the default keyboard."
                    enabled -> "Enabled. It is not the default yet."
                    else -> "Turn it on in system settings, then choose it as the default."
                }
            )
            // The note is set right after the reset request. It stays on screen until the caller
            // clears resetNote, because the Text below is shown whenever the note is not empty.
            Button(
                onClick = {
                    Prefs.requestKeyboardReset(activity)
                    resetNote.value = "Keyboard reset. Nothing was deleted."
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Reset keyboard")
            }
            if (resetNote.value.isNotEmpty()) {
                Text(resetNote.value)
            }
            SectionHeader("Setup")
            // The second argument is the completion flag for each step: enabled here, isDefault
            // for the picker. The Intent action opens the system's input method settings screen.
            SetupButton("Enable keyboard", enabled) {
                activity.startActivity(Intent("android.settings.INPUT_METHOD_SETTINGS"))
            }
            SetupButton("Choose as default", isDefault) {
                // If getSystemService returns null, the safe call skips the picker and nothing
                // else happens.
                activity.getSystemService(InputMethodManager::class.java)?.showInputMethodPicker()
            }
            // The button is shown only while micGranted is false. The permission result comes back
            // through micLauncher, which the caller handles.
            if (!micGranted) {
                Button(
                    onClick = { micLauncher.launch("android.permission.RECORD_AUDIO") },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Allow microphone")
                }
            }
            // The switch reads the preference at composition time. The onChange callback writes
            // the new value and then increments tick, so composables that read tick recompose.
            ToggleRow("Use offline model", Prefs.offlineModel(activity), "Phone", {
                Prefs.setOfflineModel(activity, it)
                tick.value += 1
            })
            Text("Speech stays on the phone when this is on. Cloud keys are not called.")
            // The focusRequester is attached here, and showKeyboard uses it to give this field
            // focus.
            OutlinedTextField(
                value = trial.value,
                onValueChange = { trial.value = it },
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                label = { Text("Try the keyboard here") },
                singleLine = true
            )
            // The branch follows the keyboardOpen flag, not the real IME visibility. If the user
            // closes the keyboard by another route, the flag stays true, and the next press runs
            // hide again.
            Button(
                onClick = {
                    if (keyboardOpen.value) {
                        hideKeyboard(focusManager, activity, keyboardOpen)
                    } else {
                        showKeyboard(focusRequester, activity, keyboardOpen)
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (keyboardOpen.value) "Hide keyboard" else "Show keyboard")
            }
            CollapsibleSection("Keyboard", true) {
                // SettingsTogglesContent returns a composable lambda, and the trailing () invokes
                // it immediately inside the section. KeyboardSizeSection below works the same way.
                SettingsTogglesContent(activity, tick)()
            }
            CollapsibleSection("Keys & speech") {
                KeysSection(activity, folderLauncher, scope, status, groq, groq2, cfAccount, cfToken, assembly, tick)
            }
            CollapsibleSection("Language") {
                LanguageSection(activity, tick)
            }
            CollapsibleSection("Theme & size") {
                KeyboardSizeSection(activity, tick)()
            }
            CollapsibleSection("Saved words & phrases") {
                SavedWordsSection(activity)
            }
            Spacer(Modifier.height(12.dp))
            // Opens the system app details page for this app, addressed by a package: URI built
            // from the activity's own package name.
            TextButton(onClick = {
                activity.startActivity(
                    Intent(
                        "android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.fromParts("package", activity.packageName, null)
                    )
                )
            }) {
                Text("App info")
            }
            Spacer(Modifier.height(28.dp))
        }
        // Uses the same ScrollState as the column, so the bar tracks the page position. It is
        // aligned to the right edge at full height.
        SettingsScrollBar(
            pageScroll,
            Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(18.dp)
        )
    }
}

// Focuses the trial field and asks the system to show the soft keyboard.
private fun showKeyboard(focusRequester: FocusRequester, activity: SettingsActivity, keyboardOpen: MutableState<Boolean>) {
    // Focus is requested before the IME is shown, so the keyboard has a focused editor to attach
    // to. The flag is then set without checking whether the keyboard actually appeared.
    focusRequester.requestFocus()
    WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        .show(WindowInsetsCompat.Type.ime())
    keyboardOpen.value = true
}

// Drops focus from the trial field and hides the soft keyboard.
private fun hideKeyboard(focusManager: FocusManager, activity: SettingsActivity, keyboardOpen: MutableState<Boolean>) {
    // Focus is cleared before the IME is hidden, and the flag is set to false whatever the system
    // does.
    focusManager.clearFocus()
    WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        .hide(WindowInsetsCompat.Type.ime())
    keyboardOpen.value = false
}

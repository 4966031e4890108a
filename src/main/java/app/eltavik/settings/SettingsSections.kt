/*
 * Compose sections of the settings screen that write each change straight to Prefs and bump the
 * shared tick, so that parts reading Prefs under remember(tick) read them again. KeysSection also
 * links a folder through the launcher it is given and imports from that folder on the given scope.
 */
package app.eltavik.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.eltavik.data.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The keys status, the linked folder, the key fields and the speech engines. */
@Composable
internal fun KeysSection(
    activity: SettingsActivity,
    folderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    scope: CoroutineScope,
    status: MutableState<String>,
    groq: MutableState<String>,
    groq2: MutableState<String>,
    cfAccount: MutableState<String>,
    cfToken: MutableState<String>,
    assembly: MutableState<String>,
    tick: MutableState<Int>,
) {
    // An empty status hides the line.
    if (status.value.isNotEmpty()) Text(status.value)
    val tree = Prefs.treeUri(activity)
    Text(if (tree == null) "No folder linked" else "Folder: ${readableTree(tree)}")
    Button(onClick = { folderLauncher.launch(null) }, modifier = Modifier.fillMaxWidth()) {
        Text("Choose folder")
    }
    if (tree != null) {
        // Import is offered only once a folder is linked; importFolder runs on the scope and
        // reports back through status and tick.
        OutlinedButton(onClick = { scope.launch { importFolder(activity, status, tick) } }, modifier = Modifier.fillMaxWidth()) {
            Text("Import apikeys.json")
        }
    }
    // Each keystroke updates both the field state and the stored value, so there is no separate
    // save step.
    SecretField("Groq key", groq.value) { groq.value = it; Prefs.setGroqKey(activity, it) }
    SecretField("Second Groq key", groq2.value) { groq2.value = it; Prefs.setGroq2Key(activity, it) }
    SecretField("Cloudflare account", cfAccount.value) { cfAccount.value = it; Prefs.setCfAccount(activity, it) }
    SecretField("Cloudflare token", cfToken.value) { cfToken.value = it; Prefs.setCfToken(activity, it) }
    SecretField("AssemblyAI key", assembly.value) { assembly.value = it; Prefs.setAssemblyKey(activity, it) }
    // VoiceSection receives the current tick value and a callback that bumps it.
    VoiceSection(activity, tick.value) { reload(tick) }
}

/** The language the speech engines are asked for. */
@Composable
internal fun LanguageSection(activity: SettingsActivity, tick: MutableState<Int>) {
    // Keyed on tick: after a chip calls reload, the language is read from Prefs again and the
    // selection moves.
    val chosen = remember(tick.value) { Prefs.language(activity) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (language in LANGUAGES) {
            FilterChip(
                selected = language == chosen,
                onClick = { Prefs.setLanguage(activity, language); reload(tick) },
                label = { Text(language) },
            )
        }
    }
}

/*
 * Settings section that shows the speech preferences, lets the user change them and saves each
 * change straight back to Prefs before calling reload(). The stored preferences are cached with
 * remember keyed on tick, so they are read again only when tick changes. The stored provider order
 * gets move buttons, and engineOrder combines that order with key presence and the CreditSkip
 * flags to build the summary line. Per-engine timeout sliders, a Groq model choice and the local
 * model list follow. Downloads run on the IO dispatcher in the composition's coroutine scope, with
 * busy and note kept as local state across recompositions.
 */
package app.eltavik.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.eltavik.data.Prefs
import app.eltavik.logic.ALL_ENGINES
import app.eltavik.logic.describeOrder
import app.eltavik.logic.engineLabel
import app.eltavik.logic.engineOrder
import app.eltavik.voice.CreditSkip
import app.eltavik.voice.ModelStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The speech providers in order, the time given to each, the Groq model, the local model, and its download. */
@Composable fun VoiceSection(activity: SettingsActivity, tick: Int, reload: () -> Unit) {
    val scope = rememberCoroutineScope()
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // These five values are cached per tick, but the key checks, the Groq model and the ready
    // flags below are read again on every recomposition.
    val backups = remember(tick) { Prefs.backups(activity) }
    val offline = remember(tick) { Prefs.offlineModel(activity) }
    val chosen = remember(tick) { Prefs.localModel(activity) }
    val order = remember(tick) { Prefs.order(activity) }
    val timeouts = remember(tick) { Prefs.timeouts(activity) }
    // usable is rebuilt on every composition and feeds only the describeOrder text, so the rows
    // below still list every engine in the stored order.
    val usable = engineOrder(
        backups = backups,
        hasGroq = Prefs.groqKey(activity).isNotBlank(),
        hasCloudflare = Prefs.hasCloudflare(activity),
        hasAssembly = Prefs.assemblyKey(activity).isNotBlank(),
        hasGroq2 = Prefs.groq2Key(activity).isNotBlank(),
        skipGroq = CreditSkip.groq,
        skipGroq2 = CreditSkip.groq2,
        order = order,
    )
    Text("Speech", style = MaterialTheme.typography.titleMedium)
    Text(
        "Order the providers. The first one with a key is tried first. A silent clip or a refusal moves on to the next."
    )
    // position is the first index of the engine in order, and both move buttons use it.
    for (engine in order) {
        val position = order.indexOf(engine)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(engineLabel(engine), modifier = Modifier.weight(1f))
            // Swaps the engine with the one above it in a copy of order and saves the copy. The
            // button is disabled at index 0, so position - 1 never goes negative. Example: with
            // [A, B, C], tapping up on C (position 2) saves [A, C, B].
            TextButton(
                enabled = position > 0,
                onClick = {
                    val step = order.toMutableList()
                    val above = step[position - 1]; step[position - 1] = step[position]; step[position] = above
                    Prefs.setOrder(activity, step); reload()
                },
            ) { Icon(Icons.Default.ArrowUpward, contentDescription = "Move up") }
            // Works like move up but swaps with the next entry, and is disabled on the last row so
            // position + 1 stays inside the list.
            TextButton(
                enabled = position < order.size - 1,
                onClick = {
                    val step = order.toMutableList()
                    val below = step[position + 1]; step[position + 1] = step[position]; step[position] = below
                    Prefs.setOrder(activity, step); reload()
                },
            ) { Icon(Icons.Default.ArrowDownward, contentDescription = "Move down") }
        }
    }
    Text(describeOrder(usable, timeouts))

    // Saving backups changes the backups argument that engineOrder receives after the reload.
    ToggleRow(
        "Also try the other providers",
        backups,
        "⇄",
    ) { value -> Prefs.setBackups(activity, value); reload() }

    // Shows while either Groq skip flag is set. After CreditSkip.clear(), the next composition
    // passes the cleared flags to engineOrder.
    if (CreditSkip.groq || CreditSkip.groq2) {
        Text("Groq was skipped because the account is out of credits.")
        OutlinedButton(
            modifier = Modifier.fillMaxWidth(),
            onClick = { CreditSkip.clear(); reload() },
        ) { Text("Try Groq again") }
    }

    Text("Time to try each provider", style = MaterialTheme.typography.titleMedium)
    Text("How long a provider may run before the next one is tried.")
    for (engine in ALL_ENGINES) {
        // t is local slider state keyed on tick and engine, so dragging updates only the label and
        // nothing is saved mid-drag. value.toInt() truncates, so a drag ending at 12.9 shows and
        // saves 12, within the 3 to 30 second range.
        var t by remember(tick, engine) { mutableStateOf(Prefs.timeout(activity, engine)) }
        Text("${engineLabel(engine)}: $t s")
        Slider(
            value = t.toFloat(),
            onValueChange = { value -> t = value.toInt() },
            valueRange = 3f..30f,
            onValueChangeFinished = { Prefs.setTimeout(activity, engine, t); reload() },
        )
    }
    Text("Groq model", style = MaterialTheme.typography.titleMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Selection is an exact string match on the stored model, so a stored value that matches
        // neither chip leaves both unselected.
        FilterChip(
            selected = Prefs.groqModel(activity) == "whisper-large-v3-turbo",
            onClick = { Prefs.setGroqModel(activity, "whisper-large-v3-turbo"); reload() },
            label = { Text("whisper-large-v3-turbo (cheaper, used for dictation cleanup)") },
        )
        FilterChip(
            selected = Prefs.groqModel(activity) == "whisper-large-v3",
            onClick = { Prefs.setGroqModel(activity, "whisper-large-v3"); reload() },
            label = { Text("whisper-large-v3 (more accurate)") },
        )
    }

    Text("Offline model", style = MaterialTheme.typography.titleMedium)
    Text(
        "Off by default. Turn it on at the top of Settings when you have no network. Cloud keys are not called. The model stays unloaded until a clip needs it."
    )
    // Uses the tick-cached offline preference, so the line appears only while that stored flag is
    // true.
    if (offline) {
        Text("The microphone is using the phone.")
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (candidate in ModelStore.all) {
            // ready is checked on every composition, so after a delete or download the reload
            // flips this row between the Remove and Download buttons.
            val ready = ModelStore.isReady(activity, candidate)
            FilterChip(
                selected = chosen == candidate.id,
                onClick = { Prefs.setLocalModel(activity, candidate.id); reload() },
                label = { Text(candidate.label) },
            )
            Text(candidate.detail + " " + if (ready) "Downloaded." else "Not downloaded.")
            if (ready) {
                // The delete runs synchronously in the click handler, before reload, so the next
                // composition sees the model as gone.
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        ModelStore.delete(activity, candidate)
                        note = "Removed ${candidate.label}."
                        reload()
                    },
                ) { Text("Remove ${candidate.label}") }
            } else {
                // busy is shared by every candidate's button, so one download disables all the
                // Download buttons until it ends.
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    onClick = {
                        busy = true
                        note = "Downloading ${candidate.label}…"
                        scope.launch {
                            // runCatching turns any exception from download into the failure note,
                            // so the lines after it still reset busy and reload on failure.
                            note = withContext(Dispatchers.IO) {
                                runCatching { ModelStore.download(activity, candidate) }
                                    .map { "Downloaded ${candidate.label}." }
                                    .getOrElse { "Could not download ${candidate.label}." }
                            }
                            // This runs after withContext returns, so busy and note are updated
                            // back in the composition scope rather than on the IO dispatcher.
                            busy = false
                            reload()
                        }
                    },
                ) { Text("Download ${candidate.label}") }
            }
        }
    }
    // note is remembered without the tick key, so the last remove or download message stays
    // visible across reloads.
    if (note.isNotBlank()) Text(note)
}

/*
 * Renders the theme part of the settings screen: a chip row switches between built-in and custom
 * themes, and an editor lets the user change a draft theme field by field. Every edit is published
 * through Prefs.publishThemePreview so the keyboard can show the colors before saving, and a
 * preference listener takes in any preview that comes back under a different id. The editor exists
 * only while the editing flag is true; closing it, leaving composition or the activity stopping
 * disposes the effect that clears the preview. FieldPicture, SampleKey, ClipboardSample and
 * DashSample draw small keyboard tiles, all colored through paint, which turns rejected hex text
 * into gray.
 */
package app.eltavik.settings

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.eltavik.data.Prefs
import app.eltavik.theme.ThemeDraft
import app.eltavik.theme.Themes

/**
 * A new key value makes the remembered theme list and active id be read again. The draft, editing
 * flag and note are remembered without the key, so they survive those reloads.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ThemeSection(activity: SettingsActivity, key: Int, reload: () -> Unit) {
    // Built-in themes come first, converted to drafts, followed by the custom drafts, so the chips
    // appear in that order.
    val themes = remember(key) { Themes.all.map(Themes::toDraft) + Prefs.customDrafts(activity) }
    val active = remember(key) { Prefs.themeId(activity) }
    val editing = remember { mutableStateOf(false) }
    // This seed is only the starting value; the draft is seeded again each time the Customize
    // button is pressed.
    val draft = remember { mutableStateOf(Themes.toDraft(Themes.current(activity))) }
    val note = remember { mutableStateOf("") }
    Text("Theme", style = MaterialTheme.typography.titleMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        themes.forEach { theme ->
            FilterChip(selected = theme.id == active, onClick = {
                Prefs.setThemeId(activity, theme.id)
                reload()
            }, label = { Text(theme.name) })
        }
    }
    // The draft is reseeded both when opening and when closing the editor. A built-in seed gets "
    // copy" appended, so a theme named Dark becomes "Dark copy", while a custom seed keeps its own
    // name and id.
    OutlinedButton(
        onClick = {
            val seed = Themes.toDraft(Themes.current(activity))
            draft.value = if (seed.isBuiltIn) seed.copy(name = seed.name + " copy") else seed
            note.value = ""
            editing.value = !editing.value
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text(if (editing.value) "Close theme editor" else "Customize theme") }

    // Everything below exists only while editing; returning here removes the effects below from
    // composition, which runs their onDispose blocks.
    if (!editing.value) return
    // Keeps the current draft id readable from the preference listener without restarting it.
    val currentId = remember { IdHolder() }
    // Set on every recomposition, so the listener always compares against the latest draft's id.
    currentId.value = draft.value.id
    // Keyed on editing.value, which is always true at this point, so the effect starts once when
    // the editor opens and is disposed when it closes. Publishing before registering the listener
    // lets the keyboard preview the seed without the listener seeing that first write.
    DisposableEffect(editing.value) {
        Prefs.publishThemePreview(activity, draft.value)
        // Fires on any preference change, including this screen's own publishes; those carry the
        // draft's own id and are ignored. Only a preview with a different id replaces the draft
        // and is reported as saved.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            val incoming = Prefs.themePreview(activity)
            if (incoming != null && incoming.id != currentId.value) {
                draft.value = incoming
                note.value = "Saved."
            }
        }
        Prefs.listen(activity, listener)
        // A closed editor leaves no preview, so the keyboard returns to the chosen theme.
        onDispose { Prefs.unlisten(activity, listener); Prefs.clearThemePreview(activity) }
    }
    // Close the editor once the activity stops.
    DisposableEffect(activity) {
        // Setting editing to false makes the next composition return early above, which disposes
        // the preview effect and clears the preview.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                editing.value = false
            }
        }
        activity.lifecycle.addObserver(observer)
        onDispose { activity.lifecycle.removeObserver(observer) }
    }
    // Names are cut to 40 characters. Every edit below follows one pattern: replace the draft,
    // clear the note so a stale "Saved." or error disappears, then publish the preview again.
    OutlinedTextField(draft.value.name, { draft.value = draft.value.copy(name = it.take(40)); note.value = ""; Prefs.publishThemePreview(activity, draft.value) },
        Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
    Text("Each picture sits beside the color it uses. The keyboard shows the colors before you save. Save theme also sits on top of the keyboard.")
    // Each entry pairs a field key with its label; the field gets a picture, a swatch row and a
    // hex text box, all bound to the same value.
    ThemeDraft.fields.forEach { (field, label) ->
        val value = draft.value.field(field)
        Row(verticalAlignment = Alignment.CenterVertically) {
            FieldPicture(field, draft.value)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(label, style = MaterialTheme.typography.labelLarge)
                // A field with no hint shows an empty line.
                Text(ThemeDraft.hints[field].orEmpty(), style = MaterialTheme.typography.bodySmall)
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A swatch chip is selected only when the field's text equals the swatch string
            // exactly.
            ThemeDraft.swatches.forEach { swatch ->
                FilterChip(
                    selected = value == swatch,
                    onClick = { draft.value = draft.value.with(field, swatch); note.value = ""; Prefs.publishThemePreview(activity, draft.value) },
                    label = { Text("● ") }
                )
            }
        }
        // Input is cut to 7 characters, the length of "#1A2B3C". Text that is not a valid color is
        // still stored in the draft; paint shows it as gray, and a failed save reports the
        // expected form.
        OutlinedTextField(
            value = value,
            onValueChange = { draft.value = draft.value.with(field, it.take(7)); note.value = ""; Prefs.publishThemePreview(activity, draft.value) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label) },
            singleLine = true
        )
    }
    Text("Amplified characters", style = MaterialTheme.typography.titleMedium)
    Text("Pick which corner symbols draw larger. Each one can have its own color.")
    // A symbol is on when it is a key in the emphasis map; shown falls back to the draft's extra
    // color when it has no entry.
    ThemeDraft.cornerSymbols.forEach { symbol ->
        val on = symbol in draft.value.emphasis
        val shown = draft.value.emphasis[symbol] ?: draft.value.extra
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The corner symbol is drawn only when on, because SampleKey skips the corner when
                // its color is null.
                SampleKey(paint(draft.value.key), paint(draft.value.letter), "Q",
                    if (on) paint(shown) else null, symbol, 14.sp)
                Text(symbol, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(start = 12.dp))
            }
            // Turning a symbol on stores the color currently shown, which for a new symbol is
            // extra: with extra "#FF0000", enabling "@" maps "@" to "#FF0000". Turning it off
            // removes the entry, so turning it on again starts from extra once more.
            Switch(checked = on, onCheckedChange = { checked ->
                draft.value = if (checked) draft.value.copy(emphasis = draft.value.emphasis + (symbol to shown))
                    else draft.value.copy(emphasis = draft.value.emphasis - symbol)
                note.value = ""; Prefs.publishThemePreview(activity, draft.value)
            })
        }
        if (on) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                ThemeDraft.swatches.forEach { swatch ->
                    FilterChip(
                        selected = shown == swatch,
                        onClick = {
                            draft.value = draft.value.copy(emphasis = draft.value.emphasis + (symbol to swatch))
                            note.value = ""; Prefs.publishThemePreview(activity, draft.value)
                        },
                        label = { Text("● ") }
                    )
                }
            }
            // Like the field text boxes, this caps input at 7 characters and writes it straight
            // into the map without checking.
            OutlinedTextField(
                value = shown,
                onValueChange = { draft.value = draft.value.copy(emphasis = draft.value.emphasis + (symbol to it.take(7))); note.value = ""; Prefs.publishThemePreview(activity, draft.value) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(symbol) },
                singleLine = true
            )
        }
    }
    // saveEditedTheme returns null when it rejects the draft, which the note explains as a color
    // format problem; otherwise it returns the id the theme was saved under.
    Button(
        onClick = {
            val result = Prefs.saveEditedTheme(activity, draft.value)
            if (result == null) note.value = "Use a color like #1A2B3C."
            else {
                // Prefer the preview the keyboard now shows; otherwise keep the draft under its saved id.
                draft.value = Prefs.themePreview(activity) ?: draft.value.copy(id = result)
                // Set after the draft replacement, so this note stands even if the listener has
                // already set it.
                note.value = "Saved."
                // The remembered theme list and active id are read again on the next key change,
                // so the saved theme can appear among the chips.
                reload()
            }
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text(if (draft.value.isBuiltIn) "Save as new theme" else "Save theme") }
    // Delete is offered only for custom drafts; deleting also closes the editor, which clears the
    // preview.
    if (!draft.value.isBuiltIn) {
        TextButton(onClick = { Prefs.deleteCustomTheme(activity, draft.value.id); editing.value = false; note.value = ""; reload() },
            modifier = Modifier.fillMaxWidth()) { Text("Delete theme") }
    }
    // The note line is hidden while blank, and every edit clears it.
    if (note.value.isNotBlank()) Text(note.value)
}

// Small preview of the part of the keyboard that the given field colors.
@Composable
private fun FieldPicture(field: String, draft: ThemeDraft) {
    Box(
        Modifier.size(52.dp).clip(RoundedCornerShape(10.dp)).background(paint(draft.background)).padding(4.dp),
        contentAlignment = Alignment.Center
    ) {
        // A field, or a pair of fields that color the same part, selects a tile drawn with the
        // draft's current colors. Any field not listed falls through to the box colored by mic and
        // micInk.
        when (field) {
            "background" -> Box(
                Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)).background(paint(draft.background))
                    .border(1.dp, paint(draft.letter), RoundedCornerShape(6.dp))
            )
            "key", "letter" -> SampleKey(paint(draft.key), paint(draft.letter), "Q", null, null)
            "numberKey", "numberText" -> SampleKey(paint(draft.numberKey), paint(draft.numberText), "1", null, null)
            "specialKey", "specialText" -> SampleKey(paint(draft.specialKey), paint(draft.specialText), "\u21e7", null, null)
            "extra" -> SampleKey(paint(draft.key), paint(draft.letter), "Q", paint(draft.extra), "#")
            "at" -> SampleKey(paint(draft.key), paint(draft.letter), "Q", paint(draft.at), "@", 14.sp)
            "dash" -> DashSample(paint(draft.key), paint(draft.letter), paint(draft.dash))
            "question" -> SampleKey(paint(draft.key), paint(draft.letter), "M", paint(draft.question), "?", 14.sp)
            "bang" -> SampleKey(paint(draft.key), paint(draft.letter), "H", paint(draft.bang), "!", 14.sp)
            "pound" -> SampleKey(paint(draft.key), paint(draft.pound), "\u00a3", null, null)
            "spaceClip" -> SampleKey(paint(draft.key), paint(draft.spaceClip), "\u2423", null, null)
            "clipBackground", "clipTitle", "clipText", "clipAccent" -> ClipboardSample(
                paint(draft.clipBackground), paint(draft.clipTitle), paint(draft.clipText), paint(draft.clipAccent)
            )
            "chip", "chipText" -> SampleKey(paint(draft.chip), paint(draft.chipText), "the", null, null)
            "firstChip", "firstChipText" -> SampleKey(paint(draft.firstChip), paint(draft.firstChipText), "you", null, null)
            else -> Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(paint(draft.mic)),
                contentAlignment = Alignment.Center
            ) {
                Box(Modifier.width(12.dp).height(18.dp).clip(RoundedCornerShape(6.dp)).background(paint(draft.micInk)))
            }
        }
    }
}

/**
 * Three tiny lines show the title, item text and accent colors on the clipboard background;
 * maxLines = 1 keeps each from wrapping inside the 52 dp tile.
 */
@Composable
private fun ClipboardSample(background: Color, title: Color, text: Color, accent: Color) {
    Column(
        Modifier.size(52.dp).clip(RoundedCornerShape(10.dp)).background(background).padding(5.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text("Clipboard", color = title, fontSize = 7.sp, maxLines = 1)
        Text("copied item", color = text, fontSize = 6.sp, maxLines = 1)
        Text("Clear all", color = accent, fontSize = 6.sp, maxLines = 1)
    }
}

/**
 * Draws the dash color as a short bar near the top edge of a key, above the centered letter.
 */
@Composable
private fun DashSample(background: Color, ink: Color, dash: Color) {
    Box(Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(background)) {
        Box(
            Modifier.align(Alignment.TopCenter).padding(top = 7.dp).width(22.dp).height(4.dp)
                .clip(RoundedCornerShape(2.dp)).background(dash)
        )
        Text(
            "Y", Modifier.align(Alignment.Center).fillMaxWidth(),
            color = ink, fontSize = 18.sp, textAlign = TextAlign.Center
        )
    }
}

// A key with its main label and, when both are given, a colored corner symbol.
@Composable
private fun SampleKey(
    background: Color,
    ink: Color,
    label: String,
    corner: Color?,
    cornerLabel: String?,
    cornerSize: TextUnit = 10.sp
) {
    Box(Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(background)) {
        // The corner is drawn only when both its color and its text are given; FieldPicture passes
        // nulls for plain keys.
        if (cornerLabel != null && corner != null) {
            Text(
                cornerLabel, Modifier.align(Alignment.TopCenter).padding(top = 2.dp).fillMaxWidth(),
                color = corner, fontSize = cornerSize, textAlign = TextAlign.Center
            )
        }
        Text(
            label, Modifier.align(Alignment.Center).fillMaxWidth(),
            color = ink, fontSize = 18.sp, textAlign = TextAlign.Center
        )
    }
}

// Colors that don't parse show as gray.
private fun paint(hex: String): Color {
    // paint gets the cleaned text from ThemeDraft.hex and passes that to parseColor; when hex
    // returns null, paint returns gray before parseColor is reached.
    val clean = ThemeDraft.hex(hex) ?: return Color.Gray
    return Color(android.graphics.Color.parseColor(clean))
}

/*
 * Builds the Compose settings screen hosted by SettingsActivity. The root composable derives setup
 * status from system settings and preferences, and re-reads it whenever a tick counter is bumped:
 * on resume, on a matching preference change, or after the microphone permission result. Alongside
 * it are reusable rows, buttons, sliders, a draggable scrollbar, and a biometric-gated editor for
 * saved words and shortcuts. SettingsActivity owns the observable state that only it may set:
 * savedOpen becomes true after a strong biometric succeeds, and false in onStop unless beginImport
 * has run and finishImport has not yet. Helpers read a phrase file capped at 256 KB and format the
 * import result.
 */
package app.eltavik.settings

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.eltavik.data.Prefs
import app.eltavik.logic.Shortcut
import app.eltavik.logic.scrollThumb
import app.eltavik.logic.settingsScrollDistance
import app.eltavik.overlay.KeyboardButton
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val IME_ID = "app.eltavik/.ime.WhisperInputMethodService"

internal val LANGUAGES = listOf("en", "es", "fr", "de", "pt", "it", "pl", "nl", "uk", "ru")

/**
 * True only when canAuthenticate with BIOMETRIC_STRONG returns BIOMETRIC_SUCCESS; every other
 * result gives false, which SavedWordsSection shows as "A fingerprint is required."
 */
private fun fingerprintReady(context: ComponentActivity): Boolean =
    BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
        BiometricManager.BIOMETRIC_SUCCESS

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SettingsScreen() {
    // Assumes the composition is hosted directly by SettingsActivity; under any other context the
    // cast throws.
    val context = LocalContext.current as SettingsActivity
    val scope = rememberCoroutineScope()
    // Bumping tick re-reads the preference-backed state below.
    val tick = remember { mutableStateOf(0) }
    // Bumping tick changes the key of every remember(tick.value) below, so those values are
    // recomputed on the next recomposition.
    fun reload() { tick.value++ }
    // Reload when a preference the screen shows changes.
    DisposableEffect(context) {
        // Only keys accepted by Prefs.isOfflineKey cause a reload; changes to other keys leave the
        // screen as it is.
        val l = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (Prefs.isOfflineKey(key)) reload()
        }
        Prefs.listen(context, l)
        // Unregistering here keeps the listener from outliving the composition; because the effect
        // is keyed on context, it registers again for a new activity instance.
        onDispose { Prefs.unlisten(context, l) }
    }
    // These system reads are recomputed only when tick changes, so returning from system settings
    // (a resume, then reload) refreshes them.
    val enabled = remember(tick.value) { imeEnabled(context) }
    val isDefault = remember(tick.value) { imeDefault(context) }
    val micGranted = remember(tick.value) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    }

    // Each editable value is a fresh mutableStateOf built from Prefs for every tick value, so
    // unsaved typing is replaced by the stored value on the next reload.
    val status = remember(tick.value) { mutableStateOf(Prefs.keyStatus(context)) }
    val groq = remember(tick.value) { mutableStateOf(Prefs.groqKey(context)) }
    val groq2 = remember(tick.value) { mutableStateOf(Prefs.groq2Key(context)) }
    val cfAccount = remember(tick.value) { mutableStateOf(Prefs.cfAccount(context)) }
    val cfToken = remember(tick.value) { mutableStateOf(Prefs.cfToken(context)) }
    val assemblyKey = remember(tick.value) { mutableStateOf(Prefs.assemblyKey(context)) }
    // The callback ignores whether permission was granted and just reloads, so micGranted is
    // checked again.
    val micLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { reload() }

    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // The keyboard counts as visible whenever the IME bottom inset is above zero pixels.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Kept as separate state that the page content receives, and overwritten with the inset
    // reading each time imeVisible changes.
    val keyboardOpen = remember { mutableStateOf(false) }
    val trial = remember { mutableStateOf("") }
    val resetNote = remember { mutableStateOf("") }

    // Runs on first composition and again after every onResume, because resumeTick changes. reload
    // comes last so the re-read state reflects both KeyboardButton calls.
    LaunchedEffect(context.resumeTick) {
        KeyboardButton.finishPermission(context)
        KeyboardButton.restore(context)
        reload()
    }
    LaunchedEffect(imeVisible) {
        keyboardOpen.value = imeVisible
    }

    // SAF folder picker. On success, persist the tree URI with a read grant.
    val folderPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            // The read grant is made persistable before the URI string is stored and the folder
            // import starts.
            context.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            Prefs.setTreeUri(context, uri.toString())
            // The import runs in the remembered scope, so it is cancelled if the screen leaves
            // composition.
            scope.launch { importFolder(context, status, tick) }
        }
    }
    val scrollState = rememberScrollState()
    // Compose asks this spec how far to scroll to bring a focused child into view; it forwards the
    // child's offset, its size and the container size to settingsScrollDistance.
    val bringIntoViewSpec = remember {
        object : BringIntoViewSpec {
            override fun calculateScrollDistance(
                offset: Float, size: Float, containerSize: Float
            ): Float = settingsScrollDistance(offset, size, containerSize)
        }
    }

    // The union of system bars and IME insets makes the content padding grow while the keyboard is
    // open, so the lower fields stay above it.
    Scaffold(
        contentWindowInsets = WindowInsets.systemBars.union(WindowInsets.ime)
    ) { padding ->
        CompositionLocalProvider(
            LocalBringIntoViewSpec provides bringIntoViewSpec
        ) {
            SettingsPageContent(
                padding, scrollState, isDefault, enabled, context, micGranted, micLauncher,
                focusRequester, focusManager, resetNote, tick, trial, keyboardOpen, folderPicker,
                scope, status, groq, groq2, cfAccount, cfToken, assemblyKey
            )
        }
    }
}

@Composable
internal fun SettingsScrollBar(
    state: ScrollState,
    modifier: Modifier
) {
    // A maxValue of zero or less means the content fits the viewport, so neither the bar nor its
    // gesture handling is created.
    if (state.maxValue <= 0) return
    val scope = rememberCoroutineScope()

    // Center the thumb under the finger and scroll proportionally.
    fun jump(height: Int, y: Float) = scrollBarJump(state, scope, height, y)

    Box(
        modifier
            .pointerInput(state) {
                // Each gesture consumes the first down and jumps there, then follows only that
                // pointer id until it lifts or vanishes; other fingers are ignored.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    down.consume()
                    jump(size.height, down.position.y)
                    while (true) {
                        // If the tracked pointer is missing from an event, the gesture ends.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        change.consume()
                        jump(size.height, change.position.y)
                    }
                }
            }
            .drawBehind {
                val height = size.height.toInt()
                // The bar's own height stands for the viewport, so the content length passed is
                // height + maxValue; a 1000 px bar with maxValue 3000 passes 4000. The thumb is
                // drawn at least 1 px long even if scrollThumb returns zero.
                val thumb = scrollThumb(height, height + state.maxValue, state.value, height)
                // Track and thumb are inset 5 dp on each side, so both are the bar width minus 10
                // dp.
                val inset = 5.dp.toPx()
                val radius = 3.dp.toPx()
                // Track
                drawRoundRect(
                    color = Color(0x22000000),
                    topLeft = Offset(inset, 0f),
                    size = Size(size.width - inset * 2, size.height),
                    cornerRadius = CornerRadius(radius, radius)
                )
                // Thumb
                drawRoundRect(
                    color = Color(0xCC000000),
                    topLeft = Offset(inset, thumb.offset.toFloat()),
                    size = Size(size.width - inset * 2, thumb.length.toFloat().coerceAtLeast(1f)),
                    cornerRadius = CornerRadius(radius, radius)
                )
            }
    )
}

@Composable
internal fun SavedWordsSection(context: SettingsActivity) {
    val scope = rememberCoroutineScope()
    // Re-checked on every resume, so enrolling a fingerprint in system settings and coming back
    // updates it.
    val authorized = remember(context.resumeTick) { fingerprintReady(context) }
    val text = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<String?>(null) }
    val trigger = remember { mutableStateOf("") }
    val expansion = remember { mutableStateOf("") }
    val editingShortcut = remember { mutableStateOf<Shortcut?>(null) }
    val msg = remember { mutableStateOf("") }
    // finishImport runs for every picker result, cancel included, so a later onStop locks the list
    // again. A null uri means the picker was cancelled.
    val importer = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        context.finishImport()
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // The file is read on the IO dispatcher; a null result covers both a missing stream
            // and any exception during the read.
            val read = withContext(Dispatchers.IO) { readPhraseFile(context, uri) }
            if (read == null) {
                msg.value = "The file could not be read."
            } else {
                // The decoded text and the cut flag go to importSaved, and its counts become the
                // shown note.
                msg.value = phraseImportNote(Prefs.importSaved(context, read.first, read.second))
                context.refreshSaved()
            }
        }
    }
    // Clear every draft when the list locks.
    LaunchedEffect(context.savedOpen) {
        if (!context.savedOpen) {
            text.value = ""
            editing.value = null
            trigger.value = ""
            expansion.value = ""
            editingShortcut.value = null
            msg.value = ""
        }
    }
    // The listener exists only while the list is open, and any key change refreshes both lists.
    // When savedOpen turns false, the effect is disposed and the listener removed.
    DisposableEffect(context.savedOpen) {
        if (!context.savedOpen) return@DisposableEffect onDispose {}
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            context.refreshSaved()
        }
        Prefs.listen(context, listener)
        onDispose { Prefs.unlisten(context, listener) }
    }

    // The biometric check comes first, so a device without a strong biometric sees neither the
    // list nor the Show button.
    if (!authorized) {
        Text("A fingerprint is required.")
        return
    }
    if (!context.savedOpen) {
        Text("Hidden until you confirm a fingerprint.")
        // The prompt runs asynchronously; savedOpen changes in its success callback, which
        // recomposes this section.
        Button(onClick = { context.promptForSaved() }, modifier = Modifier.fillMaxWidth()) { Text("Show") }
        return
    }
    Text(
        "Leaving this screen locks the list. A text file imports one phrase per line.",
    )
    if (context.savedList.isEmpty()) Text("No saved words or phrases yet.")
    // savedList arrives already sorted case-insensitively by refreshSaved.
    for (word in context.savedList) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(word, modifier = Modifier.weight(1f).padding(end = 8.dp))
            TextButton(onClick = {
                editing.value = word
                text.value = word
                msg.value = ""
            }) { Text("Edit") }
            // If the forgotten word is the one being edited, the draft is cleared first, so Save
            // cannot rename a word that is no longer stored.
            TextButton(onClick = {
                if (editing.value == word) {
                    editing.value = null
                    text.value = ""
                }
                Prefs.forgetWord(context, word)
                context.refreshSaved()
            }) { Text("Forget") }
        }
    }
    OutlinedTextField(
        value = text.value,
        onValueChange = {
            text.value = it
            msg.value = ""
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(if (editing.value == null) "Add a word or phrase" else "Edit saved text") },
        singleLine = true
    )
    // Blank or whitespace-only text disables Save; the remaining validity rules are decided by
    // Prefs, and a false result shows the message below.
    val canSave = text.value.isNotBlank()
    Button(
        onClick = {
            val old = editing.value
            val ok = if (old == null) {
                // Without a word under edit the text is added; otherwise the old word is renamed.
                // On success the draft is cleared and the list refreshed; on failure the draft
                // stays for correction.
                Prefs.saveWord(context, text.value)
            } else {
                Prefs.renameWord(context, old, text.value)
            }
            if (ok) {
                text.value = ""
                editing.value = null
                msg.value = ""
                context.refreshSaved()
            } else {
                msg.value = "Use up to 200 characters with letters or digits."
            }
        },
        enabled = canSave,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(if (editing.value == null) "Save" else "Save changes")
    }
    if (editing.value != null) {
        // Cancelling leaves edit mode, and the field goes back to adding.
        TextButton(onClick = { editing.value = null; text.value = ""; msg.value = "" }) {
            Text("Cancel")
        }
    }
    if (msg.value.isNotBlank()) Text(msg.value)
    // beginImport runs before launch, so the onStop caused by the picker covering the activity
    // does not lock the list.
    OutlinedButton(
        onClick = {
            context.beginImport()
            importer.launch(arrayOf("text/plain", "text/*", "application/octet-stream"))
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text("Import text file") }

    Text("Personal shortcuts", style = MaterialTheme.typography.titleMedium)
    Text(
        "Type the trigger and a chip offers the stored text. Robin can offer an email. T-Lane can offer a last name."
    )
    if (context.shortcutList.isEmpty()) Text("No shortcuts yet.")
    // Each row shows the trigger and its inserted text.
    for (shortcut in context.shortcutList) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("${shortcut.trigger} → ${shortcut.insert}", Modifier.weight(1f).padding(end = 8.dp))
            TextButton(onClick = { editingShortcut.value = shortcut; trigger.value = shortcut.trigger; expansion.value = shortcut.insert; msg.value = "" }) { Text("Edit") }
            // Forgetting the shortcut under edit leaves edit mode, but the trigger and text fields
            // keep their contents, so the button then adds a new shortcut.
            TextButton(onClick = {
                if (editingShortcut.value == shortcut) editingShortcut.value = null
                Prefs.forgetShortcut(context, shortcut)
                context.refreshSaved()
            }) { Text("Forget") }
        }
    }
    OutlinedTextField(trigger.value, { trigger.value = it; msg.value = "" }, modifier = Modifier.fillMaxWidth(), label = { Text("Typed trigger, for example: Robin") }, singleLine = true)
    OutlinedTextField(expansion.value, { expansion.value = it; msg.value = "" }, modifier = Modifier.fillMaxWidth(), label = { Text("Text to insert only after you tap the chip") }, singleLine = true)
    // Both fields must hold non-whitespace text before the button is enabled.
    val canShortcut = trigger.value.isNotBlank() && expansion.value.isNotBlank()
    Button(
        onClick = {
            val old = editingShortcut.value
            val saved = if (old == null) {
                // Adds a new shortcut, or replaces the one under edit. On success the form is
                // cleared and the lists refreshed; on failure the fields are kept.
                Prefs.saveShortcut(context, trigger.value, expansion.value)
            } else {
                Prefs.replaceShortcut(context, old, trigger.value, expansion.value)
            }
            if (saved) {
                trigger.value = ""
                expansion.value = ""
                editingShortcut.value = null
                msg.value = ""
                context.refreshSaved()
            } else {
                msg.value = "Use a short trigger and text with a letter or digit."
            }
        },
        enabled = canShortcut,
        modifier = Modifier.fillMaxWidth()
    ) { Text(if (editingShortcut.value == null) "Add shortcut" else "Save shortcut") }
}

// Reads at most 256 KB; the flag tells whether the file was longer.
internal fun readPhraseFile(context: SettingsActivity, uri: Uri): Pair<String, Boolean>? = runCatching {
    // A null stream skips use and returns null, and runCatching also turns any exception into
    // null. The buffer is one byte past 256 KB (262144 bytes), so that extra byte shows whether
    // the file is longer without reading all of it.
    context.contentResolver.openInputStream(uri)?.use { stream ->
        val buffer = ByteArray(262145)
        var total = 0
        // read may return fewer bytes than asked for, so the loop continues until the buffer is
        // full or read returns -1 at end of stream.
        while (total < 262145) {
            val read = stream.read(buffer, total, 262145 - total)
            if (read < 0) break
            total += read
        }
        // A 300000-byte file fills all 262145 bytes, keeps 262144 and sets the flag to true; a
        // 100-byte file keeps 100 and the flag is false. An empty file gives an empty string.
        val kept = total.coerceAtMost(262144)
        (if (kept == 0) "" else String(buffer, 0, kept, Charsets.UTF_8)) to (total > 262144)
    }
}.getOrNull()

/**
 * With added 3, skipped 2 and truncated true, the note is "Added 3, skipped 2. The list stops at
 * 500."; a skipped count of 0 is left out.
 */
internal fun phraseImportNote(result: Prefs.ImportResult): String {
    val counts = buildString {
        append("Added ${result.added}")
        if (result.skipped > 0) append(", skipped ${result.skipped}")
        append(".")
    }
    val extras = buildList {
        if (result.truncated) add("The list stops at 500.")
        if (result.fileCut) add("Only the first 256 KB was read.")
    }
    return if (extras.isEmpty()) counts else counts + " " + extras.joinToString(" ")
}

@Composable
internal fun SecretField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true
    )
}

@Composable
internal fun SetupButton(label: String, ready: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(if (ready) 0xFF1B7F3A else 0xFFC62828),
            contentColor = Color.White
        )
    ) {
        Text(if (ready) "✓  $label" else label)
    }
}

@Composable
fun ToggleRow(label: String, checked: Boolean, badge: String? = null, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            Modifier.weight(1f).padding(end = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (badge != null) {
                // Longer badges get a smaller font and tighter padding.
                val long = badge.length > 2
                Text(
                    badge,
                    modifier = Modifier
                        .background(Color(0xFFE8F0FE), RoundedCornerShape(6.dp))
                        .padding(horizontal = if (long) 5.dp else 6.dp, vertical = 2.dp),
                    color = Color(0xFF257AF1),
                    fontSize = if (long) 11.sp else 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(label)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
internal fun SectionHeader(title: String) {
    Text(
        title,
        modifier = Modifier.padding(top = 8.dp),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
}

@Composable
internal fun CollapsibleSection(
    title: String,
    initiallyOpen: Boolean = false,
    content: @Composable () -> Unit
) {
    // initiallyOpen is read only on first composition; later changes to the argument do not reopen
    // or close the section.
    var open by remember { mutableStateOf(initiallyOpen) }
    Column(Modifier.fillMaxWidth()) {
        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        Row(
            Modifier.fillMaxWidth().clickable { open = !open },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(if (open) "▾" else "▸", style = MaterialTheme.typography.titleMedium)
        }
        if (open) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                content()
            }
        }
    }
}

@Composable
internal fun LongPressSpeed(context: SettingsActivity, tick: Int, onSaved: () -> Unit) {
    var ms by remember(tick) { mutableStateOf(Prefs.longPressMs(context)) }
    Text("Long-press speed: $ms ms")
    Slider(
        value = ms.toFloat(),
        onValueChange = { ms = it.toInt() },
        valueRange = 150f..600f,
        onValueChangeFinished = {
            Prefs.setLongPressMs(context, ms)
            onSaved()
        }
    )
    Text("How long to hold a letter before its corner symbol types. Fast is snappy, slow gives you time to cancel.")
}

@Composable
internal fun SpaceHoldSpeed(context: SettingsActivity, tick: Int, onSaved: () -> Unit) {
    var ms by remember(tick) { mutableStateOf(Prefs.spaceHoldMs(context)) }
    Text("Hold space: $ms ms")
    Slider(
        value = ms.toFloat(),
        onValueChange = { ms = it.toInt() },
        valueRange = 250f..1000f,
        onValueChangeFinished = {
            Prefs.setSpaceHoldMs(context, ms)
            onSaved()
        }
    )
    Text("How long to hold space before the clipboard opens. A quick tap still types a space.")
}

/**
 * True when any enabled input method belongs to this app's package; a missing manager or any
 * exception gives false.
 */
private fun imeEnabled(context: ComponentActivity): Boolean = runCatching {
    val imm = context.getSystemService(InputMethodManager::class.java)
    imm != null && imm.enabledInputMethodList.any { it.packageName == context.packageName }
}.getOrDefault(false)

private fun imeDefault(context: ComponentActivity): Boolean = runCatching {
    // The secure setting holds the default input method's component string; it matches either
    // IME_ID exactly or any component under that package prefix. A null setting or any exception
    // gives false.
    val current = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
    current == IME_ID || (current != null && current.startsWith("app.eltavik/"))
}.getOrDefault(false)

// Last path segment of a tree URI, URL-decoded when possible.
internal fun readableTree(uri: String): String {
    val tail = uri.substringAfterLast('/')
    return runCatching { URLDecoder.decode(tail, "UTF-8") }.getOrDefault(tail)
}

/**
 * The launcher activity. A FragmentActivity, because the saved list's BiometricPrompt needs one.
 * The saved list opens after a strong biometric and locks again when the screen is left, except
 * while the file picker of an import is open.
 */
class SettingsActivity : FragmentActivity() {
    /** Bumped on every resume, so the screen re-reads what may have changed in system settings. */
    var resumeTick by mutableStateOf(0)
        private set
    /**
     * Set to true only by the biometric success callback, and to false by onStop when no import is
     * pending; SavedWordsSection shows the list only while this is true.
     */
    var savedOpen by mutableStateOf(false)
        private set
    /**
     * Filled only by refreshSaved, so it stays empty until the first successful prompt.
     */
    var savedList by mutableStateOf(emptyList<String>())
        private set
    var shortcutList by mutableStateOf(emptyList<Shortcut>())
        private set
    /**
     * A plain field, not Compose state: it marks the span between beginImport and finishImport,
     * during which onStop keeps the list open.
     */
    private var importing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { SettingsScreen() } }
    }

    override fun onResume() {
        super.onResume()
        // The new value restarts the resume effect in SettingsScreen and re-checks the fingerprint
        // state in SavedWordsSection.
        resumeTick++
    }

    override fun onStop() {
        super.onStop()
        // onStop also fires while the import picker covers this activity; the importing flag keeps
        // the list open for that case.
        if (!importing) savedOpen = false
    }

    fun refreshSaved() {
        // Sorting on the lowercase form makes the order case-insensitive; shortcuts keep the order
        // Prefs returns.
        savedList = Prefs.savedWords(this).sortedBy { it.lowercase() }
        shortcutList = Prefs.shortcuts(this)
    }

    fun promptForSaved() {
        // Only success is handled, so errors and cancellation leave savedOpen false. The lists are
        // refreshed before opening, so the first shown frame already has them.
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                refreshSaved()
                savedOpen = true
            }
        }
        // Because only strong biometrics are allowed, with no device credential, BiometricPrompt
        // requires negative button text, or build throws.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Saved words & phrases")
            .setNegativeButtonText("Cancel")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build()
        // Running the callback on the main executor keeps the Compose state writes on the main
        // thread.
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), callback).authenticate(info)
    }

    fun beginImport() {
        // Must be called before the picker is launched, so the stop it causes does not lock the
        // list.
        importing = true
    }

    fun finishImport() {
        // Called from the picker result, cancel included, so the usual lock on onStop applies
        // again.
        importing = false
    }
}

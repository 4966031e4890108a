/*
 * Keeps the keyboard's settings, engine choices and credentials in one private SharedPreferences
 * file, together with a lexicon of learned word counts, saved phrases and shortcuts. Plain
 * settings go straight through the file on each call, and many readers clamp or normalize what
 * they read. The lexicon is loaded lazily into the mutable fields, changed in memory so callers
 * see their edits at once, and written as JSON snapshots on a single daemon writer thread. Count
 * bumps are batched through a main-thread handler and a dirty flag, while other lexicon changes
 * are written at once. Two process-local generation counters let callers tell when cached word
 * data is stale.
 */
package app.eltavik.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import app.eltavik.logic.ALL_ENGINES
import app.eltavik.logic.Engine
import app.eltavik.logic.Shortcut
import app.eltavik.logic.ShortcutText
import app.eltavik.logic.defaultHopSeconds
import app.eltavik.logic.engineById
import app.eltavik.logic.engineId
import app.eltavik.theme.KeyboardTheme
import app.eltavik.theme.ThemeDraft
import app.eltavik.theme.Themes
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Keyboard preferences, saved vocabulary, learned word counts and the
 * shortcut table, all stored in one preference file.
 */
object Prefs {

    /**
     * Name of the single preference file; every key below lives in it, and listen and unlisten
     * attach to it as well.
     */
    private const val NAME = "eltavik"

    /**
     * Stored key names; renaming any of these strings leaves values already saved under the old
     * name unread.
     */
    private const val PRIMARY = "primary_engine"
    private const val GROQ = "groq"
    private const val GROQ_MODEL = "groq_model"
    private const val LOCAL_MODEL = "local_model"
    private const val OFFLINE = "offline_model"
    private const val SHOW_OFFLINE_KEY = "show_offline_key"
    private const val LANGUAGE = "language"
    private const val TREE = "keys_tree"
    private const val KEY_STATUS = "key_status"

    /**
     * These three hold JSON text: an object mapping word to count, an array of saved phrases, and
     * an array of objects with fields t and i.
     */
    private const val COUNTS = "word_counts"
    private const val SAVED = "saved_words"
    private const val SHORTCUTS = "shortcuts"

    // On-device model ids
    const val MODEL_MOONSHINE = "moonshine"
    const val MODEL_WHISPER = "whisper"
    // Groq model ids
    const val MODEL_TURBO = "whisper-large-v3-turbo"
    const val MODEL_LARGE = "whisper-large-v3"

    /**
     * THEME holds the chosen id, CUSTOM_THEMES a JSON list of drafts, and THEME_PREVIEW one JSON
     * object, where blank or missing means no preview.
     */
    private const val THEME = "theme"
    private const val CUSTOM_THEMES = "custom_themes"
    private const val THEME_PREVIEW = "theme_preview"

    private const val KEYBOARD_BUTTON = "keyboard_button"
    private const val KEYBOARD_BUTTON_PENDING = "keyboard_button_pending"
    private const val BUBBLE_X = "bubble_x"
    private const val BUBBLE_Y = "bubble_y"
    /**
     * Holds SIZE_SMALL or SIZE_LARGE; readers map any other stored value to small.
     */
    private const val KEY_SIZE = "key_size"
    const val SIZE_SMALL = "small"
    const val SIZE_LARGE = "large"

    // Written with a timestamp so every reset request is seen as a change.
    const val KEYBOARD_RESET = "keyboard_reset"
    private const val BOLD_KEYS = "bold_keys"
    private const val SENTENCE_CAPS = "sentence_caps"
    private const val NUMBER_ROW = "number_row"
    private const val CORNERS = "corners"
    private const val QUICK_DELETE = "quick_delete"
    private const val SWIPE_TYPING = "swipe_typing"
    private const val PASTE_BUTTON = "paste_button"
    private const val TERMINAL_KEYS = "terminal_keys"
    private const val FORWARD_DELETE = "forward_delete"
    private const val ENTER_ICON = "enter_icon"
    // Shared default for the shift/backspace/delete icons, each of which also
    // has its own override key.
    private const val ICON_KEYS = "icon_keys"
    private const val SHIFT_ICON = "shift_icon"
    private const val BACKSPACE_ICON = "backspace_icon"
    private const val DELETE_ICON = "delete_icon"
    private const val CLEAR_FIELD = "clear_field"
    private const val FLOAT_LANDSCAPE = "float_landscape"
    private const val FLOAT_SIDE = "float_side"

    private const val LONG_PRESS_MS = "long_press_ms"
    private const val SPACE_HOLD_MS = "space_hold_ms"

    private const val BACKUPS = "backups"

    private const val GROQ2 = "groq2"
    /**
     * Comma-separated engine ids, as written by setOrder.
     */
    private const val ENGINE_ORDER = "engine_order"

    /**
     * Timeouts in seconds, clamped to 3–30 only when written; the local engine has no key.
     */
    private const val TIMEOUT_GROQ = "timeout_groq"
    private const val TIMEOUT_GROQ2 = "timeout_groq2"
    private const val TIMEOUT_CLOUDFLARE = "timeout_cloudflare"
    private const val TIMEOUT_ASSEMBLY = "timeout_assembly"

    private const val CF_ACCOUNT = "cf_account"
    private const val CF_TOKEN = "cf_token"
    private const val ASSEMBLY = "assembly"

    /**
     * Delay before batched count bumps are written; each new bump restarts it, so a typing burst
     * ends in one write about 650 ms after the last bump.
     */
    private const val FLUSH_DELAY_MS = 650L

    /**
     * Delayed flushes run on the main looper, so the count snapshot for a batched write is taken
     * on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Every JSON write runs on this one thread, one task at a time in submission order, so a later
     * snapshot of a key is applied after an earlier one; as a daemon it does not keep the process
     * alive.
     */
    private val writer = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "eltavik-prefs").apply { isDaemon = true }
    }

    // In-memory copies of the learned counts, saved phrases and shortcuts,
    // loaded on first use. Count bumps are written with a delay; other
    // changes are written at once.
    private var countsMem: MutableMap<String, Int>? = null
    private var savedMem: MutableSet<String>? = null
    private var shortcutsMem: MutableList<Shortcut>? = null
    /**
     * Set when a bump is held but not yet written; flushCounts(ctx) checks it and persistCounts
     * clears it.
     */
    private var countsDirty = false
    /**
     * Application context captured by holdCounts for the delayed flush, so no activity context is
     * kept.
     */
    private var flushContext: Context? = null
    /**
     * lexiconGeneration rises on any change to counts, saved phrases or shortcuts.
     * wordSetGeneration rises only when a count key is added or evicted, or on rename, forget and
     * clear; adding or importing a saved phrase alone leaves it unchanged. Both start at 0 in each
     * process.
     */
    private var lexiconGeneration = 0
    private var wordSetGeneration = 0
    /**
     * Does nothing if no bump has set flushContext yet.
     */
    private val flushCounts = Runnable {
        flushContext?.let { persistCounts(it) }
    }

    /**
     * Looks the file up on every call; the platform caches the instance, so the many small getters
     * stay cheap.
     */
    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    // Keys whose change requires rebuilding the layout. A null key is treated
    // as a layout change.
    fun changeAffectsLayout(key: String?): Boolean =
        key == null || key == NUMBER_ROW || key == KEY_SIZE ||
            key == THEME_PREVIEW || key == PASTE_BUTTON || key == TERMINAL_KEYS ||
            key == FORWARD_DELETE || key == FLOAT_LANDSCAPE || key == FLOAT_SIDE ||
            key == SHOW_OFFLINE_KEY

    // Bumped whenever saved words, learned counts or shortcuts change, so
    // cached word lists know to rebuild.
    fun lexiconGeneration(ctx: Context): Int {
        // Loading the lexicon first makes the counter reflect the loaded state; the load itself
        // does not bump it.
        ensureLexicon(ctx)
        return lexiconGeneration
    }

    // Bumped when the set of known words changes.
    fun wordSetGeneration(ctx: Context): Int {
        ensureLexicon(ctx)
        return wordSetGeneration
    }

    /**
     * The listener hears every key in this file, including the lexicon JSON written from the
     * writer thread; changeAffectsLayout, isFloatingKey and isOfflineKey help filter. The platform
     * keeps only a weak reference, so the caller must hold the listener.
     */
    fun listen(ctx: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        sp(ctx).registerOnSharedPreferenceChangeListener(listener)

    fun unlisten(ctx: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        sp(ctx).unregisterOnSharedPreferenceChangeListener(listener)

    // Built-ins are "neon"/"ink"/"paper"; anything else names a saved custom theme.
    fun themeId(ctx: Context): String = sp(ctx).getString(THEME, "neon") ?: "neon"
    fun setThemeId(ctx: Context, id: String) = sp(ctx).edit().putString(THEME, id).apply()

    // Saved custom themes that convert to a usable theme.
    fun customThemes(ctx: Context): List<KeyboardTheme> =
        ThemeDraft.parseList(sp(ctx).getString(CUSTOM_THEMES, null)).mapNotNull(Themes::fromDraft)

    // The saved custom themes as editable drafts.
    fun customDrafts(ctx: Context): List<ThemeDraft> =
        ThemeDraft.parseList(sp(ctx).getString(CUSTOM_THEMES, null))

    /**
     * Rejects built-ins and drafts whose background fails ThemeDraft.hex, then round-trips the
     * draft through JSON so only what fromJson accepts is stored. An entry with the same id is
     * replaced, otherwise appended; returns the stored id, or null when rejected.
     */
    fun saveCustomTheme(ctx: Context, draft: ThemeDraft): String? {
        if (draft.isBuiltIn || ThemeDraft.hex(draft.background) == null) return null
        val safe = ThemeDraft.fromJson(draft.toJson()) ?: return null
        val themes = customDrafts(ctx).toMutableList()
        val index = themes.indexOfFirst { it.id == safe.id }
        if (index >= 0) themes[index] = safe else themes.add(safe)
        sp(ctx).edit().putString(CUSTOM_THEMES, ThemeDraft.encode(themes)).apply()
        return safe.id
    }

    fun deleteCustomTheme(ctx: Context, id: String) {
        // Built-in ids are not deletable; deleting the active custom theme falls back to neon.
        if (id == "neon" || id == "ink" || id == "paper") return
        val updated = customDrafts(ctx).filterNot { it.id == id }
        sp(ctx).edit().putString(CUSTOM_THEMES, ThemeDraft.encode(updated)).apply()
        if (themeId(ctx) == id) setThemeId(ctx, "neon")
    }

    // A temporary preview theme, kept apart from the chosen theme and the
    // saved custom themes.
    fun themePreview(ctx: Context): ThemeDraft? {
        // Blank text and unparsable JSON both mean no preview; runCatching turns a JSON parse
        // error into null.
        val json = sp(ctx).getString(THEME_PREVIEW, null)?.takeIf { it.isNotBlank() } ?: return null
        return ThemeDraft.fromJson(runCatching { JSONObject(json) }.getOrNull() ?: return null)
    }

    fun hasThemePreview(ctx: Context): Boolean =
        sp(ctx).getString(THEME_PREVIEW, null)?.isNotBlank() == true

    /**
     * Uses the same JSON round-trip as saveCustomTheme; a draft that fromJson rejects is dropped
     * without a write.
     */
    fun publishThemePreview(ctx: Context, draft: ThemeDraft) {
        val safe = ThemeDraft.fromJson(draft.toJson()) ?: return
        sp(ctx).edit().putString(THEME_PREVIEW, safe.toJson().toString()).apply()
    }

    /**
     * The check avoids queuing an edit when there is no preview.
     */
    fun clearThemePreview(ctx: Context) {
        if (!hasThemePreview(ctx)) return
        sp(ctx).edit().remove(THEME_PREVIEW).apply()
    }

    // Saving a built-in stores a copy under a new id; a custom theme is
    // updated in place. The saved theme becomes the chosen one.
    fun saveEditedTheme(ctx: Context, draft: ThemeDraft): String? {
        // The name is trimmed, defaulted to Theme when blank and cut to 40 characters, e.g. "  My
        // Theme  " becomes "My Theme" and "   " becomes "Theme".
        val named = draft.copy(name = draft.name.trim().ifBlank { "Theme" }.take(40))
        val fresh = ThemeDraft.fromJson(named.toJson()) ?: return null
        // A built-in gets the id c followed by the current time in milliseconds, so saving an
        // edited built-in twice makes two separate copies.
        val target = if (fresh.isBuiltIn) fresh.copy(id = "c${System.currentTimeMillis()}") else fresh
        val saved = saveCustomTheme(ctx, target) ?: return null
        setThemeId(ctx, saved)
        // An open preview is refreshed with the saved id so it matches the stored theme.
        if (hasThemePreview(ctx)) publishThemePreview(ctx, target.copy(id = saved))
        return saved
    }

    // The keyboard button inside the bubble, off by default.
    fun keyboardButton(ctx: Context): Boolean = sp(ctx).getBoolean(KEYBOARD_BUTTON, false)
    fun setKeyboardButton(ctx: Context, on: Boolean) =
        sp(ctx).edit().putBoolean(KEYBOARD_BUTTON, on).apply()

    fun keyboardButtonPending(ctx: Context): Boolean =
        sp(ctx).getBoolean(KEYBOARD_BUTTON_PENDING, false)
    fun setKeyboardButtonPending(ctx: Context, pending: Boolean) =
        sp(ctx).edit().putBoolean(KEYBOARD_BUTTON_PENDING, pending).apply()

    // Where the bubble was last dropped; Int.MIN_VALUE when never set.
    fun bubbleX(ctx: Context): Int = sp(ctx).getInt(BUBBLE_X, Int.MIN_VALUE)
    fun bubbleY(ctx: Context): Int = sp(ctx).getInt(BUBBLE_Y, Int.MIN_VALUE)
    /**
     * Both coordinates go in one edit, so a reader does not see a new X paired with an old Y.
     */
    fun setBubblePosition(ctx: Context, x: Int, y: Int) =
        sp(ctx).edit().putInt(BUBBLE_X, x).putInt(BUBBLE_Y, y).apply()

    // Small (default) or large keys
    fun keySize(ctx: Context): String =
        if (sp(ctx).getString(KEY_SIZE, SIZE_SMALL) == SIZE_LARGE) SIZE_LARGE else SIZE_SMALL
    /**
     * Any value other than SIZE_LARGE is stored as small, e.g. "medium" is saved as small.
     */
    fun setKeySize(ctx: Context, size: String) {
        val answer = if (size == SIZE_LARGE) SIZE_LARGE else SIZE_SMALL
        sp(ctx).edit().putString(KEY_SIZE, answer).apply()
    }
    fun largeKeys(ctx: Context): Boolean = keySize(ctx) == SIZE_LARGE

    /**
     * Plain toggles: each reads its own key with the default shown, and each setter uses apply(),
     * which updates memory at once and the disk later.
     */
    fun boldKeys(ctx: Context): Boolean = sp(ctx).getBoolean(BOLD_KEYS, false)
    fun setBoldKeys(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(BOLD_KEYS, v).apply()
    fun sentenceCaps(ctx: Context): Boolean = sp(ctx).getBoolean(SENTENCE_CAPS, true)
    fun setSentenceCaps(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(SENTENCE_CAPS, v).apply()
    fun numberRow(ctx: Context): Boolean = sp(ctx).getBoolean(NUMBER_ROW, true)
    fun setNumberRow(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(NUMBER_ROW, v).apply()
    fun corners(ctx: Context): Boolean = sp(ctx).getBoolean(CORNERS, true)
    fun setCorners(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(CORNERS, v).apply()
    fun quickDelete(ctx: Context): Boolean = sp(ctx).getBoolean(QUICK_DELETE, true)
    fun setQuickDelete(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(QUICK_DELETE, v).apply()
    fun swipeTyping(ctx: Context): Boolean = sp(ctx).getBoolean(SWIPE_TYPING, false)
    fun setSwipeTyping(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(SWIPE_TYPING, v).apply()
    fun pasteButton(ctx: Context): Boolean = sp(ctx).getBoolean(PASTE_BUTTON, false)
    fun setPasteButton(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(PASTE_BUTTON, v).apply()
    fun terminalKeys(ctx: Context): Boolean = sp(ctx).getBoolean(TERMINAL_KEYS, false)
    fun setTerminalKeys(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(TERMINAL_KEYS, v).apply()
    fun forwardDelete(ctx: Context): Boolean = sp(ctx).getBoolean(FORWARD_DELETE, true)
    fun setForwardDelete(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(FORWARD_DELETE, v).apply()
    fun enterIcon(ctx: Context): Boolean = sp(ctx).getBoolean(ENTER_ICON, false)
    fun setEnterIcon(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(ENTER_ICON, v).apply()
    // The shift/backspace/delete icons fall back to the shared ICON_KEYS
    // default (on) until set individually.
    private fun iconDefault(ctx: Context): Boolean = sp(ctx).getBoolean(ICON_KEYS, true)
    fun shiftIcon(ctx: Context): Boolean = sp(ctx).getBoolean(SHIFT_ICON, iconDefault(ctx))
    fun setShiftIcon(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(SHIFT_ICON, v).apply()
    fun backspaceIcon(ctx: Context): Boolean = sp(ctx).getBoolean(BACKSPACE_ICON, iconDefault(ctx))
    fun setBackspaceIcon(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(BACKSPACE_ICON, v).apply()
    fun deleteIcon(ctx: Context): Boolean = sp(ctx).getBoolean(DELETE_ICON, iconDefault(ctx))
    fun setDeleteIcon(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(DELETE_ICON, v).apply()
    fun clearField(ctx: Context): Boolean = sp(ctx).getBoolean(CLEAR_FIELD, true)
    fun setClearField(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(CLEAR_FIELD, v).apply()
    // Floating keyboard in landscape, off by default.
    fun floatLandscape(ctx: Context): Boolean = sp(ctx).getBoolean(FLOAT_LANDSCAPE, false)
    fun setFloatLandscape(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(FLOAT_LANDSCAPE, v).apply()
    // The side the floating keyboard is pinned to: "left" or "right" (default).
    fun floatSide(ctx: Context): String =
        if (sp(ctx).getString(FLOAT_SIDE, "right") == "left") "left" else "right"
    /**
     * Anything but left is stored as right.
     */
    fun setFloatSide(ctx: Context, side: String) {
        sp(ctx).edit().putString(FLOAT_SIDE, if (side == "left") "left" else "right").apply()
    }
    /**
     * Lets a listener single out floating-keyboard changes; both keys also count as layout
     * changes.
     */
    fun isFloatingKey(key: String?): Boolean =
        key == FLOAT_LANDSCAPE || key == FLOAT_SIDE
    // Long-press delay in milliseconds (150–600, default 350).
    fun longPressMs(ctx: Context): Int =
        sp(ctx).getInt(LONG_PRESS_MS, 350).coerceIn(150, 600)
    /**
     * Clamped both on write and on read, so a requested 100 is stored as 150 and a stored 1000
     * still reads as 600.
     */
    fun setLongPressMs(ctx: Context, v: Int) =
        sp(ctx).edit().putInt(LONG_PRESS_MS, v.coerceIn(150, 600)).apply()

    // Space-hold delay in milliseconds (250–1000, default 450).
    fun spaceHoldMs(ctx: Context): Int =
        sp(ctx).getInt(SPACE_HOLD_MS, 450).coerceIn(250, 1000)
    /**
     * Same double clamp, e.g. a requested 2000 is stored as 1000.
     */
    fun setSpaceHoldMs(ctx: Context, v: Int) =
        sp(ctx).edit().putInt(SPACE_HOLD_MS, v.coerceIn(250, 1000)).apply()

    // Groq model, whisper-large-v3-turbo by default.
    fun groqModel(ctx: Context): String =
        sp(ctx).getString(GROQ_MODEL, MODEL_TURBO) ?: MODEL_TURBO
    /**
     * Stored as given, without checking it against MODEL_TURBO or MODEL_LARGE.
     */
    fun setGroqModel(ctx: Context, v: String) = sp(ctx).edit().putString(GROQ_MODEL, v).apply()

    /**
     * A missing key falls back to the id groq; engineById decides what an empty or unknown id maps
     * to.
     */
    fun primary(ctx: Context): Engine =
        engineById(sp(ctx).getString(PRIMARY, "groq") ?: "")

    fun setPrimary(ctx: Context, engine: Engine) =
        sp(ctx).edit().putString(PRIMARY, engineId(engine)).apply()

    /**
     * Backups toggle, on by default.
     */
    fun backups(ctx: Context): Boolean = sp(ctx).getBoolean(BACKUPS, true)
    fun setBackups(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(BACKUPS, v).apply()

    // The saved engine order; engines missing from it are appended.
    fun order(ctx: Context): List<Engine> {
        val saved = sp(ctx).getString(ENGINE_ORDER, null)
        val list = mutableListOf<Engine>()
        if (saved != null) {
            // Ids are mapped one by one, and when several map to the same engine only the first
            // keeps its place; e.g. "groq,local,groq" gives GROQ, LOCAL, then the rest.
            for (id in saved.split(',')) {
                val engine = engineById(id)
                if (engine !in list) list.add(engine)
            }
        }
        // Missing engines are appended in ALL_ENGINES order.
        ALL_ENGINES.forEach { engine -> if (engine !in list) list.add(engine) }
        return list
    }

    /**
     * A LinkedHashSet keeps first-seen order and drops repeats, then appends engines the caller
     * left out, so the stored list names no engine twice.
     */
    fun setOrder(ctx: Context, order: List<Engine>) {
        val full = linkedSetOf<Engine>()
        order.forEach { full.add(it) }
        ALL_ENGINES.forEach { full.add(it) }
        sp(ctx).edit().putString(ENGINE_ORDER, full.joinToString(",") { engineId(it) }).apply()
    }

    // Per-engine timeout in seconds; the local engine always uses its default.
    fun timeout(ctx: Context, engine: Engine): Int = when (engine) {
        // Reads are not clamped; only setTimeout enforces the 3–30 range.
        Engine.GROQ -> sp(ctx).getInt(TIMEOUT_GROQ, defaultHopSeconds(Engine.GROQ))
        Engine.GROQ2 -> sp(ctx).getInt(TIMEOUT_GROQ2, defaultHopSeconds(Engine.GROQ2))
        Engine.CLOUDFLARE -> sp(ctx).getInt(TIMEOUT_CLOUDFLARE, defaultHopSeconds(Engine.CLOUDFLARE))
        Engine.ASSEMBLY -> sp(ctx).getInt(TIMEOUT_ASSEMBLY, defaultHopSeconds(Engine.ASSEMBLY))
        Engine.LOCAL -> defaultHopSeconds(Engine.LOCAL)
    }

    fun setTimeout(ctx: Context, engine: Engine, seconds: Int) {
        val key = when (engine) {
            Engine.GROQ -> TIMEOUT_GROQ
            Engine.GROQ2 -> TIMEOUT_GROQ2
            Engine.CLOUDFLARE -> TIMEOUT_CLOUDFLARE
            Engine.ASSEMBLY -> TIMEOUT_ASSEMBLY
            // A local timeout is ignored: return leaves setTimeout before any write.
            Engine.LOCAL -> return
        }
        // E.g. 45 is stored as 30 and 1 as 3.
        sp(ctx).edit().putInt(key, seconds.coerceIn(3, 30)).apply()
    }

    /**
     * Leaves out the local engine, whose timeout is fixed.
     */
    fun timeouts(ctx: Context): Map<Engine, Int> = mapOf(
        Engine.GROQ to timeout(ctx, Engine.GROQ),
        Engine.GROQ2 to timeout(ctx, Engine.GROQ2),
        Engine.CLOUDFLARE to timeout(ctx, Engine.CLOUDFLARE),
        Engine.ASSEMBLY to timeout(ctx, Engine.ASSEMBLY)
    )

    fun offlineModel(ctx: Context): Boolean = sp(ctx).getBoolean(OFFLINE, false)

    fun setOfflineModel(ctx: Context, v: Boolean) =
        sp(ctx).edit().putBoolean(OFFLINE, v).apply()

    /**
     * Lets a listener single out offline-model toggles.
     */
    fun isOfflineKey(key: String?): Boolean = key == OFFLINE
    /**
     * On by default; a change to it also counts as a layout change.
     */
    fun showOfflineKey(ctx: Context): Boolean = sp(ctx).getBoolean(SHOW_OFFLINE_KEY, true)
    fun setShowOfflineKey(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(SHOW_OFFLINE_KEY, v).apply()

    // Which on-device model; anything but whisper means moonshine.
    fun localModel(ctx: Context): String {
        val v = sp(ctx).getString(LOCAL_MODEL, MODEL_MOONSHINE) ?: MODEL_MOONSHINE
        return if (v == MODEL_WHISPER) MODEL_WHISPER else MODEL_MOONSHINE
    }
    /**
     * Normalized like localModel, so an unknown id is stored as moonshine.
     */
    fun setLocalModel(ctx: Context, id: String) {
        val v = if (id == MODEL_WHISPER) MODEL_WHISPER else MODEL_MOONSHINE
        sp(ctx).edit().putString(LOCAL_MODEL, v).apply()
    }

    /**
     * Defaults to en; the setter stores the value unchecked.
     */
    fun language(ctx: Context): String = sp(ctx).getString(LANGUAGE, "en") ?: "en"
    fun setLanguage(ctx: Context, v: String) = sp(ctx).edit().putString(LANGUAGE, v).apply()

    /**
     * Credential getters return an empty string when unset, and each setter trims, so whitespace
     * pasted around a key is dropped.
     */
    fun groqKey(ctx: Context): String = sp(ctx).getString(GROQ, "") ?: ""

    fun setGroqKey(ctx: Context, v: String) = sp(ctx).edit().putString(GROQ, v.trim()).apply()

    fun groq2Key(ctx: Context): String = sp(ctx).getString(GROQ2, "") ?: ""

    fun setGroq2Key(ctx: Context, v: String) = sp(ctx).edit().putString(GROQ2, v.trim()).apply()

    fun cfAccount(ctx: Context): String = sp(ctx).getString(CF_ACCOUNT, "") ?: ""

    fun setCfAccount(ctx: Context, v: String) = sp(ctx).edit().putString(CF_ACCOUNT, v.trim()).apply()

    fun cfToken(ctx: Context): String = sp(ctx).getString(CF_TOKEN, "") ?: ""

    fun setCfToken(ctx: Context, v: String) = sp(ctx).edit().putString(CF_TOKEN, v.trim()).apply()

    fun assemblyKey(ctx: Context): String = sp(ctx).getString(ASSEMBLY, "") ?: ""

    fun setAssemblyKey(ctx: Context, v: String) = sp(ctx).edit().putString(ASSEMBLY, v.trim()).apply()

    // A blank stored value counts as no tree.
    fun treeUri(ctx: Context): String? = sp(ctx).getString(TREE, null)?.takeIf { it.isNotBlank() }

    /**
     * Null is stored as an empty string, which treeUri reads back as null.
     */
    fun setTreeUri(ctx: Context, v: String?) = sp(ctx).edit().putString(TREE, v ?: "").apply()

    fun keyStatus(ctx: Context): String = sp(ctx).getString(KEY_STATUS, "") ?: ""

    fun setKeyStatus(ctx: Context, v: String) = sp(ctx).edit().putString(KEY_STATUS, v).apply()

    // Cloudflare needs both the account id and the token.
    fun hasCloudflare(ctx: Context): Boolean =
        cfAccount(ctx).isNotBlank() && cfToken(ctx).isNotBlank()

    // Names of the cloud engines that have credentials.
    fun engineNames(ctx: Context): List<String> = buildList {
        // Built in a fixed order; an engine with a blank credential is left out.
        if (groqKey(ctx).isNotBlank()) add("Groq")
        if (groq2Key(ctx).isNotBlank()) add("Groq 2")
        if (hasCloudflare(ctx)) add("Cloudflare")
        if (assemblyKey(ctx).isNotBlank()) add("AssemblyAI")
    }

    /**
     * Stores the imported keys (each trimmed by its setter) and returns the
     * names of the keys that were applied.
     */
    fun applyImported(ctx: Context, keys: Map<String, String>): List<String> = buildList {
        // Only the five map keys below are read and other entries are ignored. A present but blank
        // value still overwrites the stored credential and is reported as applied.
        keys["groq"]?.let { setGroqKey(ctx, it); add("groq") }
        keys["groq_2"]?.let { setGroq2Key(ctx, it); add("groq_2") }
        keys["cloudflare_account_id"]?.let { setCfAccount(ctx, it); add("cloudflare_account_id") }
        keys["cloudflare_token"]?.let { setCfToken(ctx, it); add("cloudflare_token") }
        keys["assemblyai"]?.let { setAssemblyKey(ctx, it); add("assemblyai") }
    }

    // Learned word frequencies, capped at 999 per word and about 500 words.
    fun wordCounts(ctx: Context): Map<String, Int> {
        ensureLexicon(ctx)
        // Returns the in-memory map itself, not a copy, so it changes as words are bumped.
        return countsMem ?: emptyMap()
    }

    /**
     * Adds one and batches the write through holdCounts; input that wordKey rejects is ignored.
     */
    fun bumpWord(ctx: Context, raw: String) = addCount(ctx, raw, 1, immediate = false)

    // Saves the phrase and gives its word key a count boost of 5.
    fun rememberWord(ctx: Context, raw: String): Boolean {
        // Returns false only when SavedText.key rejects the input; a phrase of several words is
        // still saved but gets no count boost, because wordKey rejects spaces.
        val phrase = savedKey(raw) ?: return false
        addSaved(ctx, phrase)
        val key = wordKey(phrase)
        // The boost is written at once instead of batched.
        if (key != null) addCount(ctx, key, 5, immediate = true)
        return true
    }

    fun saveWord(ctx: Context, raw: String): Boolean = rememberWord(ctx, raw)

    /** Result of a saved-phrase import. */
    data class ImportResult(
        val added: Int,
        val skipped: Int,
        val truncated: Boolean,
        val fileCut: Boolean,
    )

    /**
     * Adds imported phrases to the saved set. Case-insensitive duplicates are
     * skipped, and phrases beyond 500 saved entries are skipped and mark the
     * result as truncated.
     */
    fun importSaved(ctx: Context, raw: String, fileCut: Boolean = false): ImportResult {
        ensureLexicon(ctx)
        val saved = savedMem ?: return ImportResult(0, 0, fileCut = fileCut, truncated = false)
        // Starts from the parser's own skip count and truncation flag and adds to them.
        val parsed = SavedText.parseImport(raw)
        var added = 0
        var skipped = parsed.skipped
        var truncated = parsed.truncated
        for (phrase in parsed.phrases) {
            // The duplicate scan walks the whole set for each phrase; e.g. with Hello saved, an
            // imported hello is skipped.
            if (saved.any { it.equals(phrase, ignoreCase = true) }) {
                skipped++
                continue
            }
            // Once full, each remaining phrase counts as skipped instead of ending the loop; e.g.
            // 498 saved and 5 new gives 2 added, 3 skipped, truncated true.
            if (saved.size >= 500) {
                skipped++
                truncated = true
                continue
            }
            saved.add(phrase)
            added++
        }
        // Nothing added means no write and no bump; imported phrases get no count boost and leave
        // wordSetGeneration unchanged.
        if (added > 0) {
            lexiconGeneration++
            writeSaved(ctx, saved)
        }
        return ImportResult(added, skipped, truncated, fileCut)
    }

    // Renames a saved phrase and carries its learned count over to the new
    // word key.
    fun renameWord(ctx: Context, from: String, to: String): Boolean {
        ensureLexicon(ctx)
        val saved = savedMem ?: return false
        // A null from SavedText.rename rejects the rename; an unchanged set means nothing to do
        // and still returns success.
        val updated = SavedText.rename(saved, from, to) ?: return false
        if (updated == saved) return true
        // The old and new phrases are found by set difference; e.g. {cat, dog} becoming {cat,
        // dogs} gives old dog and new dogs.
        val oldPhrase = saved.firstOrNull { it !in updated }
        val newPhrase = updated.firstOrNull { it !in saved }
        // Changed in place so anyone holding the set from savedWords sees the rename.
        saved.clear()
        saved.addAll(updated)
        if (oldPhrase != null && newPhrase != null) {
            val oldKey = wordKey(oldPhrase)
            val newKey = wordKey(newPhrase)
            // The count moves only when the word key changes; e.g. dog at 7 renamed to dogs at 3
            // gives dogs 10, capped at 999. If the new phrase has no key, the old count is
            // dropped.
            if (oldKey != null && oldKey != newKey) {
                val carried = countsMem?.remove(oldKey)
                if (carried != null && newKey != null) {
                    val counts = countsMem ?: return false
                    counts[newKey] = ((counts[newKey] ?: 0) + carried).coerceAtMost(999)
                }
            }
        }
        // Both generations rise and both lists are rewritten even when no count moved.
        lexiconGeneration++
        wordSetGeneration++
        writeSaved(ctx, saved)
        persistCounts(ctx)
        return true
    }

    // Removes the saved phrase (matched case-insensitively) and its learned count.
    fun forgetWord(ctx: Context, raw: String) {
        // Normalizes before loading; input that SavedText.key rejects is a no-op.
        val requestedPhrase = savedKey(raw) ?: return
        ensureLexicon(ctx)
        // The stored spelling is found case-insensitively, e.g. forgetting hello removes a saved
        // Hello.
        val actualPhrase = savedMem?.firstOrNull { it.equals(requestedPhrase, ignoreCase = true) }
        val removedSaved = actualPhrase != null && savedMem?.remove(actualPhrase) == true
        // The count key comes from the requested phrase, so a learned word can be forgotten even
        // when it was never saved.
        val key = wordKey(requestedPhrase)
        val removedCount = key != null && countsMem?.remove(key) != null
        // When nothing was removed there is no bump and no write.
        if (!removedSaved && !removedCount) return
        lexiconGeneration++
        wordSetGeneration++
        if (removedSaved) writeSaved(ctx, savedMem ?: emptySet())
        if (removedCount) persistCounts(ctx)
    }

    // Clears the learned counts only; saved phrases stay.
    fun clearLearned(ctx: Context) {
        // Clearing the dirty flag and writing now replaces any pending batched write with the
        // empty map.
        ensureLexicon(ctx)
        countsMem?.clear()
        countsDirty = false
        lexiconGeneration++
        wordSetGeneration++
        persistCounts(ctx)
    }

    // Writes the current time so listeners always see a change.
    fun requestKeyboardReset(ctx: Context) {
        sp(ctx).edit().putLong(KEYBOARD_RESET, System.currentTimeMillis()).apply()
    }

    /**
     * Writes only when a batched bump is pending; with wait it blocks for up to 250 ms on that
     * write.
     */
    fun flushCounts(ctx: Context, wait: Boolean = false) {
        if (countsDirty) persistCounts(ctx, wait)
    }

    /**
     * Matches ignoring case, e.g. asking about hello finds a saved Hello.
     */
    fun isSaved(ctx: Context, raw: String): Boolean {
        val canonical = savedKey(raw) ?: return false
        ensureLexicon(ctx)
        return (savedMem ?: emptySet<String>()).any { it.equals(canonical, ignoreCase = true) }
    }

    /**
     * Returns the in-memory set itself, not a copy.
     */
    fun savedWords(ctx: Context): Set<String> {
        ensureLexicon(ctx)
        return savedMem ?: emptySet()
    }

    // Trigger -> replacement shortcuts, at most 100.
    fun shortcuts(ctx: Context): List<Shortcut> {
        ensureShortcuts(ctx)
        // Returns a copy, unlike savedWords and wordCounts.
        return shortcutsMem?.toList().orEmpty()
    }

    /**
     * Returns true without writing when a row with the same trigger, ignoring case, and the same
     * insert exists; false when ShortcutText.row rejects the input or 100 rows are stored.
     */
    fun saveShortcut(ctx: Context, trigger: String, insert: String): Boolean {
        val row = ShortcutText.row(trigger, insert) ?: return false
        ensureShortcuts(ctx)
        val rows = shortcutsMem ?: return false
        if (rows.any { it.trigger.equals(row.trigger, true) && it.insert == row.insert }) {
            return true
        }
        if (rows.size >= 100) return false
        rows.add(row)
        lexiconGeneration++
        writeShortcuts(ctx, rows)
        return true
    }

    fun replaceShortcut(
        ctx: Context,
        from: Shortcut,
        trigger: String,
        insert: String,
    ): Boolean {
        val row = ShortcutText.row(trigger, insert) ?: return false
        ensureShortcuts(ctx)
        val rows = shortcutsMem ?: return false
        // The row to replace is matched exactly, case included, while the duplicate check ignores
        // trigger case; changing only the trigger's case is allowed because the match found is the
        // old row itself.
        val old = rows.indexOfFirst { it.trigger == from.trigger && it.insert == from.insert }
        if (old < 0) return false
        val duplicate = rows.indexOfFirst {
            it.trigger.equals(row.trigger, true) && it.insert == row.insert
        }
        if (duplicate >= 0 && duplicate != old) return false
        // The edited row keeps its position in the list.
        rows[old] = row
        lexiconGeneration++
        writeShortcuts(ctx, rows)
        return true
    }

    /**
     * Removes every exact match; with no match nothing is written.
     */
    fun forgetShortcut(ctx: Context, row: Shortcut) {
        ensureShortcuts(ctx)
        val rows = shortcutsMem ?: return
        if (!rows.removeAll { it.trigger == row.trigger && it.insert == row.insert }) return
        lexiconGeneration++
        writeShortcuts(ctx, rows)
    }

    // The learned-count key of a word: lowercased, with surrounding
    // punctuation trimmed. Null unless it is a single word of letters, digits,
    // apostrophes and hyphens, 2–64 characters long, with a letter or digit.
    fun wordKey(raw: String): String? {
        // The curly apostrophe is folded to a straight one first, so both spellings of don't share
        // one key.
        val folded = raw.trim().lowercase().replace('\u2019', '\'')
        // Outer punctuation is stripped, then any inner character outside the allowed set rejects
        // the word; e.g. "Hello," in quotes gives hello, while a.b and two words give null.
        val edgeTrimmed = folded.trim { !(it.isLetterOrDigit() || it == '\'' || it == '-') }
        if (edgeTrimmed.any { !(it.isLetterOrDigit() || it == '\'' || it == '-') }) return null
        // Apostrophes and hyphens at the ends go last, e.g. -rock'n'roll- gives rock'n'roll, while
        // a and -- give null.
        val key = edgeTrimmed.trim { it == '\'' || it == '-' }
        if (key.length < 2 || key.none { it.isLetterOrDigit() }) return null
        // A key of 65 or more characters gives null.
        if (key.length > 64) return null
        return key
    }

    // The normalized form of a saved phrase.
    fun savedKey(raw: String): String? = SavedText.key(raw)

    /**
     * Loads once per process; after that the in-memory list is not reread, only written.
     */
    private fun ensureShortcuts(ctx: Context) {
        if (shortcutsMem != null) return
        shortcutsMem = readShortcuts(ctx).toMutableList()
    }

    private fun readShortcuts(ctx: Context): List<Shortcut> {
        val raw = sp(ctx).getString(SHORTCUTS, null) ?: return emptyList()
        // Unreadable JSON gives an empty list; entries ShortcutText.row rejects are dropped,
        // repeats ignoring trigger case are skipped, and reading stops at 100 rows.
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val rows = mutableListOf<Shortcut>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val row = ShortcutText.row(item.optString("t"), item.optString("i")) ?: continue
            if (rows.any {
                    it.trigger.equals(row.trigger, true) && it.insert == row.insert
                }
            ) continue
            if (rows.size >= 100) break
            rows.add(row)
        }
        return rows
    }

    private fun writeShortcuts(ctx: Context, rows: List<Shortcut>) {
        // The copy is made on the caller's thread, so the writer thread does not read the live
        // list while it is changed.
        val snapshot = rows.toList()
        // The application context keeps no activity alive while the task waits in the queue.
        val app = ctx.applicationContext
        writer.execute {
            val array = JSONArray()
            snapshot.forEach { row ->
                array.put(JSONObject().put("t", row.trigger).put("i", row.insert))
            }
            sp(app).edit().putString(SHORTCUTS, array.toString()).apply()
        }
    }

    private fun ensureLexicon(ctx: Context) {
        // The two are loaded together, and if either is missing both are reread from storage.
        if (countsMem != null && savedMem != null) return
        countsMem = readCounts(ctx).toMutableMap()
        savedMem = readSaved(ctx).toMutableSet()
    }

    private fun readCounts(ctx: Context): Map<String, Int> {
        // A corrupt object yields no counts; optInt turns a non-numeric value into 0.
        val json = sp(ctx).getString(COUNTS, null) ?: return emptyMap()
        return runCatching {
            val obj = JSONObject(json)
            buildMap { obj.keys().forEach { put(it, obj.optInt(it)) } }
        }.getOrDefault(emptyMap())
    }

    private fun readSaved(ctx: Context): Set<String> {
        // Each stored entry is renormalized through savedKey, and entries it rejects are dropped.
        val json = sp(ctx).getString(SAVED, null) ?: return emptySet()
        return runCatching {
            val array = JSONArray(json)
            buildSet {
                for (i in 0 until array.length()) {
                    savedKey(array.optString(i))?.let { add(it) }
                }
            }
        }.getOrDefault(emptySet())
    }

    private fun addSaved(ctx: Context, key: String) {
        ensureLexicon(ctx)
        val saved = savedMem ?: return
        // A case-insensitive match means no change and no write.
        if (saved.any { it.equals(key, ignoreCase = true) }) return
        saved.add(key)
        lexiconGeneration++
        writeSaved(ctx, saved)
    }

    private fun writeSaved(ctx: Context, words: Set<String>) {
        // Stored sorted ignoring case, so the JSON order does not depend on set order.
        val snapshot = words.sortedBy { it.lowercase() }
        val app = ctx.applicationContext
        writer.execute {
            val array = JSONArray()
            snapshot.forEach(array::put)
            sp(app).edit().putString(SAVED, array.toString()).apply()
        }
    }

    private fun addCount(ctx: Context, raw: String, by: Int, immediate: Boolean) {
        // The key is derived before loading, so rejected input does not trigger a load.
        val key = wordKey(raw) ?: return
        ensureLexicon(ctx)
        val counts = countsMem ?: return
        val wasLearned = counts.containsKey(key)
        // E.g. a count of 997 boosted by 5 becomes 999.
        counts[key] = ((counts[key] ?: 0) + by).coerceAtMost(999)
        if (!wasLearned) wordSetGeneration++
        if (counts.size > 500) {
            val saved = savedMem ?: emptySet<String>()
            // Above 500 entries, evict the lowest counts among words that are
            // not saved phrases.
            val removed = counts.entries
                .filterNot { saved.contains(it.key) }
                .sortedBy { it.value }
                .take(counts.size - 500)
                .map { it.key }
                .count { counts.remove(it) != null } > 0
            if (removed) wordSetGeneration++
        }
        // Rises on every bump, even when the count was already at 999.
        lexiconGeneration++
        if (immediate) persistCounts(ctx) else holdCounts(ctx)
    }

    // Delays the count write so rapid bumps are written once.
    private fun holdCounts(ctx: Context) {
        // Marks counts as unwritten and records the context the delayed flush will use.
        countsDirty = true
        flushContext = ctx.applicationContext
        // Removing then reposting restarts the delay, so bumps 100 ms apart keep pushing the write
        // back until a 650 ms pause.
        mainHandler.removeCallbacks(flushCounts)
        mainHandler.postDelayed(flushCounts, FLUSH_DELAY_MS)
    }

    // Writes a snapshot of the counts on the writer thread; with wait, blocks
    // for at most 250 ms.
    private fun persistCounts(ctx: Context, wait: Boolean = false) {
        // The map is copied on the calling thread; nothing is written when counts were never
        // loaded.
        val snapshot = countsMem?.toMap() ?: return
        countsDirty = false
        // Cancels any pending delayed flush, since this write already covers it.
        mainHandler.removeCallbacks(flushCounts)
        val app = ctx.applicationContext
        val job = writer.submit {
            val obj = JSONObject()
            snapshot.forEach { (word, count) -> obj.put(word, count) }
            sp(app).edit().putString(COUNTS, obj.toString()).apply()
        }
        // A timeout or failure while waiting is swallowed; the write still finishes later on the
        // writer thread.
        if (wait) runCatching { job.get(250, TimeUnit.MILLISECONDS) }
    }
}

/*
 * Defines the built-in keyboard colour themes and converts between KeyboardTheme values, which
 * hold ARGB ints from Color.parseColor, and ThemeDraft records, which hold #RRGGBB strings.
 * Rendering goes through current: it tries a preview draft from Prefs via fromDraft, then resolves
 * the saved id via byId against the built-ins and custom list, ending on neon. In the
 * toDraft/fromDraft round trip, corner travels under the draft name extra.
 */
package app.eltavik.theme

import android.content.Context
import android.graphics.Color
import app.eltavik.data.Prefs

object Themes {

    /**
     * Neon is the final fallback of byId, so current always has a theme to return. Its emphasis
     * map repeats the at, dash, question, bang and pound values keyed by symbol. The map and the
     * fields are read separately, so editing one needs the same edit in the other.
     */
    val neon = KeyboardTheme(
        id = "neon", name = "Neon",
        background = Color.parseColor("#0B0E14"), key = Color.parseColor("#161B26"),
        specialKey = Color.parseColor("#243044"), numberKey = Color.parseColor("#243044"),
        letter = Color.WHITE, numberText = Color.WHITE, specialText = Color.WHITE,
        spaceClip = Color.parseColor("#3DFFE8"), clipBackground = Color.parseColor("#0B0E14"),
        clipText = Color.WHITE, clipTitle = Color.parseColor("#06221E"),
        clipAccent = Color.parseColor("#3DFFE8"), corner = Color.parseColor("#3DFFE8"),
        at = Color.parseColor("#D6FF4A"), dash = Color.parseColor("#FF4DDE"),
        question = Color.parseColor("#FFE56A"), bang = Color.parseColor("#FF8A1E"), pound = Color.parseColor("#FFC247"),
        accent = Color.parseColor("#3DFFE8"), chip = Color.parseColor("#161B26"), chipText = Color.WHITE,
        firstChip = Color.parseColor("#3DFFE8"), firstChipText = Color.parseColor("#06221E"),
        mic = Color.parseColor("#3DFFE8"), micInk = Color.parseColor("#06221E"),
        savedGold = Color.parseColor("#FFC247"),
        emphasis = mapOf("@" to Color.parseColor("#D6FF4A"), "-" to Color.parseColor("#FF4DDE"), "?" to Color.parseColor("#FFE56A"), "!" to Color.parseColor("#FF8A1E"), "£" to Color.parseColor("#FFC247"))
    )

    /**
     * Shares background and key with neon but differs in the special/number key, accent and symbol
     * colours. As in neon, emphasis duplicates the five symbol fields.
     */
    val ink = KeyboardTheme(
        id = "ink", name = "Ink",
        background = Color.parseColor("#0B0E14"), key = Color.parseColor("#161B26"),
        specialKey = Color.parseColor("#3A2E1A"), numberKey = Color.parseColor("#3A2E1A"),
        letter = Color.WHITE, numberText = Color.WHITE, specialText = Color.WHITE,
        spaceClip = Color.parseColor("#FFB020"), clipBackground = Color.parseColor("#0B0E14"),
        clipText = Color.WHITE, clipTitle = Color.parseColor("#2A1C00"),
        clipAccent = Color.parseColor("#FFB020"), corner = Color.parseColor("#FFB020"),
        at = Color.parseColor("#FF7A3D"), dash = Color.parseColor("#5CE1FF"),
        question = Color.parseColor("#FFE9B0"), bang = Color.parseColor("#D6FF4A"), pound = Color.parseColor("#7DFFB2"),
        accent = Color.parseColor("#FFB020"), chip = Color.parseColor("#161B26"), chipText = Color.WHITE,
        firstChip = Color.parseColor("#FFB020"), firstChipText = Color.parseColor("#2A1C00"),
        mic = Color.parseColor("#FFB020"), micInk = Color.parseColor("#06221E"),
        savedGold = Color.parseColor("#FFE08A"),
        emphasis = mapOf("@" to Color.parseColor("#FF7A3D"), "-" to Color.parseColor("#5CE1FF"), "?" to Color.parseColor("#FFE9B0"), "!" to Color.parseColor("#D6FF4A"), "£" to Color.parseColor("#7DFFB2"))
    )

    /**
     * Uses #121212 for all three text colours on white keys, and white for clipTitle,
     * firstChipText and micInk.
     */
    val paper = KeyboardTheme(
        id = "paper", name = "Paper",
        background = Color.parseColor("#F4F1EA"), key = Color.WHITE,
        specialKey = Color.parseColor("#D9CDB8"), numberKey = Color.parseColor("#D9CDB8"),
        letter = Color.parseColor("#121212"), numberText = Color.parseColor("#121212"), specialText = Color.parseColor("#121212"),
        spaceClip = Color.parseColor("#123DFF"), clipBackground = Color.parseColor("#F4F1EA"),
        clipText = Color.parseColor("#121212"), clipTitle = Color.WHITE,
        clipAccent = Color.parseColor("#123DFF"), corner = Color.parseColor("#123DFF"),
        at = Color.parseColor("#6A4DFF"), dash = Color.parseColor("#E2186A"),
        question = Color.parseColor("#0B2EAD"), bang = Color.parseColor("#E85D04"), pound = Color.parseColor("#0B7A3B"),
        accent = Color.parseColor("#123DFF"), chip = Color.WHITE, chipText = Color.parseColor("#121212"),
        firstChip = Color.parseColor("#123DFF"), firstChipText = Color.WHITE,
        mic = Color.parseColor("#123DFF"), micInk = Color.WHITE,
        savedGold = Color.parseColor("#B8860B"),
        emphasis = mapOf("@" to Color.parseColor("#6A4DFF"), "-" to Color.parseColor("#E2186A"), "?" to Color.parseColor("#0B2EAD"), "!" to Color.parseColor("#E85D04"), "£" to Color.parseColor("#0B7A3B"))
    )

    /**
     * byId scans this list before the custom one, so a custom theme reusing "neon", "ink" or
     * "paper" as its id is never returned.
     */
    val all: List<KeyboardTheme> = listOf(neon, ink, paper)

    /**
     * The lookup order is built-ins, then custom, then neon, so the result is never null. For
     * example, byId("x") returns neon.
     */
    fun byId(id: String, custom: List<KeyboardTheme> = emptyList()): KeyboardTheme =
        all.firstOrNull { it.id == id } ?: custom.firstOrNull { it.id == id } ?: neon

    /** Formats a colour as #RRGGBB, dropping the alpha channel. */
    private fun toHex(c: Int): String = "#%06X".format(c and 0xFFFFFF)

    /**
     * Each colour passes through toHex, so 0xFF0B0E14 becomes "#0B0E14". Emphasis keys are copied
     * unchanged.
     */
    fun toDraft(theme: KeyboardTheme): ThemeDraft = ThemeDraft(
        id = theme.id, name = theme.name,
        background = toHex(theme.background),
        key = toHex(theme.key), specialKey = toHex(theme.specialKey),
        numberKey = toHex(theme.numberKey),
        letter = toHex(theme.letter), numberText = toHex(theme.numberText),
        specialText = toHex(theme.specialText),
        extra = toHex(theme.corner),
        at = toHex(theme.at), dash = toHex(theme.dash),
        question = toHex(theme.question), bang = toHex(theme.bang),
        pound = toHex(theme.pound),
        chip = toHex(theme.chip), chipText = toHex(theme.chipText),
        firstChip = toHex(theme.firstChip), firstChipText = toHex(theme.firstChipText),
        mic = toHex(theme.mic), micInk = toHex(theme.micInk),
        accent = toHex(theme.accent), savedGold = toHex(theme.savedGold),
        spaceClip = toHex(theme.spaceClip),
        clipBackground = toHex(theme.clipBackground), clipText = toHex(theme.clipText),
        clipTitle = toHex(theme.clipTitle), clipAccent = toHex(theme.clipAccent),
        emphasis = theme.emphasis.mapValues { toHex(it.value) }
    )

    /** Rebuild a theme from a persisted draft; null when any base colour is
     *  missing or unparseable. */
    fun fromDraft(draft: ThemeDraft): KeyboardTheme? {
        // A null field becomes an empty string before ThemeDraft.hex. Whenever hex yields null, c
        // yields null, and each caller below then either aborts or falls back.
        fun c(raw: String?): Int? = ThemeDraft.hex(raw ?: "")?.let(Color::parseColor)
        // The thirteen base colours (background, key, specialKey, letter, extra, accent, chip,
        // chipText, firstChip, firstChipText, mic, micInk, savedGold) end the whole function with
        // null at the first failure.
        val bg = c(draft.background) ?: return null
        val key = c(draft.key) ?: return null
        val special = c(draft.specialKey) ?: return null
        // Each fallback borrows a value computed above it, so a required source must be read
        // before the optional colour that uses it.
        val numberKey = c(draft.numberKey) ?: special
        val letter = c(draft.letter) ?: return null
        val num = c(draft.numberText) ?: letter
        val specialText = c(draft.specialText) ?: letter
        val extra = c(draft.extra) ?: return null
        // The five symbol colours default to extra. For example, a draft with extra "#3DFFE8" and
        // no at gets at equal to that colour. The emphasis map is rebuilt separately and is not
        // filled this way.
        val at = c(draft.at) ?: extra
        val dash = c(draft.dash) ?: extra
        val question = c(draft.question) ?: extra
        val bang = c(draft.bang) ?: extra
        val pound = c(draft.pound) ?: extra
        val accent = c(draft.accent) ?: return null
        val chip = c(draft.chip) ?: return null
        val chipText = c(draft.chipText) ?: return null
        val firstChip = c(draft.firstChip) ?: return null
        val firstChipText = c(draft.firstChipText) ?: return null
        val mic = c(draft.mic) ?: return null
        val micInk = c(draft.micInk) ?: return null
        val saved = c(draft.savedGold) ?: return null
        // Clip colours are optional and fall back to related base colours so
        // drafts without them still render.
        val spaceClip = c(draft.spaceClip) ?: extra
        val clipBackground = c(draft.clipBackground) ?: bg
        val clipText = c(draft.clipText) ?: chipText
        val clipTitle = c(draft.clipTitle) ?: firstChipText
        val clipAccent = c(draft.clipAccent) ?: accent
        // A bad emphasis entry is dropped rather than failing the theme. For example, {"@": valid,
        // "?": bad} keeps only "@", and emphasisColor then returns null for "?".
        val emphasis = draft.emphasis.mapNotNull { (k, v) -> c(v)?.let { k to it } }.toMap()
        return KeyboardTheme(
            id = draft.id, name = draft.name,
            background = bg, key = key, specialKey = special, numberKey = numberKey,
            letter = letter, numberText = num, specialText = specialText,
            spaceClip = spaceClip, clipBackground = clipBackground, clipText = clipText,
            clipTitle = clipTitle, clipAccent = clipAccent,
            corner = extra,
            at = at, dash = dash, question = question, bang = bang, pound = pound,
            accent = accent,
            chip = chip, chipText = chipText, firstChip = firstChip, firstChipText = firstChipText,
            mic = mic, micInk = micInk, savedGold = saved,
            emphasis = emphasis
        )
    }

    /**
     * The theme to render everything with: a valid Editor draft while previewing
     * wins; otherwise the active saved theme (custom records included); unknown
     * ids degrade to Neon.
     */
    fun current(context: Context): KeyboardTheme {
        // An unusable preview draft makes fromDraft return null, so control falls through to the
        // saved theme instead of failing.
        Prefs.themePreview(context)?.let { draft ->
            fromDraft(draft)?.let { return it }
        }
        // Prefs is read on every call and nothing is cached here, so a new saved id or custom list
        // applies on the next call.
        return byId(Prefs.themeId(context), Prefs.customThemes(context))
    }

    /** Emphasis colour for a symbol; null when the symbol has none. */
    fun emphasisColor(theme: KeyboardTheme, symbol: String): Int? = theme.emphasis[symbol]
}

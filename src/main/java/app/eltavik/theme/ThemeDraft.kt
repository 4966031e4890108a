package app.eltavik.theme

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * One saved custom theme: an id, a name, its hex colour slots and the per-symbol emphasis
 * colours.
 */
data class ThemeDraft(
    val id: String,
    val name: String,
    val background: String,
    val key: String,
    val specialKey: String,
    val numberKey: String,
    val letter: String,
    val numberText: String,
    val specialText: String,
    val extra: String,
    val at: String,
    val dash: String,
    val question: String,
    val bang: String,
    val pound: String,
    val chip: String,
    val chipText: String,
    val firstChip: String,
    val firstChipText: String,
    val mic: String,
    val micInk: String,
    val accent: String,
    val savedGold: String,
    /** The clipboard mark on the space bar. Empty unless given. */
    val spaceClip: String = "",
    /** Behind the clipboard list. Empty unless given. */
    val clipBackground: String = "",
    /** The text drawn on that plate. */
    val clipText: String = "",
    /** "Clipboard" itself, where it heads the keyboard's strip. */
    val clipTitle: String = "",
    /** The Clear all link. */
    val clipAccent: String = "",
    /** Colours of individual corner symbols, keyed by the symbol. */
    val emphasis: Map<String, String> = emptyMap(),
) {
    /** Whether this id belongs to a built-in theme. */
    val isBuiltIn: Boolean get() = id == "neon" || id == "ink" || id == "paper"

    /** This draft with one colour slot replaced; an unknown slot name leaves it unchanged. */
    fun with(field: String, value: String): ThemeDraft = when (field) {
        "background" -> copy(background = value)
        "key" -> copy(key = value)
        "letter" -> copy(letter = value)
        "numberKey" -> copy(numberKey = value)
        "numberText" -> copy(numberText = value)
        "specialKey" -> copy(specialKey = value)
        "specialText" -> copy(specialText = value)
        "extra" -> copy(extra = value)
        "spaceClip" -> copy(spaceClip = value)
        "clipBackground" -> copy(clipBackground = value)
        "clipText" -> copy(clipText = value)
        "clipTitle" -> copy(clipTitle = value)
        "clipAccent" -> copy(clipAccent = value)
        "chip" -> copy(chip = value)
        "chipText" -> copy(chipText = value)
        "firstChip" -> copy(firstChip = value)
        "firstChipText" -> copy(firstChipText = value)
        "mic" -> copy(mic = value)
        "micInk" -> copy(micInk = value)
        "at" -> copy(at = value)
        "bang" -> copy(bang = value)
        "dash" -> copy(dash = value)
        "pound" -> copy(pound = value)
        "question" -> copy(question = value)
        else -> this
    }

    /** The colour in the named slot; an unknown name reads as [micInk]. */
    fun field(name: String): String = when (name) {
        "background" -> background
        "key" -> key
        "letter" -> letter
        "numberKey" -> numberKey
        "numberText" -> numberText
        "specialKey" -> specialKey
        "specialText" -> specialText
        "extra" -> extra
        "spaceClip" -> spaceClip
        "clipBackground" -> clipBackground
        "clipText" -> clipText
        "clipTitle" -> clipTitle
        "clipAccent" -> clipAccent
        "chip" -> chip
        "chipText" -> chipText
        "firstChip" -> firstChip
        "firstChipText" -> firstChipText
        "mic" -> mic
        "micInk" -> micInk
        "at" -> at
        "bang" -> bang
        "dash" -> dash
        "pound" -> pound
        "question" -> question
        else -> micInk
    }

    /** Every slot as a JSON field, with the emphasis map as a nested object. */
    fun toJson(): JSONObject {
        val emphasisJson = JSONObject()
        // Values go out as stored; on reading, readEmphasis drops any that are not hex, so such an
        // entry does not survive a save and reload. The object is written even when empty, which
        // stops readEmphasis deriving defaults on the next load.
        for ((symbol, colour) in emphasis) emphasisJson.put(symbol, colour)
        // Every slot is written, the clipboard ones included, so after a reload they hold their
        // own value and no longer follow the colour they would have inherited.
        return JSONObject()
            .put("id", id)
            .put("name", name)
            .put("background", background)
            .put("key", key)
            .put("specialKey", specialKey)
            .put("numberKey", numberKey)
            .put("letter", letter)
            .put("numberText", numberText)
            .put("specialText", specialText)
            .put("extra", extra)
            .put("at", at)
            .put("dash", dash)
            .put("question", question)
            .put("bang", bang)
            .put("pound", pound)
            .put("chip", chip)
            .put("chipText", chipText)
            .put("firstChip", firstChip)
            .put("firstChipText", firstChipText)
            .put("mic", mic)
            .put("micInk", micInk)
            .put("accent", accent)
            .put("savedGold", savedGold)
            .put("spaceClip", spaceClip)
            .put("clipBackground", clipBackground)
            .put("clipText", clipText)
            .put("clipTitle", clipTitle)
            .put("clipAccent", clipAccent)
            .put("emphasis", emphasisJson)
    }

    companion object {
        /** The corner symbols that may be given a colour of their own in [emphasis]. */
        val cornerSymbols: List<String> = listOf(
            "@", "#", "$", "%", "&", "-", "+",
            "(", ")", "=", "*", "\"", "'", ":", ";",
            "!", "^", "/", "\\", "_", "~", "`",
            "|", "[", "]", "?", "£",
        )

        /** The editable slots, each with its label for humans. */
        val fields: List<Pair<String, String>> = listOf(
            "background" to "Background",
            "key" to "Letter keys",
            "letter" to "Letters",
            "numberKey" to "Number keys",
            "numberText" to "Numbers",
            "specialKey" to "Special keys",
            "specialText" to "Special key text",
            "extra" to "Extra symbols",
            "spaceClip" to "Space clipboard",
            "clipBackground" to "Clipboard background",
            "clipText" to "Clipboard text",
            "clipTitle" to "Clipboard title",
            "clipAccent" to "Clipboard accent",
            "chip" to "Suggestion",
            "chipText" to "Suggestion text",
            "firstChip" to "Highlight",
            "firstChipText" to "Highlight text",
            "mic" to "Microphone",
            "micInk" to "Microphone icon",
        )

        /** What each slot colours. */
        val hints: Map<String, String> = mapOf(
            "background" to "The area behind the keys",
            "key" to "Fill of Q, comma, period, space, and the gear",
            "letter" to "Q, comma, period, and the gear",
            "numberKey" to "Fill of 1 through 0",
            "numberText" to "The digits",
            "specialKey" to "Fill of Shift, Backspace, 123, and Enter",
            "specialText" to "Shift, Backspace, 123, and Enter",
            "extra" to "The marks centered above the letters",
            "spaceClip" to "The clipboard mark on the space bar",
            "clipBackground" to "Behind the clipboard list",
            "clipText" to "Copied items, the empty message, and the delete cross",
            "clipTitle" to "The Clipboard heading",
            "clipAccent" to "The Clear all link",
            "at" to "The @ above Q. A different color draws it larger",
            "dash" to "The bar above Y, and the minus key",
            "question" to "The ? above M. A different color draws it larger",
            "bang" to "The ! above H. A different color draws it larger",
            "pound" to "The £ on the symbols page",
            "chip" to "A suggestion chip",
            "chipText" to "The words on a suggestion chip",
            "firstChip" to "The typed-word chip",
            "firstChipText" to "The text on the typed-word chip",
            "mic" to "The microphone button",
            "micInk" to "The microphone glyph",
        )

        /** The twenty-six preset colours offered beside the free entry. */
        val swatches: List<String> = listOf(
            "#0B0E14", "#161B26", "#243044", "#3A2E1A", "#FFFFFF", "#F4F1EA", "#121212",
            "#3DFFE8", "#FFB020", "#123DFF", "#FF4DDE", "#E2186A", "#FFC247",
            "#D6FF4A", "#FFE56A", "#FF8A1E", "#5CE1FF", "#FF7A3D", "#7DFFB2",
            "#6A4DFF", "#0B2EAD", "#E85D04", "#0B7A3B", "#1B7F3A", "#C62828", "#06221E",
        )

        /** Reads the emphasis map, skipping entries that are not hex. A draft without one gets
         * the @, -, ?, ! and £ colours that differ from [extra]. */
        private fun readEmphasis(
            obj: JSONObject,
            extra: String,
            at: String,
            dash: String,
            question: String,
            bang: String,
            pound: String,
        ): Map<String, String> {
            // Any stored emphasis object, even an empty one, replaces the derived defaults below,
            // so an empty map stays empty.
            val stored = obj.optJSONObject("emphasis")
            if (stored != null) {
                val map = HashMap<String, String>()
                for (symbol in stored.keys()) {
                    // Entries whose value is not six-digit hex are skipped and do not make the
                    // whole record fail.
                    val colour = hex(stored.optString(symbol).trim()) ?: continue
                    // An empty symbol key is dropped even when its colour is valid.
                    if (symbol.isNotEmpty()) map[symbol] = colour
                }
                return map
            }
            return buildMap {
                // The values being compared are already upper-case hex, so case cannot make them
                // differ. For example, with extra "#FFFFFF", at "#FFB020" and the rest equal to
                // extra, the map is just "@" to "#FFB020".
                if (at != extra) put("@", at)
                if (dash != extra) put("-", dash)
                if (question != extra) put("?", question)
                if (bang != extra) put("!", bang)
                if (pound != extra) put("£", pound)
            }
        }

        /** An absent slot reads as [fallback]; a present one must be hex, or this is null. */
        fun optionalColor(obj: JSONObject, key: String, fallback: String): String? {
            val raw = obj.optString(key).trim()
            // A missing key and a whitespace-only value both count as absent. An empty fallback
            // comes back as an empty string, not null, so callers must still check for emptiness.
            return if (raw.isEmpty()) fallback else hex(raw)
        }

        /** Normalise to upper-case `#RRGGBB`, or null for anything that is not strict hex. */
        fun hex(raw: String): String? {
            val trimmed = raw.trim().removePrefix("#")
            // One leading '#' is optional and short forms are refused. " #3dffe8 " becomes
            // "#3DFFE8"; "#abc" and "##123456" give null.
            if (trimmed.length != 6 || !trimmed.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
            // Locale.ROOT keeps the case change the same in every device locale.
            return "#${trimmed.uppercase(Locale.ROOT)}"
        }

        /**
         * Returns null when id or name is missing or too long, or when a present slot is corrupt,
         * rather than giving a partial draft.
         */
        fun fromJson(obj: JSONObject): ThemeDraft? {
            val id = obj.optString("id").trim()
            val name = obj.optString("name").trim()
            // Both limits are checked after trimming and count UTF-16 chars, so 40 spaces around a
            // short name still pass.
            if (id.isEmpty() || name.isEmpty() || id.length > 40 || name.length > 40) return null
            // A slot that is missing or not hex reads as empty and is refused below.
            fun take(slot: String): String = hex(obj.optString(slot)) ?: ""
            val background = take("background")
            val key = take("key")
            val specialKey = take("specialKey")
            // A saved theme without `numberKey` inherits `specialKey`.
            val rawNumberKey = obj.optString("numberKey").trim()
            // If specialKey was missing, it reads as empty here and numberKey inherits that empty
            // value, which the final check then refuses.
            val numberKey = if (rawNumberKey.isEmpty()) specialKey else hex(rawNumberKey) ?: return null
            val letter = take("letter")
            // Absent text slots inherit the letters'; a present but corrupt value fails closed.
            val numberText = optionalColor(obj, "numberText", letter) ?: return null
            val specialText = optionalColor(obj, "specialText", letter) ?: return null
            val extra = take("extra")
            // Absent corner symbols inherit `extra`; a present but corrupt value fails closed.
            val at = optionalColor(obj, "at", extra) ?: return null
            val dash = optionalColor(obj, "dash", extra) ?: return null
            val question = optionalColor(obj, "question", extra) ?: return null
            val bang = optionalColor(obj, "bang", extra) ?: return null
            val pound = optionalColor(obj, "pound", extra) ?: return null
            val chip = take("chip")
            val chipText = take("chipText")
            val firstChip = take("firstChip")
            val firstChipText = take("firstChipText")
            val mic = take("mic")
            val micInk = take("micInk")
            val accent = take("accent")
            val savedGold = take("savedGold")
            // The clipboard slots may be absent and then inherit a related colour, but a
            // present-and-corrupt value still fails closed.
            val spaceClip = optionalColor(obj, "spaceClip", extra) ?: return null
            val clipBackground = optionalColor(obj, "clipBackground", background) ?: return null
            val clipText = optionalColor(obj, "clipText", chipText) ?: return null
            val clipTitle = optionalColor(obj, "clipTitle", firstChipText) ?: return null
            // Each clipboard fallback is a slot that the final check requires, so a returned draft
            // never has an empty clipboard slot.
            val clipAccent = optionalColor(obj, "clipAccent", accent) ?: return null
            // A record missing any required slot fails closed rather than rendering half-default.
            if (listOf(
                    background, key, specialKey, numberKey, letter,
                    numberText, specialText, extra, at, dash,
                    question, bang, pound, chip, chipText,
                    firstChip, firstChipText, mic, micInk, accent,
                    savedGold,
                ).any { it.isEmpty() }) return null
            // At this point every colour slot is upper-case #RRGGBB.
            return ThemeDraft(
                id = id,
                name = name,
                background = background,
                key = key,
                specialKey = specialKey,
                numberKey = numberKey,
                letter = letter,
                numberText = numberText,
                specialText = specialText,
                extra = extra,
                at = at,
                dash = dash,
                question = question,
                bang = bang,
                pound = pound,
                chip = chip,
                chipText = chipText,
                firstChip = firstChip,
                firstChipText = firstChipText,
                mic = mic,
                micInk = micInk,
                accent = accent,
                savedGold = savedGold,
                spaceClip = spaceClip,
                clipBackground = clipBackground,
                clipText = clipText,
                clipTitle = clipTitle,
                clipAccent = clipAccent,
                emphasis = readEmphasis(obj, extra, at, dash, question, bang, pound),
            )
        }

        /**
         * Parse a saved-theme list, keeping only drafts that are well-formed and not built-in.
         * A malformed record is skipped rather than rendered.
         */
        fun parseList(raw: String?): List<ThemeDraft> {
            // A null, empty or blank string yields an empty list.
            if (raw.isNullOrBlank()) return emptyList()
            // Text that is not a JSON array gives an empty list, not an error.
            val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
            val out = ArrayList<ThemeDraft>()
            for (index in 0 until array.length()) {
                // Array entries that are not objects, and records that fromJson refuses, are both
                // skipped.
                val draft = fromJson(array.optJSONObject(index) ?: continue) ?: continue
                // A saved theme with a built-in id is dropped, and only the first of each id is kept.
                if (draft.isBuiltIn) continue
                // The first draft with a given id wins and later ones are dropped, so their order
                // decides which one is kept. This scan over the kept drafts is quadratic in the
                // list size.
                if (out.any { it.id == draft.id }) continue
                out.add(draft)
            }
            return out
        }

        fun encode(list: List<ThemeDraft>): String {
            val array = JSONArray()
            // Built-in ids are filtered out here as well as in parseList. Duplicate ids are
            // written as given and only collapsed when the list is read back.
            list.filter { !it.isBuiltIn }.forEach { array.put(it.toJson()) }
            return array.toString()
        }
    }
}

// Returns the mark colour, or null when it is the same as the corner colour.
fun standoutColor(mark: Int, corner: Int): Int? =
    if (mark == corner) null else mark

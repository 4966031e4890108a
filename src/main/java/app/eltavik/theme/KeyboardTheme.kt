/*
 * Holds one keyboard theme as Int colour values, one per drawn slot, plus a map of colours for
 * individual symbols keyed by the symbol string.
 */
package app.eltavik.theme

/**
 * Equality covers every property, including emphasis, which defaults to an empty map when not
 * given.
 */
data class KeyboardTheme(
    val id: String,
    val name: String,
    val background: Int,
    val key: Int,
    val specialKey: Int,
    val numberKey: Int,
    val letter: Int,
    val numberText: Int,
    val specialText: Int,
    val spaceClip: Int,
    val clipBackground: Int,
    val clipText: Int,
    val clipTitle: Int,
    val clipAccent: Int,
    val corner: Int,
    val at: Int,
    val dash: Int,
    val question: Int,
    val bang: Int,
    val pound: Int,
    val accent: Int,
    val chip: Int,
    val chipText: Int,
    val firstChip: Int,
    val firstChipText: Int,
    val mic: Int,
    val micInk: Int,
    val savedGold: Int,
    val emphasis: Map<String, Int> = emptyMap(),
)

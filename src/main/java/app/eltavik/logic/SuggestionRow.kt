package app.eltavik.logic

/**
 * One row of suggestion chips. Chips are looked up by ID through [find].
 *
 * Chips are derived from the slots exactly once, at construction, and everything downstream reads
 * that list instead of rebuilding it.
 */
class SuggestionRow(
    val version: Int = 0,
    /** Hash of the request inputs this row answers. */
    val inputHash: Int = 0,
    val left: Chip? = null,
    val middle: Chip? = null,
    val right: Chip? = null,
    /** Chips shown after [right]. */
    val extras: List<Chip> = emptyList(),
    val prefix: String = "",
    val special: Boolean = false,
    /** The clipboard chip, placed after all other chips. */
    val clip: Chip? = null,
) {
    /** Built once, read everywhere. */
    val chips: List<Chip> = buildList {
        // Slots keep fixed indices, so a missing left still leaves middle at 1. Extras always
        // start at 3: with two extras they take 3 and 4, and clip takes 5.
        left?.let { add(it.copy(slot = 0)) }
        middle?.let { add(it.copy(slot = 1)) }
        right?.let { add(it.copy(slot = 2)) }
        // Extras follow the three fixed slots.
        extras.forEachIndexed { i, c -> add(c.copy(slot = i + 3)) }
        // The clip chip takes the slot after the extras.
        clip?.let { add(it.copy(slot = extras.size + 3)) }
    }

    /**
     * True only when every slot, extra and clip is absent.
     */
    val isEmpty: Boolean get() = chips.isEmpty()

    /** The chip with the given ID, or null. */
    fun find(id: Int): Chip? = chips.firstOrNull { it.id == id }
}

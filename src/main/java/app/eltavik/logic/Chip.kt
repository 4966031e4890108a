package app.eltavik.logic

/**
 * One cell of the prediction strip.
 *
 * @param text what a tap inserts / replaces.
 * @param saved whether the entry is saved.
 * @param kind where the chip came from.
 * @param replaceCount leading chars to erase before the insert.
 * @param label glyphs drawn for this cell; defaults to [text].
 * @param slot slot id of the cell; -1 when unassigned.
 * @param id the cell's identity, 0 when it has none.
 * @param inputHash the input version the chip's id was issued against.
 */
data class Chip(
  val text: String,
  val saved: Boolean,
  val kind: ChipKind = ChipKind.SUGGESTION,
  val replaceCount: Int = 0,
  val label: String = text,
  val slot: Int = -1,
  val id: Int = 0,
  val inputHash: Int = 0,
)

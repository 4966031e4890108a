package app.eltavik.keyboard

/**
 * One key on the layout. `text` is the primary label; `corner` is the small secondary
 * label printed on the key; `weight` is its relative width in the row.
 */
data class KeySpec(val kind: KeyKind, val text: String = "", val corner: String = "", val weight: Float = 1f)

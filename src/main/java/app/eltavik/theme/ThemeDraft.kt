package app.eltavik.theme

// Returns the mark colour, or null when it is the same as the corner colour.
fun standoutColor(mark: Int, corner: Int): Int? =
    if (mark == corner) null else mark

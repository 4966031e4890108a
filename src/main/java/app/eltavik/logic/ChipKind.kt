package app.eltavik.logic

/** Where a strip chip came from. */
enum class ChipKind { SUGGESTION, TYPED, LINE, CLIPBOARD, SWIPE }

package app.eltavik.logic

/**
 * A text-expansion shortcut: [trigger] is replaced by [insert].
 */
data class Shortcut(val trigger: String, val insert: String)

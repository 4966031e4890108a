package app.eltavik.logic

/**
 * What the '⏎' key shows and does, resolved from the focused field's EditorInfo so the label
 * matches the field's action ("search", "send", "next", ..., else '⏎' newline).
 */
object EditorActions {
  // Values mirror android.view.inputmethod.EditorInfo.IME_*. Importing android in this pure
  // object would break jvm tests.
  const val ACTION_UNSPECIFIED = 0  // no declared action: '⏎' (newline)
  const val ACTION_NONE = 1         // explicit newline ('⏎')
  const val ACTION_GO = 2
  const val ACTION_SEARCH = 3
  const val ACTION_SEND = 4
  const val ACTION_NEXT = 5
  const val ACTION_DONE = 6
  const val ACTION_PREVIOUS = 7

  /** Never show [ACTION_NONE] or [FLAG_NO_ENTER_ACTION] as a word: both are '⏎'. */
  fun resolve(imeOptions: Int, actionId: Int, actionLabel: CharSequence?): EnterKey {
    // Checked before the action bits, so this flag wins even when GO or SEND is also set.
    if (imeOptions and FLAG_NO_ENTER_ACTION != 0) return EnterKey(ACTION_NONE, "⏎", false)
    // Only the low byte holds the action; flag bits above it are dropped here.
    val action = imeOptions and MASK_ACTION
    // A custom action label wins over the enum label, capped at 12 chars.
    val label = actionLabel?.toString()?.trim().orEmpty()
    if (label.isNotEmpty()) {
      // An actionId of 0 falls back to the masked action, so imeOptions 4 with label "Post" gives
      // id 4, which performs.
      val id = if (actionId != 0) actionId else action
      return EnterKey(id, label.take(12), performs(id))
    }
    return EnterKey(action, labelFor(action), performs(action))
  }

  private fun labelFor(action: Int): String = when (action) {
    ACTION_GO -> "go"
    ACTION_SEARCH -> "search"
    ACTION_SEND -> "send"
    ACTION_NEXT -> "next"
    ACTION_DONE -> "done"
    ACTION_PREVIOUS -> "prev"
    ACTION_NONE, ACTION_UNSPECIFIED -> "⏎"
    else -> "⏎"
  }

  /** A performable editor action, not a plain newline or "take the app default". */
  fun performs(action: Int): Boolean = action != ACTION_NONE && action != ACTION_UNSPECIFIED

  const val FLAG_NO_ENTER_ACTION = 0x40000000
  const val MASK_ACTION = 0x000000FF
}

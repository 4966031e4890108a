package app.eltavik.logic

/**
 * An Enter key's editor action id, its label, and whether pressing it performs
 * that action.
 */
data class EnterKey(val actionId: Int, val label: String, val performs: Boolean)

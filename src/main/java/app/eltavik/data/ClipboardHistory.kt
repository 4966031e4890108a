package app.eltavik.data

import android.content.Context
import org.json.JSONArray

/** Copied texts, newest first, kept in the app's preferences so they survive a restart. */
object ClipboardHistory {
    private const val NAME = "eltavik_clipboard"
    private const val ITEMS = "items"

    fun list(context: Context): List<String> {
        val raw = prefs(context).getString(ITEMS, null) ?: return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).map { array.optString(it) }
    }

    /** A body already held moves to the top instead of appearing twice. */
    fun add(context: Context, body: String) = write(context, listOf(body) + list(context).filter { it != body })

    fun remove(context: Context, index: Int) {
        val items = list(context)
        if (index in items.indices) write(context, items.filterIndexed { i, _ -> i != index })
    }

    fun clear(context: Context) = write(context, emptyList())

    private fun write(context: Context, items: List<String>) {
        prefs(context).edit().putString(ITEMS, JSONArray(items).toString()).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
}

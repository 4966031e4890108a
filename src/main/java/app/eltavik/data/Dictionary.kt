package app.eltavik.data

import android.content.Context

/** The general word list from assets/words.txt, most common word first. */
object Dictionary {
    private const val ASSET = "words.txt"

    /** Empty until [load] has read the asset, and after a failed read. */
    @Volatile
    var words: List<String> = emptyList()
        private set

    /** Reads the asset once; later calls keep the list already read. */
    fun load(context: Context) {
        if (words.isNotEmpty()) return
        words = runCatching {
            context.assets.open(ASSET).bufferedReader().useLines { lines ->
                lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.toList()
            }
        }.getOrDefault(emptyList())
    }
}

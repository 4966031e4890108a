package app.eltavik.logic

/**
 * A bounded ring of suggestion stages; once [MAX] entries are held, the oldest one is dropped.
 */
object SuggestionTrace {
    private const val MAX = 300
    private val ring = ArrayDeque<String>(MAX)

    /**
     * Shares one lock with dump and clear.
     */
    @Synchronized
    fun record(stage: String, detail: String) {
        // Dropping before adding keeps the ring at 300 entries or fewer.
        if (ring.size >= MAX) ring.removeFirst()
        ring.addLast("$stage $detail")
    }

    @Synchronized
    fun dump(): List<String> = ring.toList()

    @Synchronized
    fun clear() = ring.clear()
}

package app.eltavik.voice

/**
 * In-memory (resets on app restart) skip flags for the two Groq key slots.
 */
object CreditSkip {
    @Volatile var groq: Boolean = false
    @Volatile var groq2: Boolean = false
    /**
     * Clears both slots together; volatile writes are seen by other threads.
     */
    fun clear() { groq = false; groq2 = false }
}

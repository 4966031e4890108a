package app.eltavik.keys

/** Result of applying apikeys.json. */
sealed interface KeySyncResult {
    /**
     * Ok lists provider names only, never key values.
     */
    data object NotLinked : KeySyncResult
    data object FileMissing : KeySyncResult
    data object ParseError : KeySyncResult

    /** [applied] lists the short provider names imported, e.g. ["groq", "assemblyai"]. May be empty. */
    data class Ok(val applied: List<String>) : KeySyncResult
}

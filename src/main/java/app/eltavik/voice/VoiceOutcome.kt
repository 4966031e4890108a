package app.eltavik.voice

import app.eltavik.logic.Engine

/** What a transcription attempt yields, plus the skip flags. */
sealed class VoiceOutcome {
    /**
     * Every outcome carries both skip flags, so callers read them without checking Ok or Fail.
     */
    abstract val skipGroq: Boolean
    abstract val skipGroq2: Boolean

    /**
     * Skip flags default to false.
     */
    data class Ok(
        val text: String,
        val engine: Engine,
        override val skipGroq: Boolean = false,
        override val skipGroq2: Boolean = false,
    ) : VoiceOutcome()

    /** A failed transcription attempt. */
    data class Fail(
        val message: String,
        override val skipGroq: Boolean = false,
        override val skipGroq2: Boolean = false,
    ) : VoiceOutcome()
}

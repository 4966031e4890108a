package app.eltavik.voice

import app.eltavik.logic.Engine

/**
 * Snapshot of the engine-relevant settings.
 */
data class VoiceConfig(
    val groqKey: String,
    val groq2Key: String,
    val groqModel: String,
    val cfAccount: String,
    val cfToken: String,
    val assemblyKey: String,
    val language: String,
    val backups: Boolean,
    val order: List<Engine>,
    val timeouts: Map<Engine, Int>,
    val skipGroq: Boolean,
    val skipGroq2: Boolean,
    val offline: Boolean,
)

package app.eltavik.voice

/** An on-device speech-to-text model. */
data class LocalModel(
    val id: String,
    val label: String,
    val detail: String,
    val url: String,
    val files: List<String>,
)

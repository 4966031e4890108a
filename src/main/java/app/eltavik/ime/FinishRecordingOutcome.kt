package app.eltavik.ime

import app.eltavik.data.Prefs
import app.eltavik.voice.ModelStore
import app.eltavik.voice.VoiceConfig
import app.eltavik.voice.VoiceOutcome

/**
 * Transcribes the recording; the lambda handed to the transcriber runs the
 * local model selected in [Prefs].
 */
suspend fun WhisperInputMethodService.finishRecordingOutcome(
    wav: ByteArray,
    cfg: VoiceConfig,
): VoiceOutcome = transcriber.transcribe(wav, cfg) { wav ->
    localAsr.transcribe(wav, ModelStore.byId(Prefs.localModel(this@finishRecordingOutcome)))
}

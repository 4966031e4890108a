package app.eltavik.ime

import app.eltavik.voice.CreditSkip
import app.eltavik.voice.Transcriber
import app.eltavik.voice.VoiceConfig
import app.eltavik.voice.VoiceOutcome

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// Gen checks: every resumption point that touches UI state re-confirms `gen ==
// voiceGen` so a cancelled or already-overwritten recording can't clobber the
// current status. CancellationException is rethrown so a prior-gen coroutine
// actually exits.
internal suspend fun WhisperInputMethodService.finishRecording(
    scope: CoroutineScope,
    gen: Int,
    cfg: VoiceConfig,
) {
    // Cancellation is rethrown; any other exception becomes a status message.
    try {
        val wav = withContext(Dispatchers.IO) { finishRecordingWav() }
        // A newer recording or a cancelled scope discards this audio before any transcription work
        // starts.
        if (gen != voiceGen || !scope.isActive) return
        val outcome = withContext(Dispatchers.IO) { finishRecordingOutcome(wav, cfg) }
        // The outcome is dropped if another recording began while this one was transcribing.
        if (gen != voiceGen) return
        // Store the skip flags reported with this outcome.
        CreditSkip.groq = outcome.skipGroq
        CreditSkip.groq2 = outcome.skipGroq2
        when (outcome) {
            is VoiceOutcome.Ok -> {
                val ok = insertTranscript(outcome.text)
                if (ok) setStatus(Transcriber.viaLabel(outcome.engine))
                else setStatus("Could not insert text")
                panel?.refreshSuggestions()
                // The 1.6 s clear only fires if the status is still this one and no newer
                // recording has started, so a later message is never erased.
                val shown = status
                if (shown != null) {
                    panel?.postDelayed({
                        if (status == shown && gen == voiceGen) {
                            setStatus(null)
                            panel?.refreshSuggestions()
                        }
                    }, 1600)
                }
            }
            is VoiceOutcome.Fail -> {
                setStatus(outcome.message)
                panel?.refreshSuggestions()
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (gen == voiceGen) {
            setStatus(e.message ?: "Could not transcribe")
            panel?.refreshSuggestions()
        }
    } finally {
        // Only the current generation owns the transcribing flag and the pending voiceWatch
        // callback; an older one must not reset a newer recording's state.
        if (gen == voiceGen) {
            transcribing = false
            mainHandler.removeCallbacks(voiceWatch)
        }
    }
}

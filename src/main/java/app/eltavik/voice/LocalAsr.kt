/*
 * Turns a WAV byte buffer into text with an on-device sherpa-onnx offline recognizer. transcribe
 * pulls out the PCM16 data chunk, converts it to floats, reuses or builds the recognizer for the
 * requested model, and decodes one stream. One lock guards the cached recognizer and its model id,
 * so transcribing, switching models and release never overlap. Asking for a different model
 * releases the old recognizer before the new one loads. The Whisper model id selects the tiny.en
 * Whisper files, and any other id is loaded as a Moonshine model.
 */
package app.eltavik.voice

import android.content.Context

import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineMoonshineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig

import java.io.IOException

class LocalAsr(private val context: Context) {

    /**
     * Lock shared by transcribe and release; recognizer() is only reached while it is held.
     */
    private val gate = Any()
    private var recognizer: OfflineRecognizer? = null
    private var loadedId: String? = null

    /** Transcribes a full WAV buffer. Blocking — call off the main thread. */
    fun transcribe(wav: ByteArray, model: LocalModel): String = synchronized(gate) {
        val samples = pcm16ToFloats(wav)
        // Empty when the buffer is under 44 bytes or no data chunk is found.
        if (samples.isEmpty()) throw IOException("Nothing heard")
        val rec = recognizer(model)
        val stream = rec.createStream()
        try {
            stream.acceptWaveform(samples, 16000)
            rec.decode(stream)
            rec.getResult(stream).text.trim()
        } finally {
            // Frees the native stream even when decoding throws.
            stream.release()
        }
    }

    fun release() = synchronized(gate) {
        recognizer?.release()
        recognizer = null
        loadedId = null
    }

    private fun recognizer(model: LocalModel): OfflineRecognizer {
        recognizer?.let { if (loadedId == model.id) return it }
        // Re-enters the same lock on this thread and frees the previous model before the new one
        // is built.
        release()
        val dir = ModelStore.dir(context, model)
        val config = if (model.id == ModelStore.whisper.id) {
            OfflineModelConfig(
                whisper = OfflineWhisperModelConfig(
                    encoder = dir.resolve("tiny.en-encoder.int8.onnx").path,
                    decoder = dir.resolve("tiny.en-decoder.int8.onnx").path,
                    language = "en",
                    task = "transcribe",
                ),
                tokens = dir.resolve("tiny.en-tokens.txt").path,
                numThreads = 2,
                modelType = "whisper",
            )
        } else {
            OfflineModelConfig(
                moonshine = OfflineMoonshineModelConfig(
                    encoder = dir.resolve("encoder_model.ort").path,
                    mergedDecoder = dir.resolve("decoder_model_merged.ort").path,
                ),
                tokens = dir.resolve("tokens.txt").path,
                numThreads = 2,
            )
        }
        val rec = OfflineRecognizer(config = OfflineRecognizerConfig(modelConfig = config))
        recognizer = rec
        loadedId = model.id
        return rec
    }

    companion object {
        /** Converts the PCM16 data chunk of a WAV to float samples in [-1, 1). */
        fun pcm16ToFloats(wav: ByteArray): FloatArray {
            val data = dataChunk(wav) ?: return FloatArray(0)
            // A trailing odd byte is dropped: 3201 data bytes give 1600 samples.
            val floats = FloatArray(data.size / 2)
            val bb = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            for (i in floats.indices) {
                // Example: -32768 maps to -1.0 and 32767 to about 0.99997.
                floats[i] = bb.short / 32768f
            }
            return floats
        }

        /** Walks sub-chunks for "data" so junk/LIST chunks before the PCM body don't corrupt decode. */
        private fun dataChunk(wav: ByteArray): ByteArray? {
            if (wav.size < 44) return null
            // Without a RIFF tag, the first 44 bytes are treated as a header and the rest as PCM.
            if (wav.decodeToString(0, 4) != "RIFF") return wav.copyOfRange(44, wav.size)
            var pos = 12
            while (pos + 8 <= wav.size) {
                val id = wav.decodeToString(pos, pos + 4)
                val len = java.nio.ByteBuffer.wrap(wav, pos + 4, 4)
                    .order(java.nio.ByteOrder.LITTLE_ENDIAN).int
                if (len < 0 || pos + 8 > wav.size) return null
                // Clamped so a truncated file still yields whatever PCM it holds.
                val end = (pos + 8 + len).coerceAtMost(wav.size)
                if (id == "data") return wav.copyOfRange(pos + 8, end)
                // Chunks are padded to even length, so a 5-byte chunk moves pos on by 14.
                pos = pos + 8 + len + (len and 1)
            }
            return null
        }
    }
}

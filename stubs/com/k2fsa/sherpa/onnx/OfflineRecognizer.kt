/*
 * Stand-in for the on-device recognizer (com.k2fsa.sherpa.onnx), which no registry here serves.
 * It has only the members LocalAsr calls. Like a real load it refuses a config whose model files
 * are missing; it does not run a neural model: each voiced stretch of the samples it is fed
 * becomes one entry of the model's tokens file, picked by that stretch's pitch, and silence
 * gives empty text.
 */
package com.k2fsa.sherpa.onnx

import java.io.File
import java.io.FileNotFoundException

data class OfflineWhisperModelConfig(
    val encoder: String = "",
    val decoder: String = "",
    val language: String = "",
    val task: String = "transcribe",
)

data class OfflineMoonshineModelConfig(
    val encoder: String = "",
    val mergedDecoder: String = "",
)

data class OfflineModelConfig(
    val whisper: OfflineWhisperModelConfig? = null,
    val moonshine: OfflineMoonshineModelConfig? = null,
    val tokens: String = "",
    val numThreads: Int = 1,
    val modelType: String = "",
)

data class OfflineRecognizerConfig(val modelConfig: OfflineModelConfig)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples = this.samples + samples
        this.sampleRate = sampleRate
    }

    fun release() {
        samples = FloatArray(0)
    }
}

class OfflineRecognizer(config: OfflineRecognizerConfig) {
    private val tokens: List<String>
    private val results = HashMap<OfflineStream, String>()

    init {
        val model = config.modelConfig
        val files = listOfNotNull(
            model.tokens,
            model.whisper?.encoder, model.whisper?.decoder,
            model.moonshine?.encoder, model.moonshine?.mergedDecoder,
        )
        for (path in files) {
            val file = File(path)
            if (!file.isFile || file.length() == 0L) throw FileNotFoundException("Model file missing: $path")
        }
        tokens = File(model.tokens).readLines().mapNotNull { it.trim().split(' ').firstOrNull()?.takeIf(String::isNotEmpty) }
    }

    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) {
        val words = voicedStretches(stream.samples, stream.sampleRate).map { (from, to) ->
            val crossings = (from + 1 until to).count { (stream.samples[it - 1] < 0f) != (stream.samples[it] < 0f) }
            val hertz = crossings * stream.sampleRate / (2 * (to - from))
            tokens[(hertz / 50) % tokens.size]
        }
        results[stream] = if (tokens.isEmpty()) "" else words.joinToString(" ")
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(results[stream].orEmpty())

    fun release() = results.clear()

    /** Runs of 20 ms frames whose RMS is above the noise floor, as sample ranges. */
    private fun voicedStretches(samples: FloatArray, rate: Int): List<Pair<Int, Int>> {
        if (tokens.isEmpty()) return emptyList()
        val frame = (rate / 50).coerceAtLeast(1)
        val out = ArrayList<Pair<Int, Int>>()
        var start = -1
        var at = 0
        while (at < samples.size) {
            val end = minOf(at + frame, samples.size)
            var sum = 0.0
            for (i in at until end) sum += samples[i] * samples[i]
            val voiced = Math.sqrt(sum / (end - at)) > 0.02
            if (voiced && start < 0) start = at
            if (!voiced && start >= 0) { out.add(start to at); start = -1 }
            at = end
        }
        if (start >= 0) out.add(start to samples.size)
        return out
    }
}

package app.eltavik.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock

import app.eltavik.logic.pcm16ToWav

/**
 * Records one take at a time into a reused PCM buffer that stopWav() wraps as a WAV.
 */
class MicRecorder(private val context: Context) {

    private companion object {
        // Capture is 16 kHz mono.
        const val SAMPLE_RATE = 16000
        // Auto-stop: a peak amplitude (0..32767) below this counts as silence…
        private const val SILENCE_PEAK = 500
        private const val SPEECH_PEAK = 1800   // …once real speech was heard…
        private const val SILENCE_MS = 1_200L // …and this much quiet after it stops the take.
        private const val MAX_SAMPLES = SAMPLE_RATE * 30 // hard cap: 30 s of audio.
    }

    // Capture buffer of little-endian PCM16 bytes; grows as needed and is reused across takes.
    private var pcm = ByteArray(SAMPLE_RATE * 2)
    private var pcmLen = 0
    @Volatile
    private var stopRequested = false
    private var thread: Thread? = null

    fun hasPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    fun isRunning(): Boolean = thread?.isAlive == true

    /**
     * Starts capturing on a background thread. [onAutoStop] runs (off-main) when the take
     * ends itself — trailing silence after speech or the 30 s cap. Returns false (no crash)
     * if recording can't be started.
     */
    fun start(onAutoStop: () -> Unit): Boolean {
        // A second start is refused while a capture thread is alive.
        if (!hasPermission() || isRunning()) return false
        val bufSize = try {
            val min = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            // Zero or negative results are errors, not sizes.
            if (min <= 0) return false
            min
        } catch (e: Exception) {
            return false
        }
        val record = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize * 2
            )
        } catch (e: Exception) {
            return false
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { record.release() }
            return false
        }
        // Reset before the thread starts, so a stop left over from the previous take cannot end
        // this one at once.
        stopRequested = false
        pcmLen = 0
        val t = Thread({
            var started = false
            var sawSpeech = false
            var silentSinceMs = 0L
            var totalSamples = 0
            try {
                record.startRecording()
                started = true
                // bufSize shorts equals bufSize * 2 bytes, the same size as the record buffer.
                val buf = ShortArray(bufSize)
                while (!stopRequested) {
                    val n = try {
                        record.read(buf, 0, buf.size)
                    } catch (e: Exception) {
                        break // read failed — keep what we have
                    }
                    // Empty or error reads are skipped; only a stop request, a thrown read,
                    // silence or the cap end the loop.
                    if (n <= 0) continue
                    totalSamples += n
                    val len = pcmLen + n * 2
                    // Capacity at least doubles, e.g. 32000 bytes grow to 64000, so growth stays
                    // amortized.
                    if (len > pcm.size) pcm = pcm.copyOf(maxOf(len, pcm.size * 2))
                    var peak = 0
                    for (j in 0 until n) {
                        val s = buf[j].toInt()
                        val a = if (s < 0) -s else s
                        if (a > peak) peak = a
                        val k = pcmLen + j * 2 // little-endian PCM16
                        pcm[k] = s.toByte()
                        pcm[k + 1] = (s ushr 8).toByte()
                    }
                    pcmLen = len

                    // Auto-stop: trailing silence after heard speech, or the hard cap.
                    if (peak > SPEECH_PEAK) {
                        sawSpeech = true
                        silentSinceMs = 0L
                    } else if (sawSpeech && peak < SILENCE_PEAK) {
                        val now = SystemClock.elapsedRealtime()
                        if (silentSinceMs == 0L) silentSinceMs = now
                        else if (now - silentSinceMs >= SILENCE_MS) break
                    }
                    // The cap is 480000 samples; it is checked after appending, so a take can
                    // overshoot by up to one buffer.
                    if (totalSamples >= MAX_SAMPLES) break
                }
            } catch (_: Exception) {
                // keep whatever was captured
            } finally {
                runCatching { if (started) record.stop() }
                runCatching { record.release() }
                // onAutoStop runs only if the device started and the take ended on its own
                // (silence, cap or a failed read), never after a manual stop.
                val finished = stopRequested
                stopRequested = true // marks the take as ended
                if (started && !finished) runCatching { onAutoStop() }
            }
        }, "eltavik-mic")
        thread = t
        return try {
            t.start()
            true
        } catch (e: Exception) {
            // Drop the thread so isRunning() stays false.
            thread = null
            // The thread never ran, so its finally block will not release the recorder.
            runCatching { record.release() }
            false
        }
    }

    /** Signals a manual stop; harmless no-op if not running. Stop-path pairs with
     *  stopWav(), which joins the capture thread before reading the buffer. */
    fun requestStop() {
        stopRequested = true
    }

    /** Stops capture, waits for the thread to release the device, and returns a WAV. */
    fun stopWav(): ByteArray {
        stopRequested = true
        val t = thread
        if (t != null) {
            try {
                // Waits up to 1.5 s; the buffer is read even if the thread is still alive.
                t.join(1500)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        thread = null
        // Copies only the filled bytes, so the WAV does not share the reusable buffer.
        val pcmBytes = pcm.copyOf(pcmLen.coerceAtMost(pcm.size))
        return pcm16ToWav(pcmBytes)
    }
}

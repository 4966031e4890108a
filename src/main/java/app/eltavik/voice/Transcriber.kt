/*
 * Turns a WAV recording into text, either through a caller-supplied local function when the config
 * is offline or by trying an ordered list of cloud engines until one answers. transcribe gets that
 * order from engineOrder, sends each engine to its own request builder, and every network request
 * goes through execute. execute records the live Call under callLock so that cancel() from another
 * thread can abort it. The cancels counter lets the engine loop notice a cancel() and stop. After
 * the order check, flags marking either Groq key as out of credit come back in every outcome.
 */
package app.eltavik.voice

import android.util.Base64
import app.eltavik.logic.Engine
import app.eltavik.logic.assemblyLanguage
import app.eltavik.logic.engineLabel
import app.eltavik.logic.engineOrder
import app.eltavik.logic.hopSeconds
import app.eltavik.logic.isCreditExhausted
import app.eltavik.logic.shouldFallback
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Transcribes speech with a local model when offline, otherwise through the configured cloud engines in order. */
class Transcriber(
    private val http: OkHttpClient = defaultClient(),
) {
    /**
     * The in-flight request, written only under callLock, so cancel() aborts whichever request is
     * live at that moment.
     */
    @Volatile private var current: Call? = null
    private val callLock = Any()
    /**
     * This counter is never reset. transcribe compares against a snapshot of it, so a cancel()
     * made before a run starts does not stop that run.
     */
    @Volatile private var cancels = 0

    fun cancel() {
        // A cancelled Call makes execute throw an IOException, which the engine loop catches
        // before it checks the counter.
        synchronized(callLock) { cancels++; current?.cancel() }
    }

    fun transcribe(
        wav: ByteArray,
        cfg: VoiceConfig,
        local: ((ByteArray) -> String)? = null,
    ): VoiceOutcome {
        // Offline mode never uses the network. Blank output gives "Nothing heard", and an
        // exception becomes a Fail carrying its message.
        if (cfg.offline) {
            if (local == null) return VoiceOutcome.Fail("Download an offline model")
            return try {
                val text = local.invoke(wav).trim()
                if (text.isEmpty()) VoiceOutcome.Fail("Nothing heard") else VoiceOutcome.Ok(text, Engine.LOCAL)
            } catch (e: Exception) {
                VoiceOutcome.Fail(e.message ?: "Could not transcribe")
            }
        }

        // When cfg.order is empty, GROQ is passed as the preferred engine.
        val order = engineOrder(
            cfg.backups,
            cfg.groqKey.isNotBlank(),
            cfg.cfAccount.isNotBlank() && cfg.cfToken.isNotBlank(),
            cfg.assemblyKey.isNotBlank(),
            cfg.groq2Key.isNotBlank(),
            cfg.order.firstOrNull() ?: Engine.GROQ,
            cfg.skipGroq,
            cfg.skipGroq2,
            cfg.order,
        )
        if (order.isEmpty()) {
            // With no usable engine, a Groq credit flag takes priority in the message; otherwise
            // no keys are configured.
            val msg = if (cfg.skipGroq || cfg.skipGroq2) "Groq has no credits" else "Link your keys folder"
            return VoiceOutcome.Fail(msg, cfg.skipGroq, cfg.skipGroq2)
        }

        val errors = mutableListOf<Throwable>()
        val cancelsAtStart = cancels
        var skipGroq = cfg.skipGroq
        var skipGroq2 = cfg.skipGroq2

        for (engine in order) {
            // A cancel() during this transcription stops the chain; later engines are not tried.
            if (cancels != cancelsAtStart) break
            try {
                val raw = when (engine) {
                    Engine.GROQ -> groq(wav, cfg.groqKey, cfg)
                    Engine.GROQ2 -> groq(wav, cfg.groq2Key, cfg)
                    Engine.CLOUDFLARE -> cloudflare(wav, cfg)
                    Engine.ASSEMBLY -> assembly(wav, cfg)
                    // LOCAL in a cloud order yields empty text, which ends the run as "Nothing
                    // heard".
                    Engine.LOCAL -> ""
                }
                val text = raw.trim()
                // A successful but empty reply ends the chain; later engines are not tried.
                if (text.isEmpty()) {
                    return VoiceOutcome.Fail("Nothing heard", skipGroq, skipGroq2)
                }
                return VoiceOutcome.Ok(text, engine, skipGroq, skipGroq2)
            } catch (e: EngineHttpException) {
                errors += e
                // Credit flags stay set for the rest of the loop and are returned, even when a
                // later engine succeeds.
                if (isCreditExhausted(e.code, e.body)) {
                    if (engine == Engine.GROQ) skipGroq = true
                    if (engine == Engine.GROQ2) skipGroq2 = true
                }
                // Only HTTP errors that shouldFallback accepts move on to the next engine. Any
                // other error ends the run at once.
                if (!shouldFallback(e.code, e.body)) {
                    return VoiceOutcome.Fail("Could not transcribe", skipGroq, skipGroq2)
                }
            } catch (e: IOException) {
                // Timeouts, connection failures and cancelled calls land here, and the loop moves
                // to the next engine.
                errors += e
            } catch (e: Exception) {
                errors += e
            }
        }
        return VoiceOutcome.Fail(failMessage(errors), skipGroq, skipGroq2)
    }

    /**
     * Both Groq keys share this endpoint. The reply is read by plainOrJsonText, so either a
     * plain-text body or a JSON body with a text field works.
     */
    private fun groq(wav: ByteArray, key: String, cfg: VoiceConfig): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "file", "speech.wav",
                wav.toRequestBody("audio/wav".toMediaType()),
            )
            .addFormDataPart("model", cfg.groqModel)
            .addFormDataPart("language", cfg.language)
            .addFormDataPart("response_format", "text")
            .addFormDataPart("temperature", "0")
            .build()
        val req = Request.Builder()
            .url("https://api.groq.com/openai/v1/audio/transcriptions")
            .header("Authorization", "Bearer $key")
            .post(body)
            .build()
        val raw = execute(req, hopSeconds(Engine.GROQ, cfg.timeouts).toLong())
        return plainOrJsonText(raw)
    }

    private fun cloudflare(wav: ByteArray, cfg: VoiceConfig): String {
        val audio = Base64.encodeToString(wav, Base64.NO_WRAP)
        val json = JSONObject()
            .put("audio", audio)
            .put("task", "transcribe")
            .toString()
        val u = "https://api.cloudflare.com/client/v4/accounts/${cfg.cfAccount}/ai/run/@cf/openai/whisper-large-v3-turbo"
        val req = Request.Builder()
            .url(u)
            .header("Authorization", "Bearer ${cfg.cfToken}")
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()
        val raw = execute(req, hopSeconds(Engine.CLOUDFLARE, cfg.timeouts).toLong())
        val root = JSONObject(raw)
        val result = root.optJSONObject("result")
        // Uses result.text first. If result is missing or its text is blank, it falls back to the
        // top-level text, and to an empty string when that is absent too.
        return (result?.optString("text") ?: root.optString("text", "")).ifBlank { root.optString("text", "") }
    }

    private fun assembly(wav: ByteArray, cfg: VoiceConfig): String {
        // One budget covers the upload, the transcript creation and all polling. leftSec never
        // drops below 1, so with 1500 ms left, or a deadline already passed, a request still gets
        // 1 second.
        val totalSec = hopSeconds(Engine.ASSEMBLY, cfg.timeouts)
        val deadline = System.currentTimeMillis() + totalSec * 1000
        fun leftSec(): Long = ((deadline - System.currentTimeMillis()) / 1000).coerceAtLeast(1)
        if (System.currentTimeMillis() >= deadline) throw SocketTimeoutException("timeout")
        val up = Request.Builder()
            .url("https://api.assemblyai.com/v2/upload")
            .header("authorization", cfg.assemblyKey)
            .post(wav.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        val uploadRaw = execute(up, leftSec())
        val uploadUrl = JSONObject(uploadRaw).getString("upload_url")
        val sub = JSONObject()
            .put("audio_url", uploadUrl)
            .put("speech_models", JSONArray().put("universal-3-pro").put("universal-2"))
            .put("language_code", assemblyLanguage(cfg.language))
        val create = Request.Builder()
            .url("https://api.assemblyai.com/v2/transcript")
            .header("authorization", cfg.assemblyKey)
            .post(sub.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val id = JSONObject(execute(create, leftSec())).getString("id")
        while (System.currentTimeMillis() < deadline) {
            val poll = Request.Builder()
                .url("https://api.assemblyai.com/v2/transcript/$id")
                .header("authorization", cfg.assemblyKey)
                .get()
                .build()
            // Each poll waits at most 8 seconds. Any status other than completed or error, such as
            // queued, keeps the loop polling every 700 ms.
            val res = JSONObject(execute(poll, leftSec().coerceAtMost(8)))
            when (res.optString("status")) {
                "completed" -> return res.optString("text")
                "error" -> throw IOException(res.optString("error", "assembly error"))
            }
            Thread.sleep(700)
        }
        // This is an IOException, so transcribe treats an AssemblyAI timeout like a network
        // failure and tries the next engine.
        throw SocketTimeoutException("assembly timeout")
    }

    private fun execute(request: Request, timeoutSec: Long): String {
        val call = http.newCall(request)
        synchronized(callLock) { current = call }
        try {
            // The whole-call timeout applies on top of the client's connect, read and write
            // limits.
            call.timeout().timeout(timeoutSec, TimeUnit.SECONDS)
            call.execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // The body is read before the success check, so isCreditExhausted and
                // shouldFallback can inspect the error text.
                if (!resp.isSuccessful) {
                    throw EngineHttpException(resp.code, body)
                }
                return body
            }
        } finally {
            // The field is cleared only if it still holds this call, so a newer registration is
            // never wiped.
            synchronized(callLock) { if (current === call) current = null }
        }
    }

    companion object {
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()

        /**
         * For example, {"text":"hi"} and "hi" both give hi. A JSON body with a blank or missing
         * text is returned as-is, minus any surrounding quotes.
         */
        fun plainOrJsonText(body: String): String {
            val t = body.trim()
            if (t.startsWith("{")) {
                val text = runCatching { JSONObject(t).optString("text") }.getOrNull() ?: ""
                if (text.isNotBlank()) return text
            }
            return t.trim('"')
        }

        fun failMessage(errors: List<Throwable>): String {
            if (errors.isEmpty()) return "Could not transcribe"
            // "No network" needs every error to be an unknown-host or connect failure. One timeout
            // among them gives the generic message instead.
            val network = errors.all { it is UnknownHostException || it is ConnectException }
            if (network) return "No network"
            return "Could not transcribe"
        }

        /**
         * Groq results carry no label. Other engines get "via " plus engineLabel.
         */
        fun viaLabel(engine: Engine): String? = when (engine) {
            Engine.GROQ, Engine.GROQ2 -> null
            Engine.LOCAL -> "via phone"
            else -> "via ${engineLabel(engine)}"
        }
    }
}

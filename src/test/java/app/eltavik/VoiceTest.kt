/*
 * Tests voice typing at three levels: the service's mic flow and status texts, Transcriber's
 * engine chain against MockWebServer, and ModelStore downloads. client() sends every engine
 * request to the mock server, which answers queued responses in order, and useServer puts that
 * client into a running service. speak() feeds a synthetic tone through ShadowAudioRecord and
 * grants the microphone permission. After each test the server is shut down and the audio source
 * is cleared.
 */
package app.eltavik

import android.Manifest
import android.app.Application
import app.eltavik.Harness.idle
import app.eltavik.data.Prefs
import app.eltavik.ime.WhisperInputMethodService
import app.eltavik.logic.Engine
import app.eltavik.voice.CreditSkip
import app.eltavik.voice.LocalModel
import app.eltavik.voice.ModelStore
import app.eltavik.voice.Transcriber
import app.eltavik.voice.VoiceConfig
import app.eltavik.voice.VoiceOutcome
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.sin

/** Voice typing: the mic key through the service, the cloud chain against MockWebServer, the model store. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    /**
     * JUnit builds a new instance for each test, so each test has its own server and queue.
     */
    private val server = MockWebServer()
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() {
        server.shutdown()
        ShadowAudioRecord.clearSource()
    }

    /** Sends every engine request to the mock server, keeping its path. */
    private fun client() = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url
        // Only scheme, host and port change, with path and query kept. For example, /v2/upload?x=1
        // reaches the server as /v2/upload?x=1.
        val local = server.url(url.encodedPath).newBuilder().encodedQuery(url.encodedQuery).build()
        chain.proceed(chain.request().newBuilder().url(local).build())
    }.build()

    private fun config(order: List<Engine> = listOf(Engine.GROQ, Engine.GROQ2, Engine.ASSEMBLY, Engine.CLOUDFLARE), groq: String = "g", cf: Boolean = false, assembly: String = "") =
        VoiceConfig("g".takeIf { groq.isNotEmpty() } ?: "", "", Prefs.MODEL_TURBO, if (cf) "acct" else "", if (cf) "tok" else "", assembly, "en", true, order, emptyMap(), false, false, false)

    /** A second of a 440 Hz tone, then nothing. */
    private fun speak() {
        var fed = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // 16000 samples, one second at the 16000 rate in the sine formula, after which
                // every read returns 0.
                if (fed >= 16000) return 0
                // The phase uses the running sample index fed + i, so the wave continues across
                // reads, at amplitude 8000.
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (8000 * sin(2 * Math.PI * 440 * (fed + i) / 16000)).toInt().toShort()
                fed += sizeInShorts
                return sizeInShorts
            }
        })
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun useServer(service: WhisperInputMethodService) {
        // Replaces the service's private transcriber field by reflection, so the field name must
        // match.
        WhisperInputMethodService::class.java.getDeclaredField("transcriber").apply { isAccessible = true }.set(service, Transcriber(client()))
    }

    private fun record(kb: Harness.Keyboard) {
        // The first mic call starts listening, and the second stops and starts transcribing. The
        // sleep gives the recording some time to run.
        kb.service.mic()
        assertEquals("Listening\u2026", kb.service.status())
        Thread.sleep(200)
        kb.service.mic()
        assertEquals("Transcribing\u2026", kb.service.status())
        // Waits for the voice work to finish, then idles so the result reaches the editor.
        Harness.waitFor { !kb.service.voiceBusy() }
        idle()
    }

    @Test
    fun micNeedsPermissionThenKeys() {
        val kb = Harness.keyboard()
        kb.service.mic()
        assertEquals("Allow microphone in the app", kb.service.status())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        kb.service.mic()
        // With permission granted but no keys, the mic asks for the keys folder.
        assertEquals("Link your keys folder", kb.service.status())
    }

    @Test
    fun recordingIsTranscribedByGroqAndInserted() {
        Prefs.setGroqKey(app, "key")
        val kb = Harness.keyboard(text = "Say")
        speak()
        useServer(kb.service)
        server.enqueue(MockResponse().setBody("hello there"))
        record(kb)
        // The transcript is expected after the existing text, separated by a space.
        assertEquals("Say hello there", kb.text)
        assertEquals("/openai/v1/audio/transcriptions", server.takeRequest().path)
    }

    @Test
    fun groqOutOfCreditIsSkippedUntilCleared() {
        Prefs.setGroqKey(app, "key")
        val kb = Harness.keyboard()
        speak()
        useServer(kb.service)
        // A 400 carrying insufficient_quota sets CreditSkip.groq, so the next mic press reports
        // that Groq has no credits. A plain 400 is tested below.
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"error":"insufficient_quota"}"""))
        record(kb)
        assertEquals("Could not transcribe", kb.service.status())
        assertTrue(CreditSkip.groq)
        kb.service.mic()
        assertEquals("Groq has no credits", kb.service.status())
    }

    @Test
    fun cancelWhileListeningStopsVoice() {
        Prefs.setGroqKey(app, "key")
        val kb = Harness.keyboard()
        speak()
        kb.service.mic()
        assertTrue(kb.service.voiceBusy())
        kb.service.cancelVoice()
        assertFalse(kb.service.voiceBusy())
        assertEquals(null, kb.service.status())
    }

    @Test
    fun offlineModelTranscribesOnThePhone() {
        val kb = Harness.keyboard()
        // Before the files exist the toggle asks for a download, and after the three files are
        // written it reports "On device".
        kb.service.toggleOffline()
        assertEquals("Download an offline model", kb.service.status())
        val dir = ModelStore.dir(app, ModelStore.moonshine).apply { mkdirs() }
        File(dir, "encoder_model.ort").writeText("model")
        File(dir, "decoder_model_merged.ort").writeText("model")
        // Each of the 40 token lines is "wordN N", so any output should match word\d+.
        File(dir, "tokens.txt").writeText((0 until 40).joinToString("\n") { "word$it $it" })
        kb.service.toggleOffline()
        assertEquals("On device", kb.service.status())
        speak()
        record(kb)
        assertTrue(kb.text, kb.text.matches(Regex("word\\d+")))
        assertEquals("via phone", kb.service.status())
    }

    @Test
    fun chainFallsBackInOrderAndLabelsEngine() {
        // Groq's 503 moves the chain to Cloudflare, and the two requests arrive in that order.
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setBody("""{"result":{"text":"from cloudflare"}}"""))
        val outcome = Transcriber(client()).transcribe(ByteArray(100), config(order = listOf(Engine.GROQ, Engine.CLOUDFLARE), cf = true))
        assertEquals(VoiceOutcome.Ok("from cloudflare", Engine.CLOUDFLARE), outcome)
        assertEquals("via Cloudflare", Transcriber.viaLabel(Engine.CLOUDFLARE))
        assertTrue(server.takeRequest().path!!.startsWith("/openai"))
        assertTrue(server.takeRequest().path!!.contains("/accounts/acct/ai/run/"))
        // Cancel while the first engine is in flight: no backup is tried.
        server.enqueue(MockResponse().setBody("late").setHeadersDelay(3, TimeUnit.SECONDS))
        val transcriber = Transcriber(client())
        var cancelled: VoiceOutcome? = null
        val call = thread { cancelled = transcriber.transcribe(ByteArray(100), config(order = listOf(Engine.GROQ, Engine.CLOUDFLARE), cf = true)) }
        // Request 3 is Groq's delayed call, so cancelling once it arrives should give Fail and
        // send nothing to Cloudflare, leaving the count at 3.
        Harness.waitFor { server.requestCount == 3 }
        transcriber.cancel()
        call.join()
        assertTrue(cancelled is VoiceOutcome.Fail)
        assertEquals(3, server.requestCount)
    }

    @Test
    fun plainBadRequestStopsTheChain() {
        server.enqueue(MockResponse().setResponseCode(400).setBody("bad audio"))
        // With the default order and Cloudflare set up, a plain 400 ends the chain after one
        // request.
        val outcome = Transcriber(client()).transcribe(ByteArray(100), config(cf = true))
        assertEquals(VoiceOutcome.Fail("Could not transcribe"), outcome)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun assemblyUploadsCreatesAndPolls() {
        // Responses are queued for the upload, the job creation, one "processing" poll and the
        // final "completed" poll, so the job path is fetched twice.
        server.enqueue(MockResponse().setBody("""{"upload_url":"https://cdn/audio"}"""))
        server.enqueue(MockResponse().setBody("""{"id":"job1"}"""))
        server.enqueue(MockResponse().setBody("""{"status":"processing"}"""))
        server.enqueue(MockResponse().setBody("""{"status":"completed","text":"polled text"}"""))
        val outcome = Transcriber(client()).transcribe(ByteArray(100), config(order = listOf(Engine.ASSEMBLY), groq = "", assembly = "a"))
        assertEquals(VoiceOutcome.Ok("polled text", Engine.ASSEMBLY), outcome)
        assertEquals(listOf("/v2/upload", "/v2/transcript", "/v2/transcript/job1", "/v2/transcript/job1"), List(4) { server.takeRequest().path })
    }

    @Test
    fun downloadFetchesEveryFileAndFailureLeavesModelNotReady() {
        // The server base is /m, so the two files are fetched as /m/a.bin and then /m/b.bin.
        val model = LocalModel("moonshine", "Test", "", server.url("/m").toString(), listOf("a.bin", "b.bin"))
        server.enqueue(MockResponse().setBody("aaaa"))
        server.enqueue(MockResponse().setBody("bbbb"))
        ModelStore.download(app, model)
        assertTrue(ModelStore.isReady(app, model))
        assertEquals("/m/b.bin", List(2) { server.takeRequest().path }.last())
        ModelStore.delete(app, model)
        server.enqueue(MockResponse().setBody("aaaa"))
        // The second file returns 404, so download throws IOException, the model is not ready, and
        // no b.bin.part file is left.
        server.enqueue(MockResponse().setResponseCode(404))
        val failed = runCatching { ModelStore.download(app, model) }.exceptionOrNull()
        assertTrue(failed is IOException)
        assertFalse(ModelStore.isReady(app, model))
        assertFalse(File(ModelStore.dir(app, model), "b.bin.part").exists())
    }
}

/*
 * Describes the two on-device models and manages their files under filesDir/models/<id>. isReady
 * requires every listed file to be present and non-empty, and download fetches only the files that
 * are not, so a failed download can be rerun and keeps what already finished. delete removes the
 * whole directory.
 */
package app.eltavik.voice

import android.content.Context
import app.eltavik.data.Prefs
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/** The on-device models: where their files live, whether they are complete, and their download. */
object ModelStore {
    val moonshine = LocalModel(
        id = Prefs.MODEL_MOONSHINE,
        label = "Moonshine Tiny",
        detail = "English. Small and fast.",
        url = "https://huggingface.co/csukuangfj/sherpa-onnx-moonshine-tiny-en-int8/resolve/main",
        files = listOf("encoder_model.ort", "decoder_model_merged.ort", "tokens.txt"),
    )

    val whisper = LocalModel(
        id = Prefs.MODEL_WHISPER,
        label = "Whisper Tiny",
        detail = "English. Larger and more accurate.",
        url = "https://huggingface.co/csukuangfj/sherpa-onnx-whisper-tiny.en/resolve/main",
        files = listOf("tiny.en-encoder.int8.onnx", "tiny.en-decoder.int8.onnx", "tiny.en-tokens.txt"),
    )

    val all: List<LocalModel> = listOf(moonshine, whisper)

    /**
     * Built on the first download and shared by every later call.
     */
    private val http by lazy { OkHttpClient() }

    /** An unknown id gives Moonshine, as Prefs.localModel does. */
    fun byId(id: String): LocalModel = if (id == whisper.id) whisper else moonshine

    fun dir(context: Context, model: LocalModel): File = File(context.filesDir, "models/${model.id}")

    /** Every file present and non-empty. */
    fun isReady(context: Context, model: LocalModel): Boolean =
        model.files.all { File(dir(context, model), it).let { file -> file.isFile && file.length() > 0 } }

    fun delete(context: Context, model: LocalModel) {
        // Removes finished and partial files alike, so isReady turns false afterwards.
        dir(context, model).deleteRecursively()
    }

    /** Fetches each file from the model's url; a file is renamed into place only once complete. Throws on failure. */
    fun download(context: Context, model: LocalModel) {
        val dir = dir(context, model)
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Cannot create ${dir.path}")
        for (name in model.files) {
            val target = File(dir, name)
            // A complete file is kept, so a rerun after a failure fetches only the rest.
            if (target.isFile && target.length() > 0) continue
            val part = File(dir, "$name.part")
            try {
                http.newCall(Request.Builder().url("${model.url}/$name").build()).execute().use { response ->
                    val body = response.body
                    if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code} for $name")
                    // The body goes to a .part file, so a broken transfer never leaves a partial
                    // file under the real name that isReady would accept.
                    part.outputStream().use { out -> body.byteStream().copyTo(out) }
                }
                // An empty body counts as a failure, which matches the non-empty rule in isReady.
                if (part.length() == 0L || !part.renameTo(target)) throw IOException("Could not store $name")
            } finally {
                // After a successful rename the .part name no longer exists, so this only clears
                // the leftovers of a failed file, and the exception still propagates.
                part.delete()
            }
        }
    }
}

package app.eltavik.keys

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import org.json.JSONObject

const val KEYS_FILE_NAME = "apikeys.json"

/**
 * The loose-key file: a flat JSON object of name to value, no envelope, no encryption.
 * The vault is read only through a linked folder.
 */
object KeyVaultFile {

    /**
     * Reads and parses apikeys.json through the tree URI. The returned map carries only the
     * keys the file names, with blank values dropped. Outside the tree nothing is read.
     */
    fun read(context: Context, treeUri: String?): KeyVaultRead {
        if (treeUri.isNullOrBlank()) return KeyVaultRead.NotLinked
        val file = runCatching {
            DocumentFile.fromTreeUri(context, Uri.parse(treeUri))?.findFile(KEYS_FILE_NAME)
        }.getOrNull()
        if (file == null || !file.exists()) return KeyVaultRead.Missing

        // A file that exists but cannot be opened or read is reported as Missing, not Malformed.
        val text = runCatching {
            context.contentResolver.openInputStream(file.uri)?.use { it.readBytes().decodeToString() }
        }.getOrNull() ?: return KeyVaultRead.Missing

        // Text that parses but is not an object, such as an array, also counts as Malformed.
        val json = runCatching { JSONObject(text) }.getOrNull() ?: return KeyVaultRead.Malformed

        // Every string entry in the object is taken, not only known names; non-string
        // values are ignored rather than coerced.
        val keys = buildMap {
            val it = json.keys()
            while (it.hasNext()) {
                val name = it.next()
                // Numbers, booleans and nested objects become empty and are skipped; a value of
                // only spaces is dropped too.
                val value = (json.opt(name) as? String)?.trim().orEmpty()
                if (value.isNotEmpty()) put(name, value)
            }
        }
        return KeyVaultRead.Loaded(keys)
    }
}

package app.eltavik.keys

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.eltavik.data.Prefs

/** The key side-loading flow. */
object KeySync {
    // What we last read the vault with, and the file's own change stamp, so the full read
    // only runs when the folder or the file changed.
    private var cachedTree: String? = "\u0000"
    private var cachedStamp = Long.MIN_VALUE

    /**
     * Reads apikeys.json and applies it to the local key store, and returns the plain
     * status sentence to show against the apikeys.json row. Names which engines have keys,
     * never keys or counts.
     *
     * Skips the read when the folder and the file are unchanged since the last one. Pass
     * force to read regardless.
     */
    fun `import`(context: Context, force: Boolean = false): String {
        val tree = Prefs.treeUri(context)
        val stamp = fileStamp(context, tree)
        // On a cache hit the status saved by the last full read is returned and the file is not
        // opened.
        if (!force && tree == cachedTree && stamp == cachedStamp) return Prefs.keyStatus(context)

        val status = when (val read = KeyVaultFile.read(context, tree)) {
            KeyVaultRead.NotLinked -> "No folder linked"
            KeyVaultRead.Missing -> "No apikeys.json in that folder"
            KeyVaultRead.Malformed -> "apikeys.json is not valid JSON"
            is KeyVaultRead.Loaded -> {
                val applied = Prefs.applyImported(context, read.keys)
                val speech = Prefs.engineNames(context)
                when {
                    // Nothing applied and no engines named at all; applied keys with no speech
                    // engine fall to the next branch.
                    applied.isEmpty() && speech.isEmpty() -> "File read, no speech keys in it"
                    speech.isEmpty() -> "No speech keys yet"
                    speech.size == 1 -> "${speech.first()} only"
                    else -> speech.joinToString(", ")
                }
            }
        }
        // The status is stored before the cache is updated so a later cache hit can return it.
        Prefs.setKeyStatus(context, status)
        cachedTree = tree
        cachedStamp = stamp
        return status
    }

    /** A stamp built from the vault file's size and modification time. An unreadable or
     * absent file returns -1, and no linked folder returns 0. */
    private fun fileStamp(context: Context, tree: String?): Long {
        if (tree.isNullOrBlank()) return 0L
        val file = runCatching {
            DocumentFile.fromTreeUri(context, Uri.parse(tree))?.findFile(KEYS_FILE_NAME)
        }.getOrNull() ?: return -1L
        if (!file.exists()) return -1L
        // Example: modified 1000, length 10 gives 1000 xor 20 = 1020.
        return file.lastModified() xor (file.length() shl 1)
    }
}

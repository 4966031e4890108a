package app.eltavik.keys

/** What reading apikeys.json found. */
sealed interface KeyVaultRead {
    data object NotLinked : KeyVaultRead
    data object Missing : KeyVaultRead
    data object Malformed : KeyVaultRead

    /** Only the names present in the file, with blank or unknown-typed values already dropped. */
    data class Loaded(val keys: Map<String, String>) : KeyVaultRead
}

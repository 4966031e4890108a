/*
 * Holds the entry names of the flat apikeys.json object as constants; KeyVaultFile keeps every
 * string entry whatever its name, so these names do not limit what is read.
 */
package app.eltavik.keys

/**
 * The apikeys.json key names EltaVik understands.
 */
object KeyNames {
    const val GROQ = "groq"
    const val GROQ_2 = "groq_2"
    const val ASSEMBLYAI = "assemblyai"
    const val CARTESIA = "cartesia"
    const val FAL = "fal"
    const val CLOUDFLARE_ACCOUNT_ID = "cloudflare_account_id"
    const val CLOUDFLARE_TOKEN = "cloudflare_token"
    /**
     * The second Cloudflare pair has its own two names.
     */
    const val CLOUDFLARE_ACCOUNT_ID_2 = "cloudflare_account_id_2"
    const val CLOUDFLARE_TOKEN_2 = "cloudflare_token_2"

    // LLM provider keys.
    const val CEREBRAS = "cerebras"
    const val GEMINI = "gemini"
    const val OPENROUTER = "openrouter"
}

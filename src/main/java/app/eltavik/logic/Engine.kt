package app.eltavik.logic

/** Speech-to-text engine choices. */
enum class Engine { GROQ, GROQ2, CLOUDFLARE, ASSEMBLY, LOCAL }

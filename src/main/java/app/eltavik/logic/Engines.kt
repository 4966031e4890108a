package app.eltavik.logic

/** Every cloud engine, in the default chain order. */
val ALL_ENGINES: List<Engine> = listOf(Engine.GROQ, Engine.GROQ2, Engine.ASSEMBLY, Engine.CLOUDFLARE)

/**
 * The engines to try for one capture, in order.
 *
 * With a custom [order], that order leads and the remaining cloud engines follow it.
 * Without one, [primary] leads (GROQ2 and LOCAL are treated as GROQ) and the other
 * cloud engines follow in the default order. When [backups] is off only the lead
 * engine is kept, except that Groq keeps Groq 2 as its partner.
 *
 * Engines without a key, engines marked as skipped and LOCAL are dropped from the result.
 */
fun engineOrder(
    backups: Boolean,
    hasGroq: Boolean,
    hasCloudflare: Boolean,
    hasAssembly: Boolean,
    hasGroq2: Boolean = false,
    primary: Engine = Engine.GROQ,
    skipGroq: Boolean = false,
    skipGroq2: Boolean = false,
    order: List<Engine>? = null,
): List<Engine> {
    return (
        if (order != null) {
            // Custom order first, then any cloud engine it left out, each engine once.
            val seen = LinkedHashSet<Engine>()
            // LinkedHashSet keeps each engine at its first position, so duplicates collapse: order
            // [ASSEMBLY, GROQ, ASSEMBLY] gives ASSEMBLY, GROQ, GROQ2, CLOUDFLARE.
            for (e in order + ALL_ENGINES) seen.add(e)
            val all = seen.toList()
            if (backups) {
                all
            } else {
                val first = all.firstOrNull() ?: Engine.GROQ
                // Unlike the default path, a custom lead of GROQ2 stays alone, and a lead of LOCAL
                // leaves nothing once the key filter runs.
                if (first == Engine.GROQ) listOf(Engine.GROQ, Engine.GROQ2) else listOf(first)
            }
        } else {
            val cloud = listOf(Engine.GROQ, Engine.GROQ2, Engine.ASSEMBLY, Engine.CLOUDFLARE)
            // Mapping GROQ2 to GROQ means a Groq 2 primary still runs behind Groq, never ahead of
            // it.
            val pref = if (primary == Engine.LOCAL || primary == Engine.GROQ2) Engine.GROQ else primary
            if (backups) {
                // Preferred cloud engine first, then the rest of the cloud chain.
                cloud.filter { it != pref }.let { rest -> listOf(pref) + rest }
            } else if (pref == Engine.GROQ) {
                listOf(Engine.GROQ, Engine.GROQ2)
            } else {
                listOf(pref)
            }
        }
    )
        // Skip engines not configured (no key) and engines already tried.
        .filter { e ->
            when (e) {
                Engine.GROQ -> hasGroq && !skipGroq
                Engine.GROQ2 -> hasGroq2 && !skipGroq2
                Engine.CLOUDFLARE -> hasCloudflare
                Engine.ASSEMBLY -> hasAssembly
                // LOCAL is never returned, so the result can be empty; only the two Groq engines
                // honour skip flags.
                Engine.LOCAL -> false
            }
        }
}

/**
 * Should a terminal failure fall through to the next engine? Yes for
 * 401 (bad key) / 403 (forbidden) / 408 (timeout) / 429 (rate-limit) / any 5xx,
 * and for credit-exhausted errors (see [isCreditExhausted]). Other 4xx do not.
 */
fun shouldFallback(httpCode: Int, body: String = ""): Boolean {
    return (
        httpCode == 401 ||
            httpCode == 403 ||
            httpCode == 408 ||
            httpCode == 429 ||
            httpCode >= 500 ||
            isCreditExhausted(httpCode, body)
    )
}

/**
 * Did this terminal error mean the account is out of credit / billing is exhausted?
 * Only 400/402/429 responses qualify; the body is matched loosely against the
 * usual billing, quota and credit phrases.
 */
fun isCreditExhausted(httpCode: Int, body: String): Boolean {
    // 429 already falls back by status alone, so this check changes fallback only for 400 and 402.
    if (httpCode != 400 && httpCode != 402 && httpCode != 429) return false
    // Lowercasing lets every phrase match whatever its case.
    val text = body.lowercase()
    return (
        "blocked_api_access" in text ||
            "billing" in text ||
            "spend limit" in text ||
            "spend_limit" in text ||
            "insufficient_quota" in text ||
            "out of credit" in text ||
            "no credits" in text ||
            "no credit" in text ||
            // "credit" alone is too vague; it needs an exhaustion word next to it.
            ("credit" in text && ("exhaust" in text || "depleted" in text || "insufficient" in text || "run out" in text))
    )
}

// ---- Per-engine watchdog -----------
// The outer budget is the SUM of the chain's per-engine hop timeouts, floored at
// 8s, plus 5s of slack. An [offline] run gets a fixed 30s.
fun watchdogMs(
    order: List<Engine>,
    offline: Boolean,
    timeouts: Map<Engine, Int> = emptyMap(),
): Long {
    if (offline) return 30_000L
    val sum = order.sumOf { hopSeconds(it, timeouts) }
    // Example: GROQ then CLOUDFLARE sums 5 + 12 = 17s, giving 22,000 ms; an empty chain floors to
    // 8s, giving 13,000 ms.
    return (sum.coerceAtLeast(8) * 1000L) + 5_000L
}

// ---- Per-engine hop timeouts ----------------------------------
// Each engine has a DEFAULT timeout (how long to wait on THAT engine before
// handing off to the next); a per-engine override in [timeouts] replaces it.

/** Default hop timeout for an engine, in seconds. */
fun defaultHopSeconds(engine: Engine): Int = when (engine) {
    Engine.GROQ, Engine.GROQ2 -> 5
    Engine.CLOUDFLARE -> 12
    Engine.LOCAL -> 30
    Engine.ASSEMBLY -> 20
}

/** Effective hop timeout: the per-engine override, else the default. */
fun hopSeconds(engine: Engine, timeouts: Map<Engine, Int> = emptyMap()): Int =
    timeouts[engine] ?: defaultHopSeconds(engine)

/** Render a fallback order for humans with each engine's hop timeout, e.g.
 *  "Groq (5s), then Cloudflare (12s)". Uses [engineLabel], never the enum names. */
fun describeOrder(order: List<Engine>, timeouts: Map<Engine, Int> = emptyMap()): String {
    if (order.isEmpty()) return "No speech engine is ready."
    return order.joinToString(", then ") { "${engineLabel(it)} (${hopSeconds(it, timeouts)}s)" }
}

/** The language a backend expects: AssemblyAI = "en_us", others = ISO "en". */
fun assemblyLanguage(iso: String): String = if (iso == "en") "en_us" else iso

/** Human-facing name for an engine. */
fun engineLabel(engine: Engine): String = when (engine) {
    Engine.GROQ -> "Groq"
    Engine.GROQ2 -> "Groq 2"
    Engine.CLOUDFLARE -> "Cloudflare"
    Engine.ASSEMBLY -> "AssemblyAI"
    Engine.LOCAL -> "Phone"
}

/** Stable string id for an engine. */
fun engineId(engine: Engine): String = when (engine) {
    // engineById reads these back; "local" has no case there and comes back as GROQ.
    Engine.GROQ -> "groq"
    Engine.GROQ2 -> "groq2"
    Engine.CLOUDFLARE -> "cloudflare"
    Engine.ASSEMBLY -> "assembly"
    Engine.LOCAL -> "local"
}

/** Inverse of engineId() for the cloud engines; falls back to GROQ for anything else. */
fun engineById(id: String): Engine = when (id) {
    "groq2" -> Engine.GROQ2
    "cloudflare" -> Engine.CLOUDFLARE
    "assembly" -> Engine.ASSEMBLY
    else -> Engine.GROQ
}

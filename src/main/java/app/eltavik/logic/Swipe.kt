package app.eltavik.logic

import kotlin.math.hypot
import kotlin.math.min

/**
 * Swipe-to-type decoding: geometry narrows, motion-path matching ranks.
 *
 *  1. WordIndex buckets the vocabulary by (first letter, last letter), so
 *     only words whose endpoints sit near the trace's start and end are
 *     looked at.
 *  2. best() drops words whose first or last key center is too far from
 *     where the finger started or ended.
 *  3. The survivors are scored with DTW against the resampled trace, plus
 *     an endpoint term and a length term tied to the real path length,
 *     minus a frequency bonus (rank in the general list) and a bonus from
 *     the user's own typing counts.
 */
object Swipe {

    // Personal tier: the user's typing counts give a capped bonus.
    private const val PERSONAL_WEIGHT = 0.09f
    private const val PERSONAL_CAP = 15

    // ---- index ------------------------------------------------------------

    /**
     * The swipe vocabulary as per-endpoint buckets keyed by
     * (first letter, last letter). `ranks` is each general-list word's
     * position in that list, used as the frequency prior.
     */
    class WordIndex(
        private val buckets: Map<Pair<Char, Char>, List<String>>,
        private val ranks: Map<String, Int>,
    ) {
        /** All words whose first letter is in [starts] and last letter is in [ends]. */
        fun lookup(starts: Set<Char>, ends: Set<Char>): Sequence<String> = sequence {
            for (start in starts) {
                for (end in ends) {
                    buckets[start to end]?.let { yieldAll(it) }
                }
            }
        }

        /**
         * Unranked words get Int.MAX_VALUE, which frequencyBonus turns into about 1e-8, so they
         * effectively get no frequency bonus.
         */
        fun rankOf(word: String): Int = ranks[word] ?: Int.MAX_VALUE
    }

    fun index(
        dictionary: Iterable<String>,
        personal: Iterable<String>,
        letters: Set<Char>,
    ): WordIndex {
        val buckets = HashMap<Pair<Char, Char>, MutableList<String>>()
        val ranks = HashMap<String, Int>()
        var rank = 0
        for (word in dictionary) {
            val lower = word.lowercase()
            // Only the first occurrence takes a rank, so repeats don't push later words down;
            // words later filtered out still use up a rank.
            if (lower !in ranks) ranks[lower] = rank++
            indexKeep(buckets, letters, lower)
        }
        // Personal-tier words are indexed too, but get no rank.
        for (word in personal) {
            indexKeep(buckets, letters, word.lowercase())
        }
        return WordIndex(buckets, ranks)
    }

    /** Shared filter + bucket-insert for a word (general or personal tier). */
    private fun indexKeep(
        buckets: HashMap<Pair<Char, Char>, MutableList<String>>,
        keys: Set<Char>,
        word: String,
    ) {
        if (word.length !in 2..24) return
        if (word.any { it !in keys }) return
        // A repeated word is added to its bucket again; best() removes duplicates through its
        // LinkedHashSet.
        buckets.getOrPut(word.first() to word.last()) { ArrayList(1) }.add(word)
    }

    fun scaleOf(centers: Map<Char, Pt>): Float = keyScale(centers)

    // ---- decode -----------------------------------------------------------

    /**
     * Up to [limit] words that best match one swipe, best first.
     * [personal] is the user's typing counts per word; an empty map keeps
     * the pure frequency baseline.
     */
    fun best(
        points: List<Pt>,
        centers: Map<Char, Pt>,
        dictionary: Collection<String>,
        personal: Map<String, Int>,
        limit: Int = 3,
        index: WordIndex? = null,
        // The key pitch, which the caller can compute once instead of
        // re-deriving it from an O(keys²) scan on every decode.
        // NaN = derive it here.
        scale: Float = Float.NaN,
    ): List<String> {
        if (points.size < 2 || centers.isEmpty()) return emptyList()
        val scale = if (scale.isNaN()) keyScale(centers) else scale
        // Zero when there are fewer than two keys or the nearest keys coincide; no score can be
        // scaled then.
        if (scale <= 0f) return emptyList()
        val first = points.first()
        val last = points.last()
        val travel = pathLength(points) / scale // In key widths.
        val samples = resample(points, sampleCount(travel))
        val near = scale * 1.15f
        val words = LinkedHashSet<String>()
        val ranks = HashMap<String, Int>()
        if (index != null) {
            // Buckets whose first letter is near the trace's start and whose
            // last letter is near its end.
            val nearFirst = HashSet<Char>()
            val nearLast = HashSet<Char>()
            for ((key, point) in centers) {
                if (dist(first, point) <= near) nearFirst.add(key)
                if (dist(last, point) <= near) nearLast.add(key)
            }
            for (word in index.lookup(nearFirst, nearLast)) words.add(word)
        } else {
            // Linear scan over both lists; ranks follow the general list's order.
            for (word in dictionary) keepRanked(ranks, words, centers, word)
            // A personal word that is already in the general list is not added again and keeps its
            // rank.
            for (word in personal.keys) keepOnly(words, centers, word)
        }
        val candidates = ArrayList<Pair<String, Float>>(words.size)
        words@ for (word in words) {
            val a = centers[word.first()] ?: continue
            val b = centers[word.last()] ?: continue
            // Needed on the linear-scan path; on the index path the bucket lookup already used the
            // same radius.
            if (dist(first, a) > near || dist(last, b) > near) continue
            val template = ArrayList<Pt>(word.length)
            // A letter without a key drops the whole word, not just that letter.
            for (c in word) template.add(centers[c] ?: continue@words)
            val rank = if (index != null) index.rankOf(word) else ranks[word] ?: Int.MAX_VALUE
            val endpoints = (dist(first, a) + dist(last, b)) * 0.5f
            // The word's own key-to-key path compared with the key widths travelled: 5 widths
            // against 3 costs 2 * 0.22 = 0.44 widths.
            val lengthCost = kotlin.math.abs(pathLength(template) / scale - travel) * LENGTH_WEIGHT * scale
            val marks = personal[word] ?: 0
            // Counts above the cap add nothing more: at most 15 * 0.09 = 1.35 key widths of bonus.
            val bias = marks.coerceAtMost(PERSONAL_CAP) * PERSONAL_WEIGHT * scale
            val freq = frequencyBonus(rank) * scale
            candidates.add(word to dtw(template, samples) + endpoints * ENDPOINT_WEIGHT + lengthCost - bias - freq)
        }
        // Candidate order is the set's insertion order: general-list words before personal-only
        // ones.
        if (candidates.size > 1) candidates.sortBy { it.second } // Stable: ties keep candidate order.
        return candidates.take(limit).map { it.first }
    }

    /** Record a general-list word's rank and keep it as a candidate if every letter has a key. */
    private fun keepRanked(
        ranks: HashMap<String, Int>,
        buckets: LinkedHashSet<String>,
        centers: Map<Char, Pt>,
        rawWord: String,
    ) {
        val word = rawWord.lowercase()
        // The first occurrence fixes the rank: the word's position in the general list, which is
        // the number of distinct words ranked before it.
        if (word !in ranks) ranks[word] = ranks.size
        if (word.length !in 2..24 || word.any { it !in centers } || !buckets.add(word)) return
    }

    /** Keep a personal-tier word as a candidate without giving it a rank. */
    private fun keepOnly(buckets: LinkedHashSet<String>, centers: Map<Char, Pt>, rawWord: String) {
        val word = rawWord.lowercase()
        if (word.length !in 2..24 || word.any { it !in centers }) return
        buckets.add(word)
    }

    // ---- geometry ---------------------------------------------------------
    private fun sampleCount(travel: Float): Int =
        if (!travel.isFinite() || travel <= 0f) 18 else (travel * 2.5f).toInt().coerceIn(12, 32)

    /** Median nearest-neighbour distance between key centers, a robust unit length for this layout. */
    private fun keyScale(centers: Map<Char, Pt>): Float {
        val points = centers.values
        if (points.size < 2) return 0f
        val gaps = FloatArray(points.size)
        var index = 0
        for (point in points) {
            var nearest = Float.MAX_VALUE
            // Identity, not equality: two keys at the same spot give a gap of 0, but a point
            // object shared by two keys is skipped for both.
            for (other in points) if (other !== point) {
                val d = dist(point, other)
                if (d < nearest) nearest = d
            }
            gaps[index++] = nearest
        }
        gaps.sort()
        // For an even count this takes the upper of the two middle gaps.
        return gaps[gaps.size / 2]
    }

    private fun pathLength(points: List<Pt>): Float {
        var total = 0f
        for (i in 1 until points.size) total += dist(points[i - 1], points[i])
        return total
    }

    /** [count] samples spaced evenly by arc length. */
    private fun resample(points: List<Pt>, count: Int): List<Pt> {
        val arc = FloatArray(points.size)
        var total = 0f
        for (i in 1 until points.size) {
            total += dist(points[i - 1], points[i])
            arc[i] = total
        }
        if (total < 0.001f) return List(count) { points[0] } // A tap: the first point for every sample.
        val out = ArrayList<Pt>(count)
        for (k in 0 until count) {
            // k = 0 targets the start and k = count - 1 the full length, so both endpoints are
            // samples; the floor of 1 avoids dividing by zero when count is 1.
            val target = total * k / (count - 1).coerceAtLeast(1)
            var i = 1
            // Stops at the last segment, so a target slightly past the end from float rounding
            // still lands on it.
            while (i < points.size - 1 && arc[i] < target) i++
            val span = (arc[i] - arc[i - 1]).coerceAtLeast(0.0001f)
            val f = ((target - arc[i - 1]) / span).coerceIn(0f, 1f)
            val a = points[i - 1]
            val b = points[i]
            out.add(Pt(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f))
        }
        return out
    }

    /**
     * Dynamic-time-warping score between two point sequences: 0 is a
     * perfect fit, smaller is better. The total cost is divided by the
     * combined number of points on both sides.
     */
    private fun dtw(template: List<Pt>, samples: List<Pt>): Float {
        val n = template.size
        val m = samples.size
        var previous = FloatArray(m)
        var current = FloatArray(m) { Float.POSITIVE_INFINITY }
        previous[0] = dist(template[0], samples[0])
        for (j in 1 until m) previous[j] = previous[j - 1] + dist(template[0], samples[j])
        for (i in 1 until n) {
            current[0] = previous[0] + dist(template[i], samples[0])
            val ti = template[i]
            for (j in 1 until m) {
                val step = dist(ti, samples[j])
                current[j] = step + min(previous[j], min(current[j - 1], previous[j - 1]))
            }
            // After the swap, previous holds the finished row; current is fully rewritten in the
            // next row, so only two rows are ever kept.
            val swap = previous; previous = current; current = swap
        }
        // Dividing by n+m keeps scores comparable across word lengths: a 5-letter template against
        // 20 samples divides the summed cost by 25.
        return previous[m - 1] / (n + m)
    }

    private fun dist(a: Pt, b: Pt) = hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()).toFloat()
    private fun frequencyBonus(rank: Int): Float {
        if (rank < 0) return 0f
        // Halves at rank 50: rank 0 gives 0.45, rank 50 gives 0.225, rank 150 gives 0.1125 (times
        // scale in best).
        return FREQUENCY_WEIGHT / (1f + rank / FREQUENCY_SPREAD)
    }

    // Weights live in key-scale units.
    private const val ENDPOINT_WEIGHT = .30f
    private const val LENGTH_WEIGHT = .22f
    private const val FREQUENCY_WEIGHT = .45f
    private const val FREQUENCY_SPREAD = 50f
}

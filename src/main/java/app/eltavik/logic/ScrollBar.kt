package app.eltavik.logic

import kotlin.math.abs

/**
 * Where the vertical scroll indicator's thumb sits over its track.
 * The thumb's length says how much fits; its offset says where you are.
 */
fun scrollThumb(
    viewport: Int,
    content: Int,
    scroll: Int,
    track: Int,
): ScrollThumb {
    if (track <= 0) return ScrollThumb(0, 0)
    // Nothing to scroll: the whole track is the thumb and nowhere else to be.
    if (viewport <= 0 || content <= viewport) return ScrollThumb(0, track)

    // Never collapse to a sliver you cannot grab.
    val floor = minOf(track, 48)
    // Long math keeps the product from overflowing Int: track 400, viewport 1000, content 4000
    // gives 100, kept within 48..400.
    val length = (track.toLong() * viewport / content).toInt().coerceIn(floor, track)
    val maxScroll = content - viewport
    val maxOffset = track - length
    val at = scroll.coerceIn(0, maxScroll)
    // No room to move a minimum-size thumb: it only ever sits at the top.
    val offset = if (maxScroll == 0 || maxOffset <= 0) 0 else (maxOffset.toLong() * at / maxScroll).toInt()
    return ScrollThumb(offset, length)
}

/**
 * How far the settings list should scroll, in pixels, for an item at [offset]
 * with [size] inside a container of [container] pixels.
 *
 * Zero when the item is already fully visible or spans the whole container;
 * otherwise the smaller of the two distances, never negative.
 */
fun settingsScrollDistance(offset: Float, size: Float, container: Float): Float {
    val end = offset + size
    val distance = if ((offset >= 0f && end <= container) || (offset < 0f && end > container)) {
        0f
    } else {
        val overshoot = end - container
        if (abs(offset) < abs(overshoot)) offset else overshoot
    }
    // An item starting above the top always ends up at zero.
    return distance.coerceAtLeast(0f)
}

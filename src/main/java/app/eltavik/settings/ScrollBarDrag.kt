package app.eltavik.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import app.eltavik.logic.scrollThumb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Jumps to the touched position on the bar, then follows the pointer while it is dragged.
internal suspend fun AwaitPointerEventScope.scrollBarDrag(scroll: ScrollState, scope: CoroutineScope) {
    val down = awaitFirstDown()
    // Jumping on the first touch means a tap alone scrolls, before any movement.
    scrollBarJump(scroll, scope, size.height, down.position.y)
    drag(down.id) { change ->
        scrollBarJump(scroll, scope, size.height, change.position.y)
        // Consuming each move stops parent gesture handlers from also reacting to this drag.
        change.consume()
    }
}

// Centers the thumb under the finger at [y] on a track [height] pixels tall and scrolls
// proportionally.
internal fun scrollBarJump(state: ScrollState, scope: CoroutineScope, height: Int, y: Float) {
    val max = state.maxValue
    if (max > 0 && height > 0) {
        // The track is as tall as the viewport, so content height is viewport plus maxValue.
        // This holds because the bar and the scrolling Column fill the same Box.
        val thumb = scrollThumb(height, height + max, state.value, height)
        // Travel is how far the thumb can move. The floor of 1 avoids dividing by zero when
        // the thumb is as tall as the track.
        val travel = (height - thumb.length).coerceAtLeast(1)
        // With height 1000, thumb length 250 and max 3000, travel is 750. A finger at y 500
        // gives (500 - 125) / 750 = 0.5, so the target is 1500. Any finger position in the top
        // or bottom half-thumb clamps to 0 or max.
        val target = ((y - thumb.length / 2f).coerceIn(0f, travel.toFloat()) / travel.toFloat() * max)
            .toInt()
            .coerceIn(0, max)
        scope.launch { state.scrollTo(target) }
    }
}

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

// Scrolls so the thumb centres under the finger at [y] on a track [height] pixels tall.
internal fun scrollBarJump(scroll: ScrollState, scope: CoroutineScope, height: Int, y: Float) {
    val max = scroll.maxValue
    if (max <= 0 || height <= 0) return
    val thumb = scrollThumb(height, height + max, scroll.value, height)
    val travel = (height - thumb.length).coerceAtLeast(1)
    val target = ((y - thumb.length / 2f).coerceIn(0f, travel.toFloat()) / travel * max).toInt().coerceIn(0, max)
    scope.launch { scroll.scrollTo(target) }
}

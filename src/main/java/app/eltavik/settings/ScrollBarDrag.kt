package app.eltavik.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope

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

/*
 * Turns drag movement into snake turns while the finger is still moving. Each drag event is judged
 * on its own, so a single long swipe can call onTurn many times.
 */
package net.lantevik.snake

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import net.lantevik.snake.game.Direction

/**
 * This limit applies to each drag event's delta, not to the whole drag. A slow drag moving 5px per
 * event on both axes never turns the snake.
 */
private const val MIN_SWIPE_DISTANCE = 8f

internal suspend fun PointerInputScope.swipeGestures(
    onTurn: (Direction) -> Unit,
) {
    detectDragGestures(
        onDragStart = {},
        onDrag = { change, dragAmount ->
            change.consume()
            val dx = dragAmount.x
            val dy = dragAmount.y
            // Ignore tiny movements so jitter does not turn the snake.
            if (abs(dx) < MIN_SWIPE_DISTANCE && abs(dy) < MIN_SWIPE_DISTANCE) return@detectDragGestures
            // The dominant axis of the drag decides the direction.
            val dir = if (abs(dx) > abs(dy)) {
                if (dx > 0) Direction.RIGHT else Direction.LEFT
            } else {
                if (dy > 0) Direction.DOWN else Direction.UP
            }
            onTurn(dir)
        },
        onDragEnd = {},
        onDragCancel = {},
    )
}

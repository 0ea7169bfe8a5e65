/*
 * Suspending pointer-input helper that reports a world x at drag start and on each drag movement,
 * moving the paddle straight to the finger.
 */
package net.lantevik.arkanoid

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import net.lantevik.arkanoid.ui.ArkanoidViewModel.Companion.WORLD_WIDTH

// Maps the pointer x position from pixels to the 0..1000 board coordinate space.
internal suspend fun PointerInputScope.detectPaddleDragAlt(
    boardWidthPx: Float,
    onPaddleMove: (Float) -> Unit,
) {
    // The x is divided by boardWidthPx, so the result tracks whatever width the caller passes in.
    detectDragGestures(
        onDragStart = { offset ->
            onPaddleMove(offset.x / boardWidthPx * WORLD_WIDTH)
        },
        onDrag = { change, _ ->
            onPaddleMove(change.position.x / boardWidthPx * WORLD_WIDTH)
        },
    )
}

/*
 * Suspending pointer-input helper that reports a world x on drag start and on every drag event, so
 * the paddle jumps to the touch point before following it.
 */
package net.lantevik.arkanoid

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import net.lantevik.arkanoid.ui.ArkanoidViewModel.Companion.WORLD_WIDTH

// Maps the pointer x position from pixels to the 0..1000 board coordinate space.
internal suspend fun PointerInputScope.detectPaddleDrag(
    boardWidthPx: Float,
    onPaddleMove: (Float) -> Unit,
) {
    // Divides by the board width to get a fraction; e.g. 180 px on a 360 px board gives half of
    // WORLD_WIDTH.
    detectDragGestures(
        onDragStart = { offset ->
            onPaddleMove(offset.x / boardWidthPx * WORLD_WIDTH)
        },
        onDrag = { change, _ ->
            onPaddleMove(change.position.x / boardWidthPx * WORLD_WIDTH)
        },
    )
}

/*
 * Turns one drag gesture into at most one swipe. Drag deltas are summed while the pointer moves,
 * and the direction is resolved only when the drag ends. A total under SWIPE_THRESHOLD_PX on both
 * axes reports nothing. Start and cancel reset the totals, so a cancelled drag never carries
 * distance into the next one.
 */
package net.lantevik.game2048

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

import net.lantevik.game2048.game.Direction

internal suspend fun PointerInputScope.detectSwipes(
    onSwipe: (Direction) -> Unit,
) {
    var totalDx = 0f
    var totalDy = 0f
    detectDragGestures(
        onDragStart = {
            totalDx = 0f
            totalDy = 0f
        },
        onDrag = { change, dragAmount ->
            change.consume()
            totalDx += dragAmount.x
            totalDy += dragAmount.y
        },
        onDragEnd = {
            // The threshold is the minimum accumulated drag distance that counts as a swipe
            val direction = resolveSwipeDirection(
                totalDx,
                totalDy,
                SWIPE_THRESHOLD_PX,
            ) ?: return@detectDragGestures
            onSwipe(direction)
        },
        onDragCancel = {
            totalDx = 0f
            totalDy = 0f
        },
    )
}

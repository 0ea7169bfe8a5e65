/*
 * Converts a drag into discrete move callbacks: horizontal movement yields left or right steps,
 * downward movement yields down steps, and upward drags do nothing. The gesture totals pick the
 * dominant axis, and per-axis remainders carry leftover pixels between events so each full step
 * fires once. All four accumulators reset when a new drag starts.
 */
package net.lantevik.tetris

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

internal suspend fun PointerInputScope.detectBoardDrags(
    onRight: () -> Unit,
    onLeft: () -> Unit,
    onDown: () -> Unit,
) {
    var totalDx = 0f
    var totalDy = 0f
    var horizontalRemainder = 0f
    var verticalRemainder = 0f
    // Step sizes are raw pixels, the same units as dragAmount.
    val horizontalStepPx = 28f
    val verticalStepPx = 24f
    detectDragGestures(
        onDragStart = {
            totalDx = 0f
            totalDy = 0f
            horizontalRemainder = 0f
            verticalRemainder = 0f
        },
        onDragEnd = {},
        onDrag = { change, dragAmount ->
            change.consume()
            totalDx += dragAmount.x
            totalDy += dragAmount.y

            // One move per full step of accumulated drag along the dominant axis.
            if (abs(totalDx) > abs(totalDy)) {
                horizontalRemainder += dragAmount.x
                // Example: a remainder of 20 plus a 40 px move gives 60, which fires onRight twice
                // and leaves 4.
                while (horizontalRemainder >= horizontalStepPx) {
                    onRight()
                    horizontalRemainder -= horizontalStepPx
                }
                while (horizontalRemainder <= -horizontalStepPx) {
                    onLeft()
                    horizontalRemainder += horizontalStepPx
                }
            } else if (totalDy > 0f && abs(totalDy) > abs(totalDx)) {
                verticalRemainder += dragAmount.y
                while (verticalRemainder >= verticalStepPx) {
                    onDown()
                    verticalRemainder -= verticalStepPx
                }
            }
        },
    )
}

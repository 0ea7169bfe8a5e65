/*
 * Maps each tap on the board to an action based on the status of the given state: READY and PAUSED
 * start or resume, RUNNING rotates, and GAME_OVER ignores the tap.
 */
package net.lantevik.tetris

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import net.lantevik.tetris.game.GameStatus
import net.lantevik.tetris.game.TetrisState

internal suspend fun PointerInputScope.detectBoardTaps(
    state: TetrisState,
    onStartPause: () -> Unit,
    onRotate: () -> Unit,
) {
    detectTapGestures(
        onTap = {
            when (state.status) {
                GameStatus.READY,
                GameStatus.PAUSED,
                -> onStartPause()

                GameStatus.RUNNING -> onRotate()
                GameStatus.GAME_OVER -> Unit
            }
        },
    )
}

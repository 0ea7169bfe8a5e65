package net.lantevik.snake

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import net.lantevik.snake.game.GameStatus
import net.lantevik.snake.ui.SnakeUiState

internal suspend fun PointerInputScope.tapStartPause(
    state: SnakeUiState,
    onTapStartPause: () -> Unit,
) {
    // Suspends for as long as the pointer input runs, handling each tap in turn.
    detectTapGestures(
        onTap = {
            // A tap only starts or resumes the game; it never pauses a running one.
            if (state.status == GameStatus.READY || state.status == GameStatus.PAUSED) {
                onTapStartPause()
            }
        },
    )
}

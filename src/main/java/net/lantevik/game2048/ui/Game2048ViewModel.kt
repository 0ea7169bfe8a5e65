/*
 * Holds one 2048 engine and publishes its board as a fresh UiState through a StateFlow after each
 * change. Swipes go to the engine, and only swipes that moved tiles update the state, the
 * in-memory best score and the popup message. Changing the mode sets the engine's target tile and
 * restarts the game, but keeps the best score.
 */
package net.lantevik.game2048.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import net.lantevik.game2048.game.Direction
import net.lantevik.game2048.game.Game2048Engine
import net.lantevik.game2048.game.GameMode

class Game2048ViewModel : ViewModel() {

    private val engine = Game2048Engine()
    private var bestScore = 0
    private var mode = GameMode.CLASSIC

    /**
     * This must come after engine, bestScore and mode are set, because toUiState reads all three.
     */
    private val _uiState = MutableStateFlow(engine.toUiState(message = null, best = bestScore))
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    fun onSwipe(direction: Direction) {
        val result = engine.move(direction)
        if (!result.moved) return

        bestScore = maxOf(bestScore, engine.score)
        val wasWon = _uiState.value.won
        // Game over takes priority. The target message shows only on the swipe where won turns
        // from false to true, so the next moving swipe clears it.
        val message = when {
            result.gameOver -> "Game Over"
            !wasWon && result.won -> "You reached ${mode.targetTile}!"
            else -> null
        }
        _uiState.value = engine.toUiState(message = message, best = bestScore)
    }

    fun onRestart() {
        engine.reset()
        _uiState.value = engine.toUiState(message = null, best = bestScore)
    }

    fun onDismissMessage() {
        _uiState.update { it.copy(message = null) }
    }

    fun onModeSelected(newMode: GameMode) {
        if (newMode == mode) return
        mode = newMode
        engine.targetTile = mode.targetTile
        onRestart()
    }

    private fun Game2048Engine.toUiState(message: String?, best: Int) = UiState(
        board = board.map { row -> row.toList() },
        score = score,
        best = best,
        won = won,
        gameOver = isGameOver(),
        mode = mode,
        targetTile = mode.targetTile,
        message = message,
    )
}

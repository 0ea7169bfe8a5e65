/*
 * Bridges a MinesweeperEngine to the UI: each handler calls the engine, then publishes a rebuilt
 * UiState through a StateFlow. The engine and difficulty are mutable fields shared by all
 * handlers, and a difficulty change swaps in a new engine. Mid-game changes take two steps: a
 * pending choice is stored first, then confirmed or cancelled.
 */
package net.lantevik.minesweeper.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import net.lantevik.minesweeper.game.GameStatus
import net.lantevik.minesweeper.game.MinesweeperEngine

class MinesweeperViewModel : ViewModel() {
    private var difficulty: Difficulty = Difficulty.BEGINNER
    /**
     * Declared after difficulty and before _uiState, which reads it, so this initialization order
     * matters.
     */
    private var engine: MinesweeperEngine = createEngine(difficulty)

    private val _uiState = MutableStateFlow(engine.toUiState(message = null))
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    fun onCellTap(x: Int, y: Int) {
        val result = engine.reveal(x = x, y = y)
        // Skips emitting when the reveal neither changed the board nor ended the game.
        if (!result.changed && !result.hitMine && !result.won) {
            return
        }

        val message = when {
            result.hitMine -> "Game Over"
            result.won -> "You Win!"
            else -> null
        }
        _uiState.value = engine.toUiState(message = message)
    }

    fun onCellLongPress(x: Int, y: Int) {
        engine.toggleFlag(x = x, y = y)
        // Carries over the current message so flagging does not clear a result banner.
        _uiState.value = engine.toUiState(message = _uiState.value.message)
    }

    fun onRestart() {
        engine.reset()
        _uiState.value = engine.toUiState(message = null)
    }

    fun onDifficultySelected(value: Difficulty) {
        if (value == difficulty) {
            return
        }

        // While a game is running, the choice waits in pendingDifficulty for confirmation instead
        // of discarding the game.
        if (_uiState.value.status == GameStatus.RUNNING) {
            _uiState.update { it.copy(pendingDifficulty = value) }
            return
        }

        applyDifficulty(value)
    }

    fun onConfirmDifficultyChange() {
        val pending = _uiState.value.pendingDifficulty ?: return
        applyDifficulty(pending)
    }

    fun onCancelDifficultyChange() {
        _uiState.update { it.copy(pendingDifficulty = null) }
    }

    fun onDismissMessage() {
        _uiState.update { it.copy(message = null) }
    }

    /**
     * Builds a fresh UiState, so pendingDifficulty falls back to null on every call.
     */
    private fun MinesweeperEngine.toUiState(message: String?): UiState {
        return UiState(
            board = board,
            status = status,
            remainingMines = remainingMines,
            difficulty = difficulty,
            message = message
        )
    }

    /**
     * Seeds are 1234 for BEGINNER, 1235 for INTERMEDIATE and 1236 for EXPERT.
     */
    private fun createEngine(difficulty: Difficulty): MinesweeperEngine {
        // Fixed seed per difficulty keeps mine layouts reproducible
        return MinesweeperEngine(
            width = difficulty.width,
            height = difficulty.height,
            mines = difficulty.mines,
            seed = difficulty.ordinal + 1234L
        )
    }

    private fun applyDifficulty(value: Difficulty) {
        difficulty = value
        engine = createEngine(difficulty)
        _uiState.value = engine.toUiState(message = null)
    }
}

/*
 * Immutable snapshot the view model publishes, where pendingDifficulty holds a requested
 * difficulty that is awaiting confirmation.
 */
package net.lantevik.minesweeper.ui

import net.lantevik.minesweeper.game.Cell
import net.lantevik.minesweeper.game.GameStatus

data class UiState(
    val board: List<List<Cell>>,
    val status: GameStatus,
    val remainingMines: Int,
    val difficulty: Difficulty,
    val pendingDifficulty: Difficulty? = null,
    val message: String? = null
)

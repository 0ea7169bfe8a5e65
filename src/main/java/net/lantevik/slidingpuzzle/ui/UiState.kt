/*
 * Immutable screen snapshot built from the engine; message is set only when a tap solves the
 * board.
 */
package net.lantevik.slidingpuzzle.ui

import net.lantevik.slidingpuzzle.game.GameStatus
import net.lantevik.slidingpuzzle.game.GridSize

data class UiState(
    val gridSize: GridSize,
    val board: List<Int>,
    val moves: Int,
    val status: GameStatus,
    val selectedImageResId: Int,
    val message: String? = null
)

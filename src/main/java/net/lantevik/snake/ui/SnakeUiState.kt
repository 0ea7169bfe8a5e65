/*
 * Render data copied from the engine at each publish; message is a dismissible overlay such as
 * Game Over.
 */
package net.lantevik.snake.ui

import net.lantevik.snake.game.GameStatus
import net.lantevik.snake.game.Point

data class SnakeUiState(
    val width: Int,
    val height: Int,
    val status: GameStatus,
    val score: Int,
    val tickMs: Long,
    val snake: List<Point>,
    val food: Point,
    val message: String? = null,
)

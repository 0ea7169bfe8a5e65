/*
 * Snapshot returned by each step; head may be off-board after a wall hit.
 */
package net.lantevik.snake.game

data class StepResult(
    val status: GameStatus,
    val score: Int,
    val head: Point,
    val snake: List<Point>,
    val food: Point,
    val didEat: Boolean,
)

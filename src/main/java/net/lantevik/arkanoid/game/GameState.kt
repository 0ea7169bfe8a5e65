/*
 * Single snapshot combining ball, paddle, bricks, score, lives, status, and current and total
 * level counts.
 */
package net.lantevik.arkanoid.game

data class GameState(
    val ball: Ball,
    val paddle: Paddle,
    val bricks: List<Brick>,
    val score: Int,
    val lives: Int,
    val status: GameStatus,
    val currentLevel: Int,
    val totalLevels: Int
)

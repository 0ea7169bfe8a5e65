/*
 * Outcome of one engine move; won stays true once reached until reset.
 */
package net.lantevik.game2048.game

public data class MoveResult(
    val moved: Boolean,
    val scoreGained: Int,
    val spawned: Boolean,
    val gameOver: Boolean,
    val won: Boolean,
)

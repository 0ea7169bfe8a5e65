/*
 * Game snapshot: a grid of nullable tiles plus score, moves left, status, level and goals.
 */
package net.lantevik.emojicrush.game

data class Match3State(
    val board: Array<Array<Tile?>>,
    val score: Int,
    val movesLeft: Int,
    val status: GameStatus,
    val level: Int,
    val goals: List<GoalTarget>,
)

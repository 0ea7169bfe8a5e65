/*
 * Snapshot built by TetrisEngine.state(): visible row-major board, active and ghost pieces, next
 * types and score.
 */
package net.lantevik.tetris.game

data class TetrisState(
    val board: IntArray,
    val width: Int,
    val height: Int,
    val active: ActivePiece?,
    val ghost: ActivePiece?,
    val next: List<PieceType>,
    val score: Int,
    val level: Int,
    val lines: Int,
    val status: GameStatus
)

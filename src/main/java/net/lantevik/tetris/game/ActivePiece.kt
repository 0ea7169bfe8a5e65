/*
 * Immutable falling-piece position and rotation; the engine moves it by copying.
 */
package net.lantevik.tetris.game

data class ActivePiece(
    val type: PieceType,
    val rotation: Int,
    val x: Int,
    val y: Int
)

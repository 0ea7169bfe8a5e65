/*
 * Returns TetrominoShapes cell offsets for a type and rotation as plain (x, y) pairs.
 */
package net.lantevik.tetris.game

fun tetrisPieceBlocks(type: PieceType, rotation: Int): List<Pair<Int, Int>> =
    TetrominoShapes.cells(type, rotation).map { it.x to it.y }

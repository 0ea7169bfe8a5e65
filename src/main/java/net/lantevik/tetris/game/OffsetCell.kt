package net.lantevik.tetris.game

/**
 * One cell of a piece shape as an (x, y) offset within the piece's bounding box.
 */
internal data class OffsetCell(val x: Int, val y: Int)

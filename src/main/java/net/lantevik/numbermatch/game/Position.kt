package net.lantevik.numbermatch.game

/**
 * A cell of the board by row and column; a data class, so positions compare by value.
 */
data class Position(val row: Int, val col: Int)

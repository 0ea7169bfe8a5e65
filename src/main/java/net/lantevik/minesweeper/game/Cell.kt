/*
 * Holds one Minesweeper square: mine flag, neighbouring mine count and state.
 */
package net.lantevik.minesweeper.game

data class Cell(
    val isMine: Boolean,
    val adjacentMines: Int,
    val state: CellState = CellState.HIDDEN
)

/*
 * Results a move can report; SudokuEngine's inputDigit and clearSelectedCell return them.
 */
package net.lantevik.sudoku.game

enum class MoveOutcome {
    PLACED,
    CLEARED,
    NOTE_TOGGLED,
    INVALID,
    WON,
}

/*
 * Lifecycle states of a game: ready, running or won.
 */
package net.lantevik.sudoku.game

enum class SudokuStatus {
    READY,
    RUNNING,
    WON,
}

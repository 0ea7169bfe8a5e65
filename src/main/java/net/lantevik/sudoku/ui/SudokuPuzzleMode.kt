/*
 * The two puzzle sources, each with a label for display.
 */
package net.lantevik.sudoku.ui

enum class SudokuPuzzleMode(val displayName: String) {
    RANDOM("Random"),
    DAILY("Daily")
}

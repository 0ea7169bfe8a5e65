/*
 * Carries a suggested value for one board index, with its reason text.
 */
package net.lantevik.sudoku.game

data class SudokuHint(
    val index: Int,
    val value: Int,
    val reason: String
)

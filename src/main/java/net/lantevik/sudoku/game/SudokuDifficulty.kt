/*
 * Three levels, each pairing a clueRange with the label the screen shows.
 */
package net.lantevik.sudoku.game

enum class SudokuDifficulty(val clueRange: IntRange, val displayName: String) {
    EASY(39..43, "Easy"),
    MEDIUM(33..37, "Medium"),
    HARD(28..32, "Hard")
}

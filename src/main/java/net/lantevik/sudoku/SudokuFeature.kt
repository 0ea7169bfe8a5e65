package net.lantevik.sudoku

/**
 * Both values are compile-time constants, so they can appear in annotations and when branches.
 */
object SudokuFeature {
    const val route: String = "sudoku"
    const val title: String = "Sudoku"
}

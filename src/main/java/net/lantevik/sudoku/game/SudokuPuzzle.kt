/*
 * Pairs a puzzle's givens with its solution, difficulty, logic score and clue count.
 */
package net.lantevik.sudoku.game

data class SudokuPuzzle(
    val givens: IntArray,
    val solution: IntArray,
    val difficulty: SudokuDifficulty,
    val logicScore: Int,
    val clueCount: Int,
)

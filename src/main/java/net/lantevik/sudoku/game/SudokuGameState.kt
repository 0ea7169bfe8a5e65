/*
 * Bundles one snapshot of a game's board arrays, selection, input modes, puzzle grading, progress,
 * status and conflicting cells.
 */
package net.lantevik.sudoku.game

data class SudokuGameState(
    val givens: IntArray,
    val values: IntArray,
    val notes: IntArray,
    val selectedIndex: Int?,
    val noteMode: Boolean,
    val autoNotesEnabled: Boolean,
    val difficulty: SudokuDifficulty,
    val clueCount: Int,
    val logicScore: Int,
    val filledCount: Int,
    val status: SudokuStatus,
    val conflicts: Set<Int>
)

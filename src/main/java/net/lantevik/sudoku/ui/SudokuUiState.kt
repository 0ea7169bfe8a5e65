/*
 * The screen state: an optional active game, the generation flag, hint text, the puzzle mode and
 * its daily label, elapsed time, mistake checking and the loaded stats.
 */
package net.lantevik.sudoku.ui

import net.lantevik.sudoku.game.SudokuGameState

data class SudokuUiState(
    val game: SudokuGameState? = null,
    val isGenerating: Boolean = true,
    val hint: String? = null,
    val puzzleMode: SudokuPuzzleMode = SudokuPuzzleMode.RANDOM,
    val dailyLabel: String = "",
    val elapsedSeconds: Int = 0,
    val checkMistakes: Boolean = true,
    val stats: SudokuStats = SudokuStats()
)

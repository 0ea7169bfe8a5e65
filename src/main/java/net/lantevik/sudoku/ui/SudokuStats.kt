/*
 * An immutable snapshot of solve counters, daily streaks and per-difficulty best times, where only
 * difficulties with a recorded time appear.
 */
package net.lantevik.sudoku.ui

import net.lantevik.sudoku.game.SudokuDifficulty

data class SudokuStats(
    val totalSolved: Int = 0,
    val randomSolved: Int = 0,
    val dailySolved: Int = 0,
    val currentDailyStreak: Int = 0,
    val bestDailyStreak: Int = 0,
    val bestTimeSecondsByDifficulty: Map<SudokuDifficulty, Int> = emptyMap()
)

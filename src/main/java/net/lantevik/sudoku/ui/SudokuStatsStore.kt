/*
 * Keeps solve statistics in private SharedPreferences and rebuilds a SudokuStats snapshot from
 * them. recordSolve reads every counter and set, applies one solve, writes everything in one
 * editor batch, then returns load() so results match a fresh read. Daily solves are counted once
 * per puzzle key. The current streak is never stored; it is recomputed from the saved date labels
 * against today's date on each load.
 */
package net.lantevik.sudoku.ui

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import net.lantevik.sudoku.game.SudokuDifficulty

private const val PREFS_NAME = "sudoku_stats"

private const val KEY_TOTAL_SOLVED = "total_solved"

private const val KEY_RANDOM_SOLVED = "random_solved"

private const val KEY_DAILY_SOLVED = "daily_solved"

/**
 * Puzzle keys already counted, so solving the same daily puzzle again adds nothing.
 */
private const val KEY_COMPLETED_DAILY_KEYS = "completed_daily_keys"

/**
 * Date labels of counted daily solves, parsed as ISO dates when computing the streak.
 */
private const val KEY_COMPLETED_DAILY_DATES = "completed_daily_dates"

class SudokuStatsStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): SudokuStats {
        val completedDailyDates = prefs.getStringSet(KEY_COMPLETED_DAILY_DATES, emptySet()).orEmpty()
        val currentStreak = calculateStreak(completedDailyDates)

        // The best streak is raised to at least the current one, since it is only written during
        // recordSolve; best times of 0 mean no record and are filtered out.
        return SudokuStats(
            totalSolved = prefs.getInt(KEY_TOTAL_SOLVED, 0),
            randomSolved = prefs.getInt(KEY_RANDOM_SOLVED, 0),
            dailySolved = prefs.getInt(KEY_DAILY_SOLVED, 0),
            currentDailyStreak = currentStreak,
            bestDailyStreak = prefs.getInt(bestStreakKey(), 0).coerceAtLeast(currentStreak),
            bestTimeSecondsByDifficulty = SudokuDifficulty.entries
                .associateWith { difficulty ->
                    prefs.getInt(bestTimeKey(difficulty), 0)
                }
                .filterValues { it > 0 }
        )
    }

    fun recordSolve(
        mode: SudokuPuzzleMode,
        difficulty: SudokuDifficulty,
        elapsedSeconds: Int,
        dailyDateLabel: String,
        dailyPuzzleKey: String
    ): SudokuStats {
        val completedDailyKeys = prefs.getStringSet(KEY_COMPLETED_DAILY_KEYS, emptySet())
            .orEmpty()
            .toMutableSet()
        val completedDailyDates = prefs.getStringSet(KEY_COMPLETED_DAILY_DATES, emptySet())
            .orEmpty()
            .toMutableSet()
        var totalSolved = prefs.getInt(KEY_TOTAL_SOLVED, 0)
        var randomSolved = prefs.getInt(KEY_RANDOM_SOLVED, 0)
        var dailySolved = prefs.getInt(KEY_DAILY_SOLVED, 0)

        when (mode) {
            SudokuPuzzleMode.RANDOM -> {
                totalSolved += 1
                randomSolved += 1
            }
            SudokuPuzzleMode.DAILY -> {
                // add returns false for a key already present, so a repeated daily solve leaves
                // the counts and dates unchanged.
                if (completedDailyKeys.add(dailyPuzzleKey)) {
                    totalSolved += 1
                    dailySolved += 1
                    completedDailyDates += dailyDateLabel
                }
            }
        }

        val key = bestTimeKey(difficulty)
        val currentBest = prefs.getInt(key, 0)
        // A stored 0 means no record and non-positive times are ignored, e.g. stored 0 with
        // elapsed 90 gives 90, stored 80 with elapsed 90 keeps 80.
        val newBest = when {
            elapsedSeconds <= 0 -> currentBest
            currentBest == 0 || elapsedSeconds < currentBest -> elapsedSeconds
            else -> currentBest
        }

        val currentStreak = calculateStreak(completedDailyDates)
        val bestStreak = maxOf(
            currentStreak,
            prefs.getInt(bestStreakKey(), 0)
        )

        // apply updates the in-memory preferences at once, so the load() below already sees these
        // values.
        prefs.edit()
            .putInt(KEY_TOTAL_SOLVED, totalSolved)
            .putInt(KEY_RANDOM_SOLVED, randomSolved)
            .putInt(KEY_DAILY_SOLVED, dailySolved)
            .putStringSet(KEY_COMPLETED_DAILY_KEYS, completedDailyKeys)
            .putStringSet(KEY_COMPLETED_DAILY_DATES, completedDailyDates)
            .putInt(bestStreakKey(), bestStreak)
            .putInt(key, newBest)
            .apply()

        return load()
    }

    /**
     * Counts consecutive days ending today that appear in the labels and skips unparseable labels,
     * so if today is missing the result is 0 even when yesterday was solved.
     */
    private fun calculateStreak(dateLabels: Set<String>): Int {
        val dates = dateLabels
            .mapNotNull { label ->
                runCatching { LocalDate.parse(label) }.getOrNull()
            }
            .toSet()

        var day = LocalDate.now()
        var streak = 0
        while (dates.contains(day)) {
            streak += 1
            day = day.minusDays(1)
        }
        return streak
    }

    private fun bestTimeKey(difficulty: SudokuDifficulty): String =
        "best_time_${difficulty.name.lowercase()}"

    private fun bestStreakKey(): String = "best_daily_streak"
}

/*
 * Checks that solves persist across store instances, that a daily puzzle key counts once, that the
 * daily streak counts back from today, and that best times keep the fastest nonzero time per
 * difficulty.
 */
package net.lantevik.sudoku

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import net.lantevik.sudoku.game.SudokuDifficulty.EASY
import net.lantevik.sudoku.ui.SudokuPuzzleMode.DAILY
import net.lantevik.sudoku.ui.SudokuPuzzleMode.RANDOM
import net.lantevik.sudoku.ui.SudokuStats
import net.lantevik.sudoku.ui.SudokuStatsStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SudokuStatsStoreTest {
    @Test
    fun solvesCountDailyKeysOnceStreaksRunBackFromTodayAndBestTimesKeepTheFastest() {
        val store = SudokuStatsStore(ApplicationProvider.getApplicationContext())
        // Gives the ISO date string for the day that many days before today, so the test holds on
        // any run date.
        val day = { back: Long -> LocalDate.now().minusDays(back).toString() }
        store.recordSolve(RANDOM, EASY, 90, day(0), "")
        // A time of 0 never becomes a best time: the EASY best below is still 90.
        store.recordSolve(DAILY, EASY, 0, day(3), "d3")
        // Today is missing, so the streak is 0 even with yesterday solved.
        assertEquals(0, store.recordSolve(DAILY, EASY, 200, day(1), "d1").currentDailyStreak)
        store.recordSolve(DAILY, EASY, 120, day(0), "d0")
        // Days 0 and 1 make a streak of 2, while day 3 is cut off by the gap at day 2.
        assertEquals(
            SudokuStats(4, 1, 3, 2, 2, mapOf(EASY to 90)),
            store.recordSolve(DAILY, EASY, 150, day(0), "d0"), // the same daily puzzle again
        )
        assertEquals(mapOf(EASY to 45), store.recordSolve(RANDOM, EASY, 45, day(0), "").bestTimeSecondsByDifficulty)
        // A new store loads the saved total: two random solves plus daily keys d3, d1 and d0 make
        // 5.
        assertEquals(5, SudokuStatsStore(ApplicationProvider.getApplicationContext()).load().totalSolved)
    }
}

/*
 * Plays the Memory screen under Robolectric through its visible nodes only. Every card is found by
 * its "?" text in tree order, and a match is seen through a check mark and the Disabled flag.
 * Flip-back delays are passed by idling the main looper. The deal is not known, so matchPartnerOf
 * finds a card's partner by trial, and the move counts tested depend on that search. The Moves and
 * Matches counters, the latter shown as found/total pairs, are checked by their text.
 */
package net.lantevik.memory

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import net.lantevik.numbermatch.MainActivity
import net.lantevik.numbermatch.openGame
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class MemoryScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun openMemory() = openGame(rule, "Memory")

    /** Every card keeps its "?" back in the tree; a matched one also carries a check mark. */
    private fun cards() = rule.onAllNodesWithText("?")

    private fun tap(i: Int) = cards()[i].performClick()

    /**
     * Counts check marks, two per matched pair.
     */
    private fun matched() = rule.onAllNodesWithText("✓").fetchSemanticsNodes().size

    /**
     * A matched card is disabled, which tells it apart from a card that is merely face up.
     */
    private fun isMatched(i: Int) = SemanticsProperties.Disabled in cards()[i].fetchSemanticsNode().config

    private fun waitMs(ms: Long) {
        // Advances the main looper's clock by ms and runs whatever fell due, then lets Compose
        // settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    private fun shows(text: String) = rule.onNodeWithText(text).assertIsDisplayed()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun assertGrid(cols: Int, rows: Int) {
        val bounds = cards().fetchSemanticsNodes().map { it.boundsInRoot }
        assertEquals(cols * rows, bounds.size)
        // Cards in one column share a left edge and cards in one row share a top, so the distinct
        // edges count columns and rows.
        assertEquals(cols, bounds.map { it.left }.distinct().size)
        assertEquals(rows, bounds.map { it.top }.distinct().size)
    }

    /** Tries card a against each later unmatched card until a pair is found; a miss waits out the flip-back. */
    private fun matchPartnerOf(a: Int) {
        // Card indexes stay fixed because matched cards keep their "?" node.
        for (b in a + 1 until cards().fetchSemanticsNodes().size) {
            if (isMatched(b)) continue
            val before = matched()
            tap(a)
            tap(b)
            if (matched() > before) return
            // 700 ms outlasts the flip-back, so the next pair of taps is accepted.
            waitMs(700)
        }
        fail("no partner for card $a")
    }

    @Test
    fun boardIsFourByFourFaceDownWithMovesAndMatches() {
        assertGrid(cols = 4, rows = 4)
        assertEquals(0, matched())
        shows("Moves")
        shows("Matches")
        shows("0")
        shows("0/8")
    }

    @Test
    fun matchingPairStaysUpAndCounts() {
        matchPartnerOf(0)
        shows("1/8")
        assertEquals(2, matched())
        assertEquals(true, isMatched(0))
    }

    @Test
    fun mismatchFlipsBackAfterAShortWaitAndCountsAMove() {
        // Tries pairs (0,1), (2,3) and onward until one misses; pairs that happen to match stay up
        // and are passed over.
        var a = -2
        do {
            a += 2
            val before = matched()
            tap(a)
            tap(a + 1)
        } while (matched() > before)
        // Each pair tried is one move; for example, a = 4 means three pairs and 3 moves.
        val moves = a / 2 + 1
        shows("$moves")
        // Both cards are still up: tapping them again does nothing until they flip back.
        waitMs(600)
        // After 600 ms the cards are still up, so these taps add no move; another 100 ms turns
        // them back, and the next two taps count.
        tap(a)
        tap(a + 1)
        shows("$moves")
        waitMs(100)
        tap(a)
        tap(a + 1)
        shows("${moves + 1}")
    }

    @Test
    fun restartDealsAFreshBoard() {
        tap(0)
        tap(1)
        // Two taps make one move, matched or not.
        shows("1")
        click("Restart")
        shows("0")
        shows("0/8")
        assertEquals(0, matched())
    }

    @Test
    fun difficultySetsTheBoardSize() {
        click("MEDIUM")
        // Medium is 6×4 with 12 pairs, and Hard is 6×6 with 18.
        assertGrid(cols = 6, rows = 4)
        shows("0/12")
        click("HARD")
        assertGrid(cols = 6, rows = 6)
        shows("0/18")
        click("EASY")
        assertGrid(cols = 4, rows = 4)
    }

    @Test
    fun clearedBoardOpensTheDialogWithPlayAgain() {
        // Cards already matched as an earlier card's partner are skipped.
        for (i in 0 until 16) if (!isMatched(i)) matchPartnerOf(i)
        shows("8/8")
        // The Solved dialog opens only after its delay has run on the test clock.
        rule.mainClock.advanceTimeBy(2_100)
        shows("Solved!")
        shows("Board cleared.")
        click("Play again")
        rule.onNodeWithText("Solved!").assertDoesNotExist()
        shows("0/8")
    }

    @Test
    fun helpOpensAndCloses() {
        click("Help")
        shows("How to Play: Memory")
        click("Close")
        // The dialog leaves the tree only after 200 ms of test clock.
        rule.mainClock.advanceTimeBy(200)
        rule.onNodeWithText("How to Play: Memory").assertDoesNotExist()
    }

    @Test
    fun backReturnsToHub() {
        click("Back")
        shows("Game Hub")
    }
}

/*
 * Drives the Number Match screen through its semantics tree, after `@Before` has opened the game
 * from the hub. The board is read back from nodes tagged cell_<row>_<col>, and selection and hints
 * are read from each cell's state description. Where a test needs a known layout, `load` builds a
 * GameEngine from the given rows, sets it into the screen's GameViewModel by reflection, and
 * pushes its board into the private state flow so the UI redraws. `advance` moves both the Compose
 * clock and Robolectric's main looper, so delayed ViewModel work such as row collapse actually
 * runs.
 */
package net.lantevik.numbermatch.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.MutableStateFlow
import net.lantevik.numbermatch.MainActivity
import net.lantevik.numbermatch.game.GameEngine
import net.lantevik.numbermatch.game.Position
import net.lantevik.numbermatch.gameViewModel
import net.lantevik.numbermatch.openGame
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class NumberMatchScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun open() = openGame(rule, "Number Match")

    /** The digits the screen shows, row by row (empty cells are null). */
    private fun board(): List<List<Int?>> {
        // Matches only nodes whose test tag starts with "cell_"; a node with no tag gives null,
        // which fails the `== true` check.
        val cells = rule.onAllNodes(SemanticsMatcher("cell") {
            it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("cell_") == true
        }).fetchSemanticsNodes().associate { node ->
            val (_, r, c) = node.config[SemanticsProperties.TestTag].split("_")
            // A cell without a Text property, or whose text is not a number, maps to null, which
            // is how empty cells are represented.
            Position(r.toInt(), c.toInt()) to node.config.getOrNull(SemanticsProperties.Text)
                ?.joinToString("")?.toIntOrNull()
        }
        // The row count is the highest row index plus one, so no cells at all gives -1 + 1 = 0
        // rows.
        val rows = (cells.keys.maxOfOrNull { it.row } ?: -1) + 1
        // Rows are always 9 wide, and positions with no node read as null. A row holding three
        // cells is therefore padded with six nulls.
        return List(rows) { r -> List(9) { c -> cells[Position(r, c)] } }
    }

    private fun digits() = board().flatten().count { it != null }

    private fun cell(r: Int, c: Int) = rule.onNodeWithTag("cell_${r}_$c")

    private fun state(r: Int, c: Int) =
        cell(r, c).fetchSemanticsNode().config.getOrNull(SemanticsProperties.StateDescription)

    /**
     * The match is on the exact text, so the assertion fails for any other score.
     */
    private fun score(value: Int) = rule.onNodeWithText("Score: $value").assertExists()

    /** Puts a known board into the running game's ViewModel (the deal is random). */
    @Suppress("UNCHECKED_CAST")
    private fun load(vararg rows: List<Int?>) = rule.runOnIdle {
        val vm = rule.activity.gameViewModel<GameViewModel>()
        val engine = GameEngine(rows.toList())
        // `runOnIdle` runs this on the UI thread once the UI is idle; the engine is swapped before
        // the flow update below, so that taps after `load` act on the new engine.
        GameViewModel::class.java.getDeclaredField("engine").apply { isAccessible = true }.set(vm, engine)
        val flow = GameViewModel::class.java.getDeclaredField("_uiState")
            .apply { isAccessible = true }.get(vm) as MutableStateFlow<BoardUiState>
        // `copy` keeps the other fields, such as score, and replaces only the board, which is
        // converted to lists of the engine's rows.
        flow.value = flow.value.copy(board = engine.board.map { it.toList() })
    }

    private fun advance(ms: Long) {
        rule.mainClock.advanceTimeBy(ms)
        // The ViewModel's delays run on the main looper, whose clock Robolectric holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Recomposes with whatever state the looper work produced before the caller asserts.
        rule.waitForIdle()
    }

    @Test
    fun newGameOnOpenDealsEasyBoard() {
        // An Easy deal shows 32 digits.
        assertEquals(32, digits())
        score(0)
        rule.onNodeWithText("Easy").assertIsSelected()
    }

    @Test
    fun tapSelectsAndSecondTapDeselects() {
        cell(0, 0).performClick()
        assertEquals("Selected", state(0, 0))
        cell(0, 0).performClick()
        assertEquals("", state(0, 0))
    }

    @Test
    fun matchScoresAndEmptyRowCollapses() {
        // 3 + 7 = 10 forms a pair and scores 10. Row 0 then empties, and after 1500 ms it
        // collapses, so [5, 5, 2] moves up to row 0, padded to 9 columns. The equal 5s then score
        // 20 in total, but since 2 remains, the row stays as [null, null, 2].
        load(listOf(3, 7), listOf(5, 5, 2))
        cell(0, 0).performClick()
        cell(0, 1).performClick()
        score(10)
        advance(1500)
        assertEquals(listOf(listOf(5, 5, 2) + List(6) { null }), board())
        cell(0, 0).performClick()
        cell(0, 1).performClick()
        score(20)
        assertEquals(listOf(null, null, 2), board()[0].take(3))
    }

    @Test
    fun nonMatchingOrBlockedSecondTapReselects() {
        // 1 and 2 do not match, so the second tap moves the selection to (0,1). The two 1s are
        // equal, but the 2 lies between them, so the selection moves to (0,2) instead. The score
        // stays 0 in both cases.
        load(listOf(1, 2, 1))
        cell(0, 0).performClick()
        cell(0, 1).performClick()
        assertEquals(listOf("", "Selected"), listOf(state(0, 0), state(0, 1)))
        cell(0, 0).performClick()
        cell(0, 2).performClick()
        assertEquals(listOf("", "Selected"), listOf(state(0, 0), state(0, 2)))
        score(0)
    }

    @Test
    fun hintShowsAPairOrFlagsPlus() {
        val shown = board()
        // On a random deal, Hint must mark exactly two cells with the state "Hint", and an engine
        // built from the shown board must confirm that they match.
        rule.onNodeWithText("Hint").performClick()
        val hinted = shown.indices.flatMap { r -> (0 until 9).map { Position(r, it) } }
            .filter { state(it.row, it.col) == "Hint" }
        assertEquals(2, hinted.size)
        assertTrue(GameEngine(shown).canMatch(hinted[0], hinted[1]))

        // On a board whose only digits 1 and 2 cannot pair, Hint selects the "+" button instead.
        load(listOf(1, 2))
        rule.onNodeWithText("Hint").performClick()
        rule.onNodeWithText("+").assertIsSelected()
    }

    @Test
    fun plusAppendsRemainingDigits() {
        // "+" appends the remaining digits 1 and 2 after the last cell, skipping the empty one, so
        // positions 3 and 4 become 1 and 2.
        load(listOf(1, null, 2))
        rule.onNodeWithText("+").performClick()
        assertEquals(listOf(1, null, 2, 1, 2), board()[0].take(5))
    }

    @Test
    fun restartDealsNewGame() {
        load(listOf(5, 5, 3))
        cell(0, 0).performClick()
        cell(0, 1).performClick()
        score(10)
        // Restart brings the score back to 0 and deals a fresh Easy board of 32 digits.
        rule.onNodeWithText("Restart").performClick()
        score(0)
        assertEquals(32, digits())
    }

    @Test
    fun difficultyDealsBoardOfItsSize() {
        // Medium and Hard each add 9 digits, one full row: 32, 41, 50.
        rule.onNodeWithText("Medium").performClick()
        assertEquals(41, digits())
        rule.onNodeWithText("Hard").performClick()
        assertEquals(50, digits())
        rule.onNodeWithText("Hard").assertIsSelected()
    }

    @Test
    fun clearingBoardShowsWinDialog() {
        // 4 + 6 = 10 clears the only two digits, which shows the win dialog.
        load(listOf(4, 6))
        cell(0, 0).performClick()
        cell(0, 1).performClick()
        rule.onNodeWithText("You won!").assertExists()
        // The screen has its own Restart button, so the click is limited to the one inside the
        // dialog.
        rule.onNode(hasText("Restart") and hasAnyAncestor(isDialog())).performClick()
        // The new deal is awaited by polling for 32 digits, for up to 3 seconds.
        rule.waitUntil(3_000) { digits() == 32 }
        rule.onNodeWithText("You won!").assertDoesNotExist()
    }

    @Test
    fun backReturnsToHub() {
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("Game Hub").assertExists()
    }
}

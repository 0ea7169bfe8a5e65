/*
 * Checks the Minesweeper screen against a second engine built with the same size, mine count and
 * seed, so the test knows where every mine is without reading the screen. Each tap goes to the
 * screen cell and to the twin alike, which keeps the two in step. assertBoardMatchesTwin then
 * compares the numbers shown on screen with the twin's revealed counts. Cells are the children of
 * the one vertically scrollable node, in row-major order, nine to a row on the Beginner board.
 */
package net.lantevik.minesweeper

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.lantevik.minesweeper.game.Cell
import net.lantevik.minesweeper.game.CellState
import net.lantevik.minesweeper.game.MinesweeperEngine
import net.lantevik.numbermatch.MainActivity
import net.lantevik.numbermatch.openGame
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class MinesweeperScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // The screen deals Beginner with seed 1234, so a twin engine knows its layout.
    private val twin = MinesweeperEngine(width = 9, height = 9, mines = 10, seed = 1234L)

    @Before
    fun open() = openGame(rule, "Minesweeper")

    // The board is the one vertical list on the screen (the difficulty chips scroll sideways).
    private fun board() = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    /**
     * Child index y * 9 + x holds only for the 9-wide Beginner board and needs every cell composed
     * as a child.
     */
    private fun cell(x: Int, y: Int) = board().onChildAt(y * 9 + x)

    private fun first(predicate: (Cell) -> Boolean) =
        twin.board.flatten().indexOfFirst { it.state == CellState.HIDDEN && predicate(it) }.let { it % 9 to it / 9 }

    private fun tap(at: Pair<Int, Int>) {
        cell(at.first, at.second).performClick()
        // Mirrors the tap on the twin so later picks and comparisons see the same opened cells as
        // the screen.
        twin.reveal(at.first, at.second)
    }

    // Shown numbers must be exactly the twin's revealed counts, so the tapped cell and no other opened.
    private fun assertBoardMatchesTwin() {
        val shown = board().onChildren().fetchSemanticsNodes()
            .map { node -> node.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        val expected = twin.board.flatten()
            .map { if (it.state == CellState.REVEALED && !it.isMine && it.adjacentMines > 0) it.adjacentMines.toString() else null }
        assertEquals(expected, shown)
    }

    private fun assertDialogAfterDelay(title: String, text: String) {
        // The end dialogs appear only once the test clock has moved on 2100 ms.
        rule.mainClock.advanceTimeBy(2100)
        rule.onNodeWithText(title).assertIsDisplayed()
        rule.onNodeWithText(text).assertIsDisplayed()
    }

    @Test
    fun tapRevealsTheTappedCellAndAZeroOpensItsArea() {
        // A zero floods open the cells around it; the second tap then picks a numbered cell still
        // hidden after the flood, which must open alone.
        tap(first { !it.isMine && it.adjacentMines == 0 })
        assertBoardMatchesTwin()
        tap(first { !it.isMine && it.adjacentMines > 0 })
        assertBoardMatchesTwin()
    }

    @Test
    fun longPressFlagsAndUnflags() {
        // The mine counter starts at 10 and a flag lowers it by one; a second long press removes
        // the flag.
        rule.onNodeWithText("10").assertIsDisplayed()
        cell(4, 0).performTouchInput { longClick() }
        rule.onNodeWithText("9").assertIsDisplayed()
        cell(4, 0).performTouchInput { longClick() }
        rule.onNodeWithText("10").assertIsDisplayed()
    }

    @Test
    fun hittingAMineShowsTheLossDialogAndPlayAgainStartsOver() {
        tap(first { it.isMine })
        assertDialogAfterDelay("Game Over", "You hit a mine.")
        rule.onNodeWithText("Play again").performClick()
        rule.onNodeWithText("Game Over").assertDoesNotExist()
        // Play again re-deals the seeded layout, so the expected board is a reset twin, with every
        // cell hidden and no text.
        twin.reset()
        assertBoardMatchesTwin()
    }

    @Test
    fun clearingTheBoardShowsTheWinDialog() {
        // Each pass opens the first hidden safe cell; a flood may open several at once, so the
        // loop ends when the twin has no hidden safe cell left.
        while (twin.board.flatten().any { !it.isMine && it.state == CellState.HIDDEN }) {
            tap(first { !it.isMine })
        }
        assertDialogAfterDelay("You Win!", "Board cleared.")
    }

    @Test
    fun restartDealsAFreshBoard() {
        tap(first { !it.isMine && it.adjacentMines == 0 })
        rule.onNodeWithText("Restart").performClick()
        twin.reset()
        assertBoardMatchesTwin()
    }

    @Test
    fun difficultyChangeAsksFirstAndCancelKeepsTheGame() {
        tap(first { !it.isMine && it.adjacentMines == 0 })
        // Picking another difficulty after play asks first, and Cancel leaves the opened cells as
        // they were.
        rule.onNodeWithText("INTERMEDIATE").performClick()
        rule.onNodeWithText("Cancel").performClick()
        assertBoardMatchesTwin()

        listOf(Triple("INTERMEDIATE", 12, "24"), Triple("EXPERT", 16, "40"), Triple("BEGINNER", 9, "10"))
            .forEach { (label, columns, mines) ->
                rule.onNodeWithText(label).performClick()
                rule.onNodeWithText("Changing difficulty starts a new game.").assertIsDisplayed()
                rule.onNodeWithText("Confirm").performClick()
                // Boards are square here: 12×12 = 144 cells for Intermediate and 16×16 = 256 for
                // Expert, with 24 and 40 mines on the counter.
                assertEquals(columns * columns, board().onChildren().fetchSemanticsNodes().size)
                rule.onNodeWithText(mines).assertIsDisplayed()
            }
    }

    @Test
    fun helpOpensAndCloses() {
        rule.onNodeWithText("Help").performClick()
        rule.onNodeWithText("How to Play: Minesweeper").assertIsDisplayed()
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("How to Play: Minesweeper").assertDoesNotExist()
    }

    @Test
    fun backReturnsToTheHub() {
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("Game Hub").assertIsDisplayed()
    }
}

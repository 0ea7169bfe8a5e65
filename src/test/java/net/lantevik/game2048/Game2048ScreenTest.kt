/*
 * Runs the 2048 screen under Robolectric at a fixed 411×891 dp size, opening it from the hub and
 * steering it with real swipes and clicks. The engine property reaches into the screen's ViewModel
 * by reflection. This lets tests plant exact boards with setBoard, which writes into the engine's
 * own arrays in place before each drag. Results are read both from engine.board and from the Score
 * and Best cards on screen. End-of-game dialogs appear only after the test clock is advanced.
 */
package net.lantevik.game2048

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.lantevik.game2048.game.Game2048Engine
import net.lantevik.game2048.ui.Game2048ViewModel
import net.lantevik.numbermatch.MainActivity
import net.lantevik.numbermatch.gameViewModel
import net.lantevik.numbermatch.openGame
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class Game2048ScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** The engine behind the open screen (its ViewModel lives in the navigation back stack entry). */
    private val engine: Game2048Engine
        get() {
            val vm = rule.activity.gameViewModel<Game2048ViewModel>()
            // The field is private, so it is read by name with access forced; renaming it in the
            // ViewModel breaks every test here.
            return vm.javaClass.getDeclaredField("engine").apply { isAccessible = true }.get(vm) as Game2048Engine
        }

    /**
     * Counts non-zero cells; after a move that merges, two tiles means the merged tile plus one
     * newly spawned tile.
     */
    private fun tiles() = engine.board.sumOf { row -> row.count { it != 0 } }

    /** Rows of space-separated values, top first; missing rows are empty. */
    private fun setBoard(vararg rows: String) = engine.board.forEachIndexed { r, row ->
        (rows.getOrNull(r)?.split(" ")?.map(String::toInt) ?: List(4) { 0 }).forEachIndexed { c, v -> row[c] = v }
    }

    /** A drag of 60 px over the board: above the 36 px threshold once, not twice. */
    private fun drag(dx: Float, dy: Float) {
        // The drag starts 100 dp below the bottom of the difficulty chip, horizontally centred, so
        // it lands on the board rather than on the controls.
        val chipsBottom = rule.onNodeWithText("Easy (1024)").getBoundsInRoot().bottom
        rule.onRoot().performTouchInput {
            val start = Offset(centerX, chipsBottom.toPx() + 100.dp.toPx())
            swipe(start, start + Offset(dx, dy))
        }
        // Lets the swipe's move and recomposition settle before asserts read the board.
        rule.waitForIdle()
    }

    /**
     * Assumes each card holds its label and then its value, so child 1 of the label's parent is
     * the value text.
     */
    private fun card(label: String) = rule.onNodeWithText(label).onParent().onChildAt(1)

    private fun open() = openGame(rule, "2048")

    @Test
    fun newBoardHasTwoTiles() {
        open()
        // Every node showing exactly 2 or 4 is counted, so this also requires that no other
        // visible text reads 2 or 4.
        assertEquals(2, rule.onAllNodes(hasText("2") or hasText("4")).fetchSemanticsNodes().size)
        assertEquals(2, tiles())
        card("Score").assertTextEquals("0")
    }

    @Test
    fun swipesMoveAndMergeInAllFourDirections() {
        open()
        // Each case merges two 2s into a 4 against the wall the swipe points at. The board is
        // replanted each time but the score carries on, so it reads 4, 8, 12, 16.
        listOf(
            Triple(arrayOf("0 0 2 2"), Offset(-60f, 0f), 0 to 0),
            Triple(arrayOf("2 2 0 0"), Offset(60f, 0f), 0 to 3),
            Triple(arrayOf("0 0 0 0", "0 0 0 0", "0 2 0 0", "0 2 0 0"), Offset(0f, -60f), 0 to 1),
            Triple(arrayOf("0 2 0 0", "0 2 0 0"), Offset(0f, 60f), 3 to 1),
        ).forEachIndexed { i, (rows, delta, cell) ->
            setBoard(*rows)
            drag(delta.x, delta.y)
            // The cell pair is (row, column); for example, an upward swipe of column 1 lands the 4
            // at row 0.
            assertEquals(4, engine.board[cell.first][cell.second])
            assertEquals(2, tiles())
            card("Score").assertTextEquals("${4 * (i + 1)}")
        }
    }

    @Test
    fun bestKeepsTheHighestScore() {
        open()
        setBoard("0 0 2 2")
        drag(-60f, 0f)
        card("Best").assertTextEquals("4")
        rule.onNodeWithText("Restart").performClick()
        card("Score").assertTextEquals("0")
        // Restart zeroes the score, but Best keeps the highest score reached.
        card("Best").assertTextEquals("4")
    }

    @Test
    fun restartDealsANewBoard() {
        open()
        // The second row has no equal neighbours, so only the first row merges and the score is
        // exactly 4.
        setBoard("0 0 2 2", "2 4 8 16")
        drag(-60f, 0f)
        card("Score").assertTextEquals("4")
        rule.onNodeWithText("Restart").performClick()
        rule.waitForIdle()
        assertEquals(2, tiles())
        card("Score").assertTextEquals("0")
    }

    @Test
    fun easyModeRestartsWithTarget1024() {
        open()
        setBoard("2 4 8 16", "4 8 16 32")
        // Picking Easy deals a fresh two-tile board with a target of 1024.
        rule.onNodeWithText("Easy (1024)").performClick()
        rule.waitForIdle()
        assertEquals(2, tiles())
        setBoard("512 512 0 0")
        drag(-60f, 0f)
        // The win dialog shows only once the test clock has moved past its delay.
        rule.mainClock.advanceTimeBy(2500)
        rule.onNodeWithText("You reached 1024!").assertIsDisplayed()
    }

    @Test
    fun reachingTheTargetShowsDialogAndPlayGoesOn() {
        open()
        setBoard("1024 1024 0 0")
        drag(-60f, 0f)
        rule.mainClock.advanceTimeBy(2500)
        rule.onNodeWithText("You reached 2048!").assertIsDisplayed()
        rule.onNodeWithText("OK").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("You reached 2048!").assertDoesNotExist()
        setBoard("2048 0 0 0")
        drag(60f, 0f)
        // Play continues past the target: the 2048 tile slides to the right edge, and with no
        // merge the score stays 2048.
        assertEquals(2048, engine.board[0][3])
        card("Score").assertTextEquals("2048")
    }

    @Test
    fun fullBoardWithNoMoveShowsGameOver() {
        open()
        // A rightward swipe fills the last gap, giving a bottom row of new, 16, 8, 16. Whether the
        // new tile at (3,0) is 2 or 4, its neighbours are 8 above and 16 to the right. No two
        // neighbours anywhere are equal, so no move is left.
        setBoard("2 4 2 4", "4 2 4 2", "8 4 2 4", "16 8 16 0")
        drag(60f, 0f)
        rule.mainClock.advanceTimeBy(2500)
        rule.onNodeWithText("Game Over").assertIsDisplayed()
        rule.onNodeWithText("Try again?").assertIsDisplayed()
    }

    @Test
    fun helpOpensTheHelpDialog() {
        open()
        rule.onNodeWithText("Help").performClick()
        rule.onNodeWithText("How to Play: 2048").assertIsDisplayed()
    }

    @Test
    fun backReturnsToHub() {
        open()
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("Game Hub").assertIsDisplayed()
    }
}

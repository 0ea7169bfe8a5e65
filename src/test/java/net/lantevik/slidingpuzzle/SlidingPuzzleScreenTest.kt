/*
 * Tests the sliding puzzle screen opened from the hub, holding its SlidingPuzzleViewModel so that
 * tests can read `uiState` and also make moves through `onTileTapped` directly. The board is a
 * list of tile numbers in reading order, with 0 as the gap. Because tiles are located by geometry
 * rather than by node, `tapCell` computes screen coordinates for them. `solved4` is the solved 4x4
 * layout: tiles 1 to 15 followed by the gap.
 */
package net.lantevik.slidingpuzzle

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.lantevik.numbermatch.MainActivity
import net.lantevik.numbermatch.gameViewModel
import net.lantevik.numbermatch.openGame
import net.lantevik.slidingpuzzle.game.GridSize
import net.lantevik.slidingpuzzle.game.SlidingPuzzleEngine
import net.lantevik.slidingpuzzle.ui.SlidingPuzzleViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SlidingPuzzleScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var vm: SlidingPuzzleViewModel
    /**
     * A getter, so each access reads the state current after the latest action.
     */
    private val state get() = vm.uiState.value
    private val solved4 = (1..15).toList() + 0

    @Before
    fun open() {
        openGame(rule, "Sliding Puzzle")
        vm = rule.activity.gameViewModel()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()

    /** Taps the board cell at [index]: the board is the square above New Game, inset by 12 + 8 dp. */
    private fun tapCell(index: Int) {
        val n = state.gridSize.n
        val bottom = rule.onNodeWithText("New Game").fetchSemanticsNode().boundsInRoot.top
        val width = rule.onRoot().fetchSemanticsNode().size.width
        with(rule.density) {
            val side = width - 40.dp.toPx()
            val cell = side / n
            val left = 20.dp.toPx()
            val top = bottom - 20.dp.toPx() - side
            rule.onRoot().performTouchInput { click(Offset(left + (index % n + 0.5f) * cell, top + (index / n + 0.5f) * cell)) }
        }
        rule.waitForIdle()
    }

    /** A cell next to the gap, in the gap's row. */
    private fun neighbourOfGap(): Int {
        val gap = state.board.indexOf(0)
        // A gap in column 0 takes its right neighbour, and any other gap its left one, so the
        // result always stays in the gap's row and is adjacent to it.
        return if (gap % state.gridSize.n == 0) gap + 1 else gap - 1
    }

    @Test
    fun opensAShuffled4x4BoardWithAnImage() {
        rule.onNodeWithText("4x4").assertIsSelected()
        shows("Moves")
        shows("0")
        // The sorted board is 0..15; dropping the 0 and appending it again equals `solved4` only
        // if each tile appears exactly once. The second check requires that the shuffle did not
        // land on the solved order.
        assertEquals(solved4, state.board.sorted().drop(1) + 0)
        assertNotEquals(solved4, state.board)
        // The shown image must be a resource whose entry name starts with "puzzle_".
        assertTrue(rule.activity.resources.getResourceEntryName(state.selectedImageResId).startsWith("puzzle_"))
    }

    @Test
    fun tapNextToTheGapSlidesTheTileAndTapElsewhereDoesNothing() {
        val board = state.board
        val gap = board.indexOf(0)
        // Tapping the gap itself, and then a cell more than one step away (Manhattan distance
        // greater than 1), must both leave the board unchanged.
        tapCell(gap)
        val far = board.indices.first { kotlin.math.abs(it % 4 - gap % 4) + kotlin.math.abs(it / 4 - gap / 4) > 1 }
        tapCell(far)
        assertEquals(board, state.board)
        val cell = neighbourOfGap()
        tapCell(cell)
        // The tapped tile moves into the gap, its old cell becomes the gap, and the move counter
        // shows 1.
        assertEquals(board[cell], state.board[gap])
        assertEquals(0, state.board[cell])
        shows("1")
    }

    @Test
    fun shuffleDealsANewBoard() {
        // A move is made first, so Shuffle also has a non-zero counter to reset back to 0.
        vm.onTileTapped(state.board[neighbourOfGap()])
        val board = state.board
        click("Shuffle")
        shows("0")
        assertNotEquals(board, state.board)
        assertNotEquals(solved4, state.board)
    }

    @Test
    fun nextImageChangesTheImageAndKeepsTheBoard() {
        val before = state
        click("Next Image")
        assertNotEquals(before.selectedImageResId, state.selectedImageResId)
        assertEquals(before.board, state.board)
    }

    @Test
    fun gridSizeSwitchesBetween3x3And4x4() {
        click("3x3")
        rule.onNodeWithText("3x3").assertIsSelected()
        assertEquals(GridSize.THREE, state.gridSize)
        assertEquals((0..8).toList(), state.board.sorted())
        click("4x4")
        assertEquals(16, state.board.size)
    }

    @Test
    fun newGameStartsOver() {
        val first = state.board
        // After a move, New Game restores the board dealt when the screen opened, not a fresh
        // shuffle.
        vm.onTileTapped(state.board[neighbourOfGap()])
        click("New Game")
        shows("0")
        assertEquals(first, state.board)
    }

    @Test
    fun solvingShowsTheDialogWithTheMovesAndPlayAgain() {
        // The engine's `lastShuffleTileMoves` is read by reflection. Tapping the same tiles in
        // reverse order undoes the shuffle. All but the last are replayed through the ViewModel;
        // the last is tapped on screen, so that the solving move goes through the UI.
        val engine = SlidingPuzzleViewModel::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(vm) as SlidingPuzzleEngine
        val undo = engine.lastShuffleTileMoves.reversed()
        undo.dropLast(1).forEach { vm.onTileTapped(it) }
        tapCell(state.board.indexOf(undo.last()))
        assertEquals(solved4, state.board)
        // The Solved! dialog is only checked after 2100 ms on the Compose clock.
        rule.mainClock.advanceTimeBy(2100)
        shows("Solved!")
        // The reported count equals the number of undo moves, since every replayed tap is counted.
        shows("Puzzle solved in ${undo.size} moves.")
        // Play Again closes the dialog, resets moves to 0 and deals a new unsolved board.
        click("Play Again!")
        rule.onNodeWithText("Solved!").assertDoesNotExist()
        assertEquals(0, state.moves)
        assertNotEquals(solved4, state.board)
    }

    @Test
    fun helpOpensAndCloses() {
        click("Help")
        shows("How to Play: Sliding Puzzle")
        click("Close")
        rule.onNodeWithText("How to Play: Sliding Puzzle").assertDoesNotExist()
    }

    @Test
    fun backReturnsToTheHub() {
        click("Back")
        shows("Game Hub")
    }
}

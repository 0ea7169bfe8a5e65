/*
 * Drives the Sudoku screen opened from the hub, reading each cell node (tagged cell_<row>_<col>)
 * for its digits and its state description, which carries words such as Given, Selected and
 * Conflict. Because puzzle generation is asynchronous, `awaitPuzzle` waits for the "Generating
 * puzzle…" text to disappear after each opening, difficulty change or new game. The solver is run
 * on the read givens to find correct digits. One test occupies every Dispatchers.Default worker to
 * hold generation back while input arrives.
 */
package net.lantevik.sudoku

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import net.lantevik.numbermatch.MainActivity
import net.lantevik.numbermatch.gameViewModel
import net.lantevik.numbermatch.openGame
import net.lantevik.sudoku.game.SudokuDifficulty
import net.lantevik.sudoku.game.SudokuSolver
import net.lantevik.sudoku.ui.SudokuViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SudokuScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun open() = openGame(rule, "Sudoku").also { awaitPuzzle() }

    private fun awaitPuzzle() {
        rule.waitForIdle()
        // The bound is long because generation may take a while under the test host. `waitForIdle`
        // first lets the generating text appear.
        rule.waitUntil(120_000) { rule.onAllNodes(hasText("Generating puzzle…")).fetchSemanticsNodes().isEmpty() }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Index i maps to row i / 9 and column i % 9, so 40 becomes cell_4_4.
     */
    private fun cell(i: Int) = rule.onNodeWithTag("cell_${i / 9}_${i % 9}")

    /**
     * A cell may expose several text entries, such as note slots, some of them empty; the callers
     * filter or require a single entry.
     */
    private fun texts(i: Int) = cell(i).fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun state(i: Int) = cell(i).fetchSemanticsNode().config.getOrNull(SemanticsProperties.StateDescription).orEmpty()

    /**
     * A cell counts as a digit only when it has exactly one text entry; otherwise it reads 0.
     */
    private fun board() = IntArray(81) { i -> texts(i).singleOrNull()?.toInt() ?: 0 }

    /**
     * Only cells whose state description contains "Given" contribute, which separates clues from
     * digits the player entered.
     */
    private fun givens() = IntArray(81) { i -> if ("Given" in state(i)) texts(i).single().toInt() else 0 }

    private fun digit(d: Int) =
        rule.onNode(hasText("$d") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performScrollTo().performClick()

    private fun select(i: Int) = cell(i).performScrollTo().performClick()

    @Test
    fun opensWithAnEasyRandomPuzzle() {
        open()
        rule.onNodeWithText("Easy").assertIsSelected()
        rule.onNodeWithText("Random").assertIsSelected()
        // An Easy puzzle shows 39 to 43 givens.
        assertTrue(givens().count { it != 0 } in 39..43)
    }

    @Test
    fun difficultyAndTheDailyPuzzleThatStaysTheSame() {
        open()
        click("Medium")
        awaitPuzzle()
        rule.onNodeWithText("Medium").assertIsSelected()
        assertTrue(givens().count { it != 0 } in 33..37)
        // With Daily selected, New game must deal the very same givens.
        click("Daily")
        awaitPuzzle()
        rule.onNodeWithText("Puzzle of", substring = true).assertIsDisplayed()
        val daily = givens()
        click("New game")
        awaitPuzzle()
        assertArrayEquals(daily, givens())
    }

    @Test
    fun quickChoicesDealOnlyTheLastAndInputWaitsForIt() {
        open()
        val vm = rule.activity.gameViewModel<SudokuViewModel>()
        // Every Default worker waits at the gate, so generation can't finish before the digit comes.
        val workers = maxOf(2, Runtime.getRuntime().availableProcessors())
        val started = CountDownLatch(workers)
        val gate = CountDownLatch(1)
        repeat(workers) { Dispatchers.Default.dispatch(EmptyCoroutineContext) { started.countDown(); gate.await() } }
        started.await()
        // Hard is chosen, then immediately replaced by Medium, and a digit is entered while
        // generation is blocked.
        vm.onDifficultySelected(SudokuDifficulty.HARD)
        vm.onDifficultySelected(SudokuDifficulty.MEDIUM)
        vm.onDigit(5)
        // `isGenerating` is read before the gate opens, so it must still be true.
        val generating = vm.uiState.value.isGenerating
        gate.countDown()
        assertTrue(generating)
        awaitPuzzle()
        // After the wait, the puzzle shown must still be the Medium one, with 33 to 37 givens.
        Thread.sleep(3_000) // time for the Hard puzzle to finish, had it not been cancelled
        rule.waitForIdle()
        rule.onNodeWithText("Medium").assertIsSelected()
        assertTrue(givens().count { it != 0 } in 33..37)
    }

    @Test
    fun aDigitIsEnteredButAClashOrAGivenRefusesIt() {
        open()
        val givens = givens()
        val solution = SudokuSolver.solve(givens)!!
        val empty = givens.indexOfFirst { it == 0 }
        val given = givens.indexOfFirst { it != 0 }
        // Takes the first non-zero given in the empty cell's row, whose cells start at empty / 9 *
        // 9. For empty = 12, that is cells 9 to 17.
        val clash = (0 until 9).map { givens[empty / 9 * 9 + it] }.first { it != 0 }
        select(empty)
        assertEquals("Selected", state(empty))
        digit(clash)
        // The clashing digit is refused and the cell stays empty.
        assertEquals(0, board()[empty])
        digit(solution[empty])
        assertEquals(solution[empty], board()[empty])
        select(given)
        // A given refuses input, so the board equals the givens plus the one correct digit.
        digit(solution[empty])
        assertArrayEquals(board(), givens.also { it[empty] = solution[empty] })
    }

    @Test
    fun notesAndAutoNotes() {
        open()
        val givens = givens()
        val empty = givens.indexOfFirst { it == 0 }
        select(empty)
        click("Notes")
        digit(2)
        digit(7)
        assertEquals(listOf("2", "7"), texts(empty).filter { it.isNotEmpty() })
        click("Auto notes")
        // Auto notes replace the manual 2 and 7 with every digit absent from the cell's row,
        // column and box.
        assertEquals((1..9).filter { it !in peers(givens, empty) }.map { "$it" }, texts(empty).filter { it.isNotEmpty() })
    }

    /**
     * j / 27 picks the band of three rows and j % 9 / 3 the stack of three columns; together they
     * pick the box. For i = 40, the peers are row 4, column 4 and rows 3 to 5 across columns 3 to
     * 5. The set also includes the cell's own value, which is 0 here.
     */
    private fun peers(board: IntArray, i: Int) = (0 until 81).filter { j ->
        j / 9 == i / 9 || j % 9 == i % 9 || (j / 27 == i / 27 && j % 9 / 3 == i % 9 / 3)
    }.map { board[it] }.toSet()

    @Test
    fun eraseClearsAnEnteredDigit() {
        open()
        val givens = givens()
        val empty = givens.indexOfFirst { it == 0 }
        select(empty)
        digit(SudokuSolver.solve(givens)!![empty])
        click("Erase")
        assertArrayEquals(givens, board())
    }

    @Test
    fun hintFillsTheSelectedCellAndSaysWhich() {
        open()
        val givens = givens()
        // The hint message uses 1-based coordinates, so index 80 reads as row 9, column 9.
        val empty = givens.indexOfLast { it == 0 }
        val digit = SudokuSolver.solve(givens)!![empty]
        select(empty)
        click("Hint")
        assertEquals(digit, board()[empty])
        rule.onNodeWithText("Hint: row ${empty / 9 + 1}, column ${empty % 9 + 1} should be $digit.").assertIsDisplayed()
    }

    @Test
    fun conflictsAreShownWhileCheckMistakesIsOn() {
        open()
        val givens = givens()
        val solution = SudokuSolver.solve(givens)!!
        // A wrong digit that clashes with nothing yet, in a row where the hint then puts the same digit.
        val (a, b) = (0 until 81).flatMap { a -> (0 until 81).map { a to it } }.first { (a, b) ->
            a != b && a / 9 == b / 9 && givens[a] == 0 && givens[b] == 0 && solution[b] !in peers(givens, a)
        }
        select(a)
        digit(solution[b])
        select(b)
        click("Hint")
        assertTrue("Conflict" in state(a) && "Conflict" in state(b))
        click("Check mistakes")
        assertFalse("Conflict" in state(a))
    }

    @Test
    fun theTimerRuns() {
        open()
        rule.onNodeWithText("Time 00:00").assertIsDisplayed()
        select(givens().indexOfFirst { it == 0 })
        // Idling the main looper for 3 seconds lets the timer run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        rule.onNodeWithText("Time 00:00").assertDoesNotExist()
        // After 3 seconds the label must have changed but still read under 10 seconds.
        rule.onNodeWithText("Time 00:0", substring = true).assertIsDisplayed()
    }

    @Test
    fun aSolvedBoardShowsTheDialogAndTheStatsOutliveTheScreen() {
        open()
        // One Hint per empty cell fills the board.
        repeat(givens().count { it == 0 }) { click("Hint") }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Solved!")).fetchSemanticsNodes().isNotEmpty() }
        // The stats count solves by mode.
        rule.onNodeWithText("Solved 1 (Random 1, Daily 0)").assertExists()
        rule.onNode(hasText("Back") and hasAnyAncestor(isDialog())).performClick()
        rule.mainClock.advanceTimeBy(1_000)
        // The last Play node must be displayed, showing that the screen returned to the hub.
        rule.onAllNodesWithText("Play").onLast().assertIsDisplayed()
        open()
        // Reopening Sudoku from the hub still shows the count of 1.
        rule.onNodeWithText("Solved 1 (Random 1, Daily 0)").assertExists()
    }

    @Test
    fun newGameDealsAnotherPuzzle() {
        open()
        val before = givens()
        click("New game")
        awaitPuzzle()
        // The arrays are compared as lists, because `assertNotEquals` on two IntArrays would only
        // compare identity.
        assertNotEquals(before.toList(), givens().toList())
    }

    @Test
    fun helpOpensAndBackReturnsToTheHub() {
        open()
        rule.onNodeWithText("Help").performClick()
        rule.onNodeWithText("How to Play: Sudoku").assertIsDisplayed()
        rule.onNodeWithText("Close").performClick()
        // The test waits up to 5 seconds for the help dialog to leave the tree before pressing
        // Back.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("How to Play: Sudoku")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Back").performClick()
        rule.onAllNodesWithText("Play").onLast().assertIsDisplayed()
    }
}

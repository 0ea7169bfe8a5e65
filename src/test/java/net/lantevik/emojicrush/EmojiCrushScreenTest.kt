/*
 * Checks the Emoji Crush screen against a second EmojiCrushEngine, the twin, which is given every
 * swap, power, level change and reset that the screen receives. The twin's state therefore says
 * what the screen must show. The same inputs keep the game and the twin in step, and
 * assertShowsTwin compares the on-screen score, moves, level and goal counts with the twin. Time
 * is moved by hand: taps wait out the double-tap window, and each move waits for the twin's
 * resolve frames.
 */
package net.lantevik.emojicrush

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import net.lantevik.emojicrush.game.Difficulty
import net.lantevik.emojicrush.game.EmojiCrushEngine
import net.lantevik.emojicrush.game.GameStatus
import net.lantevik.emojicrush.game.Match3State
import net.lantevik.emojicrush.game.Power
import net.lantevik.numbermatch.MainActivity
import net.lantevik.numbermatch.openGame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class EmojiCrushScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // The ViewModel deals Easy with seed 1234, so a twin engine given the same moves plays the same game.
    private var difficulty = Difficulty.EASY
    /**
     * Built with the difficulty field's starting value, EASY; pick later resets it to another
     * difficulty.
     */
    private val twin = EmojiCrushEngine(difficulty, seed = 1234L)

    @Before
    fun open() = openGame(rule, "Emoji Crush")

    private fun tile(x: Int, y: Int) = rule.onNodeWithTag("tile_${x}_$y")

    /** A single tap counts once the double-tap wait is over. */
    private fun tap(x: Int, y: Int) = tile(x, y).performClick().also { rule.mainClock.advanceTimeBy(350) }

    private fun assertShowsTwin() {
        val s = twin.state()
        // Each value is found as a text node with a sibling labelled Score, Moves or Level, so
        // each number is tied to its label.
        for ((label, value) in listOf("Score" to s.score, "Moves" to s.movesLeft, "Level" to s.level)) {
            rule.onNode(hasText("$value") and hasAnySibling(hasText(label))).assertExists()
        }
        // Every text containing a slash is taken as a goal counter, in screen order, and must
        // match the twin's goals written as collected/required, e.g. 3/20.
        val goals = rule.onAllNodes(hasText("/", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals(s.goals.map { "${it.collected}/${it.required}" }, goals)
    }

    private fun pick(difficulty: Difficulty) {
        // A chip label is the enum name with only the first letter in upper case, so HARD becomes
        // Hard. The field is updated too, so swaps tries moves on the new difficulty.
        rule.onNodeWithText(difficulty.name.lowercase().replaceFirstChar { it.uppercase() }).performClick()
        this.difficulty = difficulty
        twin.reset(difficulty)
    }

    /** Neighbour swaps that the engine takes on the twin's board, each with the state it leads to. */
    private fun swaps(): List<Pair<List<Int>, Match3State>> = (0 until 112).map { i ->
        if (i < 56) listOf(i % 7, i / 7, i % 7 + 1, i / 7) else listOf((i - 56) % 8, (i - 56) / 8, (i - 56) % 8, (i - 56) / 8 + 1)
    }.mapNotNull { s ->
        val trial = EmojiCrushEngine(difficulty, seed = 1L)
        // Candidates 0 to 55 pair a cell with its right neighbour, 7 per row over 8 rows, so i = 9
        // is (2,1) with (3,1). Candidates 56 to 111 pair a cell with the one below, so i = 65 is
        // (1,1) with (1,2). Each candidate runs on a throwaway engine loaded with the twin's
        // board, score, moves, status, level and goals, so trying it leaves the twin unchanged.
        twin.state().run { trial.setBoardForTest(board, score, movesLeft, status, level, goals) }
        if (trial.swap(s[0], s[1], s[2], s[3])) s to trial.state() else null
    }

    /** Swaps by a swipe or two taps, and on the twin, then lets the turn resolve. */
    private fun move(s: List<Int>, taps: Boolean = false): Boolean {
        // Taps select the first tile and then its neighbour; otherwise a swipe from the first
        // tile's centre goes one tile width or height toward the second.
        if (taps) {
            tap(s[0], s[1])
            tap(s[2], s[3])
        } else {
            tile(s[0], s[1]).performTouchInput {
                swipe(center, center + Offset((s[2] - s[0]) * width.toFloat(), (s[3] - s[1]) * height.toFloat()))
            }
        }
        // The twin makes the same swap, and the wait allows 330 ms for each resolve frame it
        // reports plus 300 ms, e.g. 1290 ms for three frames.
        return twin.swap(s[0], s[1], s[2], s[3]).also { pass(twin.consumeResolveFrames().size * 330L + 300) }
    }

    private fun pass(ms: Long) {
        // idleFor runs the Robolectric main looper forward by ms, and waitForIdle lets Compose
        // settle on the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    private fun playUntilOver(goalsWeight: Int) {
        // Each turn plays the candidate with the highest goalsWeight times goals collected. Weight
        // 1 picks the most goal progress, and weight -1 the least, which is how moves are run out.
        while (twin.state().status.let { it != GameStatus.WON && it != GameStatus.LOST }) {
            move(swaps().maxBy { (_, after) -> goalsWeight * after.goals.sumOf { it.collected } }.first)
        }
    }

    @Test
    fun levelOpensWithGoalsMovesAndABoard() {
        assertShowsTwin()
        tile(0, 0).assertIsDisplayed()
        tile(7, 7).assertIsDisplayed()
    }

    @Test
    fun tapSelectsAndTapAgainDeselects() {
        tap(2, 3)
        tile(2, 3).assertIsSelected()
        tap(2, 3)
        tile(2, 3).assertIsNotSelected()
    }

    @Test
    fun neighboursSwapByTapsAndTheMatchScoresAndSpendsAMove() {
        val (first, after) = swaps().first { (_, after) -> after.goals.any { it.collected > 0 } }
        assertTrue(move(first, taps = true))
        // One move from a fresh Easy level leaves 29 moves, so the level starts with 30.
        assertTrue(after.movesLeft == 29 && after.score > 0)
        assertShowsTwin()
    }

    @Test
    fun swapWithoutMatchIsRefusedAndNudged() {
        // (2, 3) and (3, 3) hold the same emoji on the seeded board, so swapping them matches nothing.
        val left = tile(2, 3).getBoundsInRoot().left
        // The swipe starts the nudge and the tile moves from its place. The twin refuses the same
        // swap, and after 300 ms the tile is back where it was.
        tile(2, 3).performTouchInput { swipe(center, center + Offset(width.toFloat(), 0f)) }
        assertNotEquals(left, tile(2, 3).getBoundsInRoot().left)
        assertFalse(twin.swap(2, 3, 3, 3))
        pass(300)
        assertEquals(left, tile(2, 3).getBoundsInRoot().left)
        assertShowsTwin()
    }

    @Test
    fun runOfFourMakesALinePowerThatADoubleTapFires() {
        // On the seeded Easy board these two swaps line up four in a row.
        move(listOf(3, 5, 3, 6))
        move(listOf(5, 1, 5, 2))
        // The board is read as board[y][x], so at = y * 8 + x; e.g. 42 is column 2, row 5. single
        // requires exactly one horizontal line power.
        val at = (0 until 64).single { twin.state().board[it / 8][it % 8]?.power == Power.LINE_HORIZONTAL }
        rule.onNodeWithContentDescription("Line power").assertIsDisplayed()
        tile(at % 8, at / 8).performTouchInput { doubleClick() }
        assertTrue(twin.activatePower(at % 8, at / 8))
        pass(twin.consumeResolveFrames().size * 330L + 300)
        assertShowsTwin()
        rule.onNodeWithContentDescription("Line power").assertDoesNotExist()
    }

    @Test
    fun reachingTheGoalsWinsAndNextLevelFollows() {
        playUntilOver(goalsWeight = 1)
        assertEquals(GameStatus.WON, twin.state().status)
        rule.onNodeWithText("Level complete!").assertIsDisplayed()
        rule.onNodeWithText("Next level").performClick()
        pass(200)
        assertTrue(twin.nextLevel())
        assertShowsTwin()
        rule.onNodeWithText("Level complete!").assertDoesNotExist()
    }

    @Test
    fun runningOutOfMovesLosesAndTryAgainRestarts() {
        pick(Difficulty.HARD)
        // On Hard, playing the moves that collect the fewest goals must end in a loss for the test
        // to pass.
        playUntilOver(goalsWeight = -1)
        assertEquals(GameStatus.LOST, twin.state().status)
        rule.onNodeWithText("Out of moves").assertIsDisplayed()
        rule.onNodeWithText("Try again").performClick()
        pass(200)
        twin.reset(Difficulty.HARD)
        assertShowsTwin()
        rule.onNodeWithText("Out of moves").assertDoesNotExist()
    }

    @Test
    fun difficultyChipsDealTheirLevel() {
        for (d in listOf(Difficulty.MEDIUM, Difficulty.HARD, Difficulty.EASY)) {
            pick(d)
            assertShowsTwin()
        }
    }

    @Test
    fun restartDealsAFreshLevel() {
        // The twin has made the same move as the game's engine, so resetting it deals the same
        // level that Restart deals.
        move(swaps().first().first)
        rule.onNodeWithText("Restart").performClick()
        twin.reset(Difficulty.EASY)
        assertShowsTwin()
    }

    @Test
    fun helpOpensAndCloses() {
        rule.onNodeWithText("Help").performClick()
        rule.onNodeWithText("How to Play: Emoji Crush").assertIsDisplayed()
        // Picks the Close button inside the dialog, not another node with the same text.
        rule.onNode(hasText("Close") and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("How to Play: Emoji Crush").assertDoesNotExist()
    }

    @Test
    fun backReturnsToTheHub() {
        rule.onNodeWithText("Back").performClick()
        // The Moves label going away shows that the game screen has closed, while the Emoji Crush
        // text remains on the hub.
        rule.onNodeWithText("Moves").assertDoesNotExist()
        rule.onNodeWithText("Emoji Crush").assertIsDisplayed()
    }
}

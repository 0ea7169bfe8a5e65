/*
 * Drives the Snake screen opened from the hub; `@Before` dismisses the notice that opens with the
 * game and records the board centre for taps and swipes. The game loop runs on the main looper, so
 * `ticks` advances Robolectric's looper by one 170 ms tick at a time, while the Compose clock is
 * advanced separately where a dialog is awaited. Several tests depend on the seeded start, heading
 * right from (8,12) on a 16-wide board, for the count of ticks before the wall.
 */
package net.lantevik.snake

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import net.lantevik.numbermatch.MainActivity
import net.lantevik.numbermatch.openGame
import net.lantevik.snake.game.Point
import net.lantevik.snake.game.SnakeEngine
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SnakeScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** The centre of the board, where its READY overlay sits. */
    private var board = Offset.Zero

    @Before
    fun openSnake() {
        openGame(rule, "Snake")
        // The "Tap Play" notice opens with the game; its Restart button closes it.
        rule.onNodeWithText("Notice").assertIsDisplayed()
        // The screen also has a Restart button, so the click is limited to the one inside the
        // dialog.
        rule.onNode(hasText("Restart") and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("Notice").assertDoesNotExist()
        // The centre of the "Tap Play" overlay is used as the board's centre for every touch.
        board = rule.onNodeWithText("Tap Play").fetchSemanticsNode().boundsInRoot.center
    }

    /** Runs n ticks of the ViewModel's loop (170 ms each at score 0). */
    private fun ticks(n: Int) = repeat(n) {
        // 170 ms matches the tick only while the score is below 50; the eating test stays well
        // under that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(170))
        rule.waitForIdle()
    }

    private fun swipe(dx: Float, dy: Float) =
        rule.onRoot().performTouchInput { swipe(board, board + Offset(dx, dy)) }

    private fun shows(text: String) = rule.onNodeWithText(text).assertIsDisplayed()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Heading right from (8, 12) on the 16-wide board, the eighth tick hits the wall. */
    private fun playIntoWall() {
        click("Play")
        ticks(7)
        shows("Pause")
        ticks(1)
        shows("Play")
        rule.mainClock.advanceTimeBy(2_100)
    }

    @Test
    fun playButtonStartsTheGame() {
        click("Play")
        shows("Pause")
        rule.onNodeWithText("Tap Play").assertDoesNotExist()
    }

    @Test
    fun tapOnBoardStartsAndResumesButNeverPauses() {
        click("Tap Play")
        shows("Pause")
        // A tap on the board while running keeps the game running.
        rule.onRoot().performTouchInput { click(board) }
        shows("Pause")
        click("Pause")
        // Tapping the "Paused" overlay resumes the game.
        click("Paused")
        shows("Pause")
    }

    @Test
    fun pauseAndResume() {
        click("Play")
        click("Pause")
        shows("Resume")
        shows("Paused")
        click("Resume")
        shows("Pause")
        rule.onNodeWithText("Paused").assertDoesNotExist()
    }

    @Test
    fun swipeTurnsTheSnakeButAReverseIsRefused() {
        click("Play")
        // A reverse would run into the body at the first tick.
        swipe(-200f, 0f)
        ticks(1)
        shows("Pause")
        // Turned down, the snake passes the tick that would hit the right wall.
        swipe(0f, 200f)
        ticks(7)
        shows("Pause")
    }

    @Test
    fun eatingFoodScoresTen() {
        // The notice's Restart reset the seeded engine once, so the food is its second draw.
        assertEquals(Point(7, 22), SnakeEngine(seed = 1234).apply { reset() }.food)
        click("Play")
        swipe(0f, 200f)
        ticks(10)
        swipe(-200f, 0f)
        shows("Score 0")
        ticks(1)
        shows("Score 10")
    }

    @Test
    fun speedIsShown() {
        // The speed label shows the current tick length, 170 ms at score 0.
        shows("170ms")
    }

    @Test
    fun hittingTheWallEndsTheGameAndTheResultDialogFollows() {
        playIntoWall()
        shows("Game Over")
        shows("Try again?")
    }

    @Test
    fun playAfterGameOverStartsAgain() {
        playIntoWall()
        click("OK")
        // The 200 ms advance gives the closed dialog time to leave the tree.
        rule.mainClock.advanceTimeBy(200)
        rule.onNodeWithText("Game Over").assertDoesNotExist()
        click("Play")
        shows("Pause")
        // After restarting, seven ticks again run without a crash, showing that the snake is back
        // at its start.
        ticks(7)
        shows("Pause")
    }

    @Test
    fun restartReturnsToReady() {
        click("Play")
        // Two ticks put the game mid-run; Restart must return it to ready, show Play again and
        // reopen the notice.
        ticks(2)
        click("Restart")
        shows("Play")
        rule.onNode(hasText("Restart") and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("Notice").assertDoesNotExist()
        shows("Tap Play")
    }

    @Test
    fun helpOpensAndCloses() {
        click("Help")
        shows("How to Play: Snake")
        click("Close")
        // The 200 ms advance gives the closed dialog time to leave the tree.
        rule.mainClock.advanceTimeBy(200)
        rule.onNodeWithText("How to Play: Snake").assertDoesNotExist()
    }

    @Test
    fun backReturnsToHub() {
        click("Back")
        shows("Game Hub")
    }
}

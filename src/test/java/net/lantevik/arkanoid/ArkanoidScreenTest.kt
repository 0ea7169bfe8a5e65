/*
 * Drives the Brick Breaker screen inside MainActivity under Robolectric and checks its buttons,
 * dialogs and touch control against the ArkanoidViewModel's state. Before each test the game is
 * opened from the hub and its view model is fetched. The view model's private engine is reached by
 * reflection, so setStateForTest can place the ball, bricks, score and lives. Time moves only when
 * a test calls play.
 */
package net.lantevik.arkanoid

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import net.lantevik.arkanoid.game.ArkanoidEngine
import net.lantevik.arkanoid.game.Vec2
import net.lantevik.arkanoid.ui.ArkanoidViewModel
import net.lantevik.numbermatch.MainActivity
import net.lantevik.numbermatch.gameViewModel
import net.lantevik.numbermatch.openGame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ArkanoidScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var vm: ArkanoidViewModel
    private val state get() = vm.uiState.value
    /**
     * Looked up by reflection on the field named engine each time it is read; renaming that field
     * breaks every test that sets state.
     */
    private val engine get() = ArkanoidViewModel::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(vm) as ArkanoidEngine

    @Before
    fun open() {
        openGame(rule, "Brick Breaker")
        vm = rule.activity.gameViewModel()
    }

    /** Lets the game loop (delay on the main looper) and the screen's clock run for [ms]. */
    private fun play(ms: Long) {
        // The looper runs the game loop's delayed frames and the Compose clock runs the screen, so
        // both are advanced by the same amount to keep state and drawing in step.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        rule.mainClock.advanceTimeBy(ms)
    }

    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performClick()

    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()

    /** Sets a ball falling past the paddle, the lives left, and starts the loop until it is lost. */
    private fun loseBall(lives: Int) {
        // Moving straight down at 600 units per second, the ball travels another 120 units from
        // 1590 during the 200 ms that follow, and that drop is what makes it count as lost.
        engine.setStateForTest(ball = state.ball.copy(position = Vec2(100f, 1590f), velocity = Vec2(0f, 600f)), lives = lives)
        click("Start")
        play(200)
    }

    /** Leaves one brick right above the ball and starts: the first frame clears the level. */
    private fun winLevel() {
        val b = state.bricks.first()
        val x = state.ball.position.x
        // The one brick is 100 units wide, centred on the ball's x, and spans 1380 to 1430 down. A
        // hit scores ten, so the score of 40 becomes the 50 that the tests expect.
        engine.setStateForTest(bricks = listOf(b.copy(rectLeft = x - 50f, rectRight = x + 50f, rectTop = 1380f, rectBottom = 1430f)), score = 40, lives = 2)
        click("Start")
        play(100)
    }

    @Test
    fun overlayOrButtonStartsTheBall() {
        val ball = state.ball.position
        // Two nodes read Start here; index 1 starts the ball first, and after Restart index 0 is
        // used, so both start controls are checked.
        click("Start", 1)
        play(300)
        shows("Pause")
        rule.onNodeWithText("Tap to Start").assertDoesNotExist()
        assertNotEquals(ball, state.ball.position)
        click("Restart")
        assertEquals(2, rule.onAllNodesWithText("Start").fetchSemanticsNodes().size)
        click("Start", 0)
        play(300)
        shows("Pause")
    }

    @Test
    fun pauseFreezesTheBallAndResumeGoesOn() {
        click("Start")
        play(200)
        click("Pause")
        shows("Paused")
        val ball = state.ball.position
        play(500)
        assertEquals(ball, state.ball.position)
        click("Resume", 1)
        play(200)
        shows("Pause")
        assertNotEquals(ball, state.ball.position)
    }

    @Test
    fun tapAndDragMoveThePaddleWithTheBallOnIt() {
        val y = rule.onNodeWithText("Tap to Start").fetchSemanticsNode().boundsInRoot.bottom + 100f
        val w = rule.onRoot().fetchSemanticsNode().size.width.toFloat()
        rule.onRoot().performTouchInput { click(Offset(w * 0.05f, y)) }
        rule.waitForIdle()
        // A touch at 5% of the width asks for a paddle closer to the wall than allowed, so the
        // paddle stops at its clamp of 110 and the ready ball moves with it.
        assertEquals(110f, state.paddle.centerX)
        assertEquals(110f, state.ball.position.x)
        rule.onRoot().performTouchInput { swipe(Offset(w * 0.3f, y), Offset(w * 0.7f, y), 300) }
        rule.waitForIdle()
        // With the swipe ending at 70% of the width, the paddle lands between 650 and 750; the
        // ball, still ready, stays centred on it.
        assertTrue(state.paddle.centerX in 650f..750f)
        assertEquals(state.paddle.centerX, state.ball.position.x)
    }

    @Test
    fun lostBallCostsALifeAndTheLastEndsTheGame() {
        loseBall(lives = 3)
        shows("Lives 2")
        shows("Tap to Start")
        loseBall(lives = 1)
        shows("Lives 0")
        // Lives 0 shows at once, but Game Over is only looked for after 2.1 s of play time.
        play(2100)
        shows("Game Over")
        shows("Out of lives. Final score: 0")
        click("Restart", 1)
        shows("Lives 3")
        rule.onNodeWithText("Game Over").assertDoesNotExist()
    }

    @Test
    fun playAgainRestartsAfterGameOverAndGoesOnAfterAWin() {
        engine.setStateForTest(score = 30)
        loseBall(lives = 1)
        click("Play Again")
        shows("Lives 3")
        shows("Score 0")
        shows("Tap to Start")
        winLevel()
        play(2100)
        shows("Level Complete!")
        // Back closes the Level Complete dialog, and Play Again then still continues to level 2
        // with the score of 50 kept instead of starting over.
        Espresso.pressBack()
        rule.onNodeWithText("Level Complete!").assertDoesNotExist()
        click("Play Again")
        shows("L2/20")
        shows("Score 50")
    }

    @Test
    fun clearingTheBricksWinsAndNextLevelKeepsScoreAndLives() {
        winLevel()
        play(2100)
        shows("Level Complete!")
        shows("You cleared level 1! Score: 50")
        click("Next Level")
        shows("L2/20")
        shows("Score 50")
        shows("Lives 2")
        shows("Tap to Start")
    }

    @Test
    fun restartStartsOver() {
        engine.setStateForTest(score = 70, lives = 1)
        click("Start")
        shows("Score 70")
        click("Restart")
        shows("Score 0")
        shows("Lives 3")
        shows("Tap to Start")
    }

    @Test
    fun helpOpensAndCloses() {
        click("Help")
        shows("How to Play: Brick Breaker")
        shows("Clear all bricks on the current level.")
        click("Close")
        rule.onNodeWithText("How to Play: Brick Breaker").assertDoesNotExist()
    }

    @Test
    fun exitReturnsToTheHub() {
        click("Exit")
        shows("Game Hub")
    }
}

/*
 * Drives the Block Stack screen from the hub through buttons, board taps and drags from the
 * board's centre, then checks the shown score, dialogs or drawn shapes. Each input test replays
 * the same inputs on a TetrisEngine twin and expects the screen to show the twin's score. A second
 * twin without the tested input must score differently, which proves the input took effect. open
 * must run first, because it sets the touch point that every gesture uses.
 */
package net.lantevik.tetris

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import net.lantevik.numbermatch.MainActivity
import net.lantevik.numbermatch.openGame
import net.lantevik.tetris.game.GameStatus
import net.lantevik.tetris.game.TetrisEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The board is drawn, so moves are checked through the score: a twin engine with the ViewModel's
 * seed replays the inputs; when a piece locks decides the soft-drop points. Drags past the 8 px
 * slop step every 28 px sideways or 24 px down.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class TetrisScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private var board = Offset.Zero

    private fun open() {
        openGame(rule, "Block Stack")
        // The centre of the "Tap Play" prompt is used as the board's centre, so it is read before
        // Play is pressed, while the prompt still shows.
        board = rule.onNodeWithText("Tap Play").fetchSemanticsNode().boundsInRoot.center
    }

    private fun text(t: String) = rule.onNodeWithText(t)
    private fun tapBoard() = rule.onRoot().performTouchInput { click(board) }
    private fun drag(dx: Float, dy: Float) = rule.onRoot().performTouchInput { down(board); moveBy(Offset(dx, dy)); up() }
    /**
     * The extra 22 px carry the drag past the slop and the last step without reaching the next
     * one: 3 steps give 106 px, past 8 + 3 × 28 = 92 and short of 120.
     */
    private fun sideways(steps: Int) = drag(if (steps > 0) 22f + 28 * steps else -22f + 28 * steps, 0f)
    /**
     * Splits the input into drags of at most 15 steps, each 20 px plus 24 px per step: 20 steps
     * become a 380 px drag and then a 140 px drag.
     */
    private fun down(steps: Int) = (steps downTo 1 step 15).forEach { drag(0f, 20f + 24 * minOf(it, 15)) }

    /**
     * Scrolling to the Game Hub heading fails when no such node exists, so this call is the check
     * that the hub is showing.
     */
    private fun assertHub() =
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Game Hub"))

    /**
     * Mirrors the screen: started, optionally rotated once, then given the gravity ticks that
     * passed on screen.
     */
    private fun twin(rotate: Boolean = false, gravity: Int = 0) = TetrisEngine(seed = 1234L).apply {
        start()
        if (rotate) rotateCW()
        repeat(gravity) { stepGravity() }
    }

    private fun TetrisEngine.drop(n: Int) = apply { repeat(n) { softDrop() } }

    /** Counts soft drops until [locks] pieces have locked (a locking drop scores nothing). */
    private fun TetrisEngine.dropsUntilLocked(locks: Int = 1): Int {
        var n = 0
        var left = locks
        while (left > 0) {
            // Compares the score before and after a single drop, and the count includes the
            // locking drop itself.
            val before = state().score
            softDrop()
            n++
            if (state().score == before) left--
        }
        return n
    }

    @Test
    fun buttonPlaysPausesAndResumes() {
        open()
        text("Play").performClick()
        text("Tap Play").assertDoesNotExist()
        text("Pause").performClick()
        text("Paused").assertExists()
        text("Resume").performClick()
        text("Paused").assertDoesNotExist()
        text("Pause").assertExists()
    }

    @Test
    fun boardTapStartsWhenReadyAndResumesWhenPaused() {
        open()
        tapBoard()
        text("Pause").performClick()
        tapBoard()
        text("Paused").assertDoesNotExist()
        text("Pause").assertExists()
    }

    @Test
    fun dragDownSoftDropsAndGravityRunsWhilePlaying() {
        open()
        text("Play").performClick()
        // Idling the main looper for two seconds lets gravity tick while the game plays, and the
        // twin below takes two gravity steps to match.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000))
        val twin = twin(gravity = 2)
        val n = twin.dropsUntilLocked()
        down(n)
        // A twin without gravity, given the same drops, locks at another point and scores
        // differently, so gravity must have run.
        assertNotEquals(twin().drop(n).state().score, twin.state().score)
        text("S ${twin.state().score}").assertExists()
    }

    @Test
    fun tapWhileRunningRotates() {
        open()
        tapBoard()
        // The first tap starts the game and the second rotates the piece.
        tapBoard()
        val twin = twin(rotate = true)
        val n = twin.dropsUntilLocked()
        down(n)
        assertNotEquals(twin().drop(n).state().score, twin.state().score)
        text("S ${twin.state().score}").assertExists()
    }

    @Test
    fun dragLeftAndRightMove() {
        open()
        text("Play").performClick()
        // Unmoved, the second piece lands on the first and locks sooner.
        val base = twin()
        val first = base.dropsUntilLocked()
        val second = base.dropsUntilLocked()
        // Shifts the first piece three columns left and the second three right before their drops,
        // as the drags below do.
        val moved = twin().apply { repeat(3) { moveLeft() } }.drop(first).apply { repeat(3) { moveRight() } }.drop(second)
        sideways(-3)
        down(first)
        sideways(3)
        down(second)
        assertNotEquals(base.state().score, moved.state().score)
        text("S ${moved.state().score}").assertExists()
    }

    @Test
    fun restartDealsANewReadyGame() {
        open()
        text("Play").performClick()
        // One 92 px drag makes three soft drops of one point each.
        down(3)
        text("S 3").assertExists()
        text("Restart").performClick()
        text("S 0").assertExists()
        text("Tap Play").assertExists()
    }

    @Test
    fun gameOverDialogOffersPlayAgainAndBack() {
        open()
        text("Play").performClick()
        val twin = twin()
        var drops = 0
        // Counts soft drops on the twin until its stack reaches the top, and the same count is
        // replayed on screen.
        while (twin.state().status != GameStatus.GAME_OVER) { twin.softDrop(); drops++ }
        down(drops)
        rule.mainClock.advanceTimeBy(2_500)
        text("Game Over").assertExists()
        rule.onNode(hasText("Play Again") and hasAnyAncestor(isDialog())).performClick()
        text("Game Over").assertDoesNotExist()
        text("Tap Play").assertExists()

        text("Play").performClick()
        down(drops)
        rule.mainClock.advanceTimeBy(2_500)
        // Matches only inside the dialog, because the screen has its own Back button.
        rule.onNode(hasText("Back") and hasAnyAncestor(isDialog())).performClick()
        assertHub()
    }

    /**
     * Records the kind, colour and style of each rectangle and rounded rectangle, in draw order,
     * without drawing anything.
     */
    private class DrawLog(bitmap: Bitmap) : Canvas(bitmap) {
        val calls = mutableListOf<Triple<String, Int, Paint.Style>>()
        override fun drawRoundRect(l: Float, t: Float, r: Float, b: Float, rx: Float, ry: Float, paint: Paint) {
            calls += Triple("round", paint.color, paint.style)
        }
        override fun drawRect(l: Float, t: Float, r: Float, b: Float, paint: Paint) {
            calls += Triple("rect", paint.color, paint.style)
        }
    }

    private fun drawScreen(): List<Triple<String, Int, Paint.Style>> {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val log = DrawLog(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
        // Draws the whole window into the log on the UI thread after Compose settles, so the calls
        // come out in paint order.
        rule.runOnUiThread { view.draw(log) }
        return log.calls
    }

    @Test
    fun ghostSwitchOutlinesTheLandingSpotAndNextPiecesAreShown() {
        open()
        // Piece colours, indexed by PieceType ordinal.
        val colors = listOf(0xFF4FC3F7, 0xFFFFEE58, 0xFFBA68C8, 0xFF66BB6A, 0xFFEF5350, 0xFF5C6BC0, 0xFFFFA726).map { it.toInt() }
        // Compares RGB only, with alpha masked off, so an outline matches the active piece's
        // colour at any transparency.
        val ghost = colors[twin().state().active!!.type.ordinal] and 0xFFFFFF
        fun outlines() = drawScreen().count { it.third == Paint.Style.STROKE && it.second and 0xFFFFFF == ghost }
        assertEquals(0, outlines())
        rule.onNode(isToggleable()).performClick()
        // Switching the ghost on adds four stroked shapes in that colour, one per cell of the
        // piece.
        assertEquals(4, outlines())

        val calls = drawScreen()
        // Each preview starts with a background rect of this colour, and the call right after it
        // is the first cell of that preview's piece.
        val previews = calls.indices.filter { calls[it].first == "rect" && calls[it].second == 0xFF1B2430.toInt() }
        assertEquals(twin().state().next.map { colors[it.ordinal] }, previews.map { calls[it + 1].second })
        // The four calls after each background share one colour, so each preview draws four cells
        // of a single piece.
        previews.forEach { i -> assertEquals(4, calls.subList(i + 1, i + 5).count { it.second == calls[i + 1].second }) }
    }

    @Test
    fun helpOpensAndCloses() {
        open()
        text("Help").performClick()
        text("How to Play: Block Stack").assertExists()
        text("Close").performClick()
        // Gives the closing dialog 500 ms before the check.
        rule.mainClock.advanceTimeBy(500)
        text("How to Play: Block Stack").assertDoesNotExist()
    }

    @Test
    fun backReturnsToHub() {
        open()
        text("Back").performClick()
        assertHub()
    }
}

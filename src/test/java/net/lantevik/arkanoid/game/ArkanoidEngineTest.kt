/*
 * Unit tests for ArkanoidEngine on a 1000 by 1600 field, which use state() snapshots and
 * setStateForTest to set up each case. JUnit builds a new instance per test, so every test starts
 * from a fresh engine. step places the ball, runs one 16 ms update and returns the new state, so
 * each bounce or hit is judged over a single frame.
 */
package net.lantevik.arkanoid.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ArkanoidEngineTest {
    private val engine = ArkanoidEngine(1000f, 1600f)

    private fun ball(x: Float, y: Float, vx: Float, vy: Float) =
        engine.state().ball.copy(position = Vec2(x, y), velocity = Vec2(vx, vy))

    private fun brick(id: Int, hits: Int, left: Float = 400f) = Brick(id, left, 300f, left + 100f, 340f, hits)

    /** Runs one frame with the ball set as given and returns the new state. */
    private fun step(ball: Ball): GameState {
        engine.setStateForTest(ball = ball)
        engine.update(0.016f)
        return engine.state()
    }

    @Test
    fun levelOneLoadsAndOnlyRunningMovesTheBall() {
        val s = engine.state()
        // Level 1 of 20 starts READY with 3 lives and no score; its 24 bricks need 32 hits, 8 more
        // than one per brick.
        assertEquals(listOf(GameStatus.READY, 1, 20, 3, 0), listOf(s.status, s.currentLevel, s.totalLevels, s.lives, s.score))
        assertEquals(24, s.bricks.size)
        assertEquals(32, s.bricks.sumOf { it.hitsRemaining })
        // An update while READY or PAUSED leaves the ball unchanged; only after start from PAUSED
        // does it move.
        engine.update(0.016f)
        assertEquals(s.ball, engine.state().ball)
        engine.start()
        engine.pause()
        engine.update(0.016f)
        assertEquals(GameStatus.PAUSED, engine.state().status)
        assertEquals(s.ball, engine.state().ball)
        engine.start()
        engine.update(0.016f)
        assertEquals(GameStatus.RUNNING, engine.state().status)
        assertNotEquals(s.ball.position, engine.state().ball.position)
    }

    @Test
    fun paddleIsClampedAndCarriesTheBallOnlyWhileReady() {
        // A request for 0 clamps the centre to 110 and one for 5000 clamps it to 890, 110 from the
        // right edge; while READY the ball's x follows the paddle.
        engine.movePaddleTo(0f)
        assertEquals(110f, engine.state().paddle.centerX)
        assertEquals(110f, engine.state().ball.position.x)
        engine.movePaddleTo(5000f)
        assertEquals(890f, engine.state().paddle.centerX)
        assertEquals(890f, engine.state().ball.position.x)
        engine.start()
        engine.movePaddleTo(500f)
        assertEquals(500f, engine.state().paddle.centerX)
        assertEquals(890f, engine.state().ball.position.x)
    }

    @Test
    fun ballBouncesOffWallsAndPaddle() {
        engine.start()
        // Moving left at 300 units per second from x 15, one 16 ms frame would reach 10.2, but the
        // ball ends at 14 with its x velocity reversed.
        val left = step(ball(15f, 800f, -300f, -300f)).ball
        assertEquals(14f, left.position.x)
        assertTrue(left.velocity.x > 0f)
        assertTrue(step(ball(985f, 800f, 300f, -300f)).ball.velocity.x < 0f)
        assertTrue(step(ball(500f, 15f, 300f, -300f)).ball.velocity.y > 0f)
        // A centre hit on the paddle goes straight up, an edge hit up and out at 45 degrees.
        val centre = step(ball(500f, 1440f, 0f, 600f)).ball.velocity
        assertEquals(0f, centre.x)
        assertTrue(centre.y < 0f)
        val edge = step(ball(610f, 1440f, 0f, 600f)).ball.velocity
        assertEquals(-edge.y, edge.x, 0.01f)
        assertEquals(GameStatus.RUNNING, engine.state().status)
    }

    @Test
    fun hitScoresTenAndTwoHitBrickTakesTwo() {
        engine.start()
        engine.setStateForTest(bricks = listOf(brick(1, 2), brick(2, 1, left = 700f)))
        // Brick 1 spans x 400 to 500 and y 300 to 340, so the ball rising from (450, 350) hits its
        // underside: 2 hits drop to 1, the score goes to 10 and the ball turns down.
        val first = step(ball(450f, 350f, 0f, -600f))
        assertEquals(10, first.score)
        assertEquals(listOf(1, 1), first.bricks.map { it.hitsRemaining })
        assertTrue(first.ball.velocity.y > 0f)
        val second = step(ball(450f, 350f, 0f, -600f))
        assertEquals(20, second.score)
        assertEquals(listOf(2), second.bricks.map { it.id })
        assertEquals(GameStatus.RUNNING, second.status)
    }

    @Test
    fun lostBallCostsALifeAndTheLastEndsTheGame() {
        engine.start()
        // y 1610 is past the 1600 field height, so the ball is lost: a life goes, the state is
        // READY and the ball sits back on the paddle.
        val lost = step(ball(100f, 1610f, 0f, 600f))
        assertEquals(2, lost.lives)
        assertEquals(GameStatus.READY, lost.status)
        assertEquals(lost.paddle.centerX, lost.ball.position.x)
        engine.start()
        // With 1 life the loss ends the game at 0 lives; start has no effect in GAME_OVER, while
        // reset brings back level 1 with 3 lives, no score and 24 bricks.
        engine.setStateForTest(lives = 1, score = 30)
        val over = step(ball(100f, 1610f, 0f, 600f))
        assertEquals(listOf(GameStatus.GAME_OVER, 0), listOf(over.status, over.lives))
        engine.start()
        assertEquals(GameStatus.GAME_OVER, engine.state().status)
        engine.reset()
        val s = engine.state()
        assertEquals(listOf(GameStatus.READY, 1, 3, 0, 24), listOf(s.status, s.currentLevel, s.lives, s.score, s.bricks.size))
    }

    @Test
    fun clearingTheLastBrickWinsAndNextLevelKeepsScoreAndLives() {
        engine.start()
        // Clearing the single one-hit brick gives WON with 50 + 10 = 60 points and both lives
        // kept; start then does nothing.
        engine.setStateForTest(bricks = listOf(brick(1, 1)), score = 50, lives = 2)
        val won = step(ball(450f, 350f, 0f, -600f))
        assertEquals(listOf(GameStatus.WON, 60, 2), listOf(won.status, won.score, won.lives))
        engine.start()
        assertEquals(GameStatus.WON, engine.state().status)
        // nextLevel loads level 2 with 20 bricks and keeps score and lives; it returns false when
        // called on level 20.
        assertTrue(engine.nextLevel())
        val next = engine.state()
        assertEquals(listOf(GameStatus.READY, 2, 60, 2, 20), listOf(next.status, next.currentLevel, next.score, next.lives, next.bricks.size))
        while (engine.nextLevel()) Unit
        assertEquals(20, engine.state().currentLevel)
        assertFalse(engine.nextLevel())
    }
}

/*
 * Unit tests for SnakeEngine with seed 1234, so the food draws and therefore every run are
 * repeatable. The `steer` helper plays greedily towards the food, letting the eating test run
 * until the score reaches 50 without crashing.
 */
package net.lantevik.snake

import kotlin.math.abs
import net.lantevik.snake.game.Direction
import net.lantevik.snake.game.GameStatus
import net.lantevik.snake.game.Point
import net.lantevik.snake.game.SnakeEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SnakeEngineTest {

    /** Steers one cell towards the food, never into a wall or the body. */
    private fun SnakeEngine.steer() {
        val h = snake.first()
        val moves = listOf(
            Direction.RIGHT to Point(h.x + 1, h.y), Direction.LEFT to Point(h.x - 1, h.y),
            Direction.DOWN to Point(h.x, h.y + 1), Direction.UP to Point(h.x, h.y - 1),
        ).filter { (_, p) -> p.x in 0 until width && p.y in 0 until height && p !in snake.dropLast(1) }
        turn(moves.minBy { (_, p) -> abs(p.x - food.x) + abs(p.y - food.y) }.first)
    }

    @Test
    fun eatingScoresTenGrowsByOneAndEveryFiftyPointsSpeedsUp() {
        val engine = SnakeEngine(seed = 1234)
        engine.start()
        // The tick is 170 ms at score 0 and 160 ms once the score reaches 50: one 10 ms step.
        assertEquals(170L, engine.currentTickMs())
        // Each food is worth 10, so the loop runs until five foods are eaten.
        while (engine.score < 50) {
            val length = engine.snake.size
            val score = engine.score
            engine.steer()
            val result = engine.step()
            assertEquals(GameStatus.RUNNING, result.status)
            assertEquals(if (result.didEat) length + 1 else length, result.snake.size)
            assertEquals(if (result.didEat) score + 10 else score, result.score)
            // Newly placed food must never lie on the snake.
            assertFalse(result.food in result.snake)
        }
        assertEquals(160L, engine.currentTickMs())
    }

    @Test
    fun theHeadMayEnterTheCellTheTailLeaves() {
        val engine = SnakeEngine(seed = 1234)
        engine.start()
        // Down, left, then up loops the head back into the cell the four-long snake's tail leaves
        // on that same step. The expected list shows the snake ending with its head at (7,12) and
        // its tail at (8,12), still running.
        listOf(Direction.DOWN, Direction.LEFT, Direction.UP).forEach { engine.turn(it); engine.step() }
        assertEquals(GameStatus.RUNNING, engine.status)
        assertEquals(listOf(Point(7, 12), Point(7, 13), Point(8, 13), Point(8, 12)), engine.snake)
    }
}

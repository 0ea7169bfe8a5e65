/*
 * Unit tests of TetrisEngine on a 10 by 22 cell array set up through its test hooks. They cover
 * line-clear scoring and levels, drop points, locking and spawning, moves and wall kicks, status
 * gating and reset, and the seeded seven-piece bag.
 */
package net.lantevik.tetris.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TetrisEngineTest {
    /**
     * Cells are stored row by row, at index x + y * 10, and each listed row range is filled with
     * 1.
     */
    private fun board(vararg rows: Pair<Int, IntRange>) = IntArray(10 * 22).also { cells ->
        rows.forEach { (y, xs) -> xs.forEach { x -> cells[x + y * 10] = 1 } }
    }

    @Test
    fun clearsScoreByCountTimesLevelAndRaiseLevelAndSpeed() {
        val base = listOf(100, 300, 500, 800)
        for (n in 1..4) {
            val engine = TetrisEngine(seed = 1)
            // n full rows but for column 0, where a vertical I drops in; 19 lines so far is level 2.
            val rows = (22 - n until 22).map { it to 1..9 }.toTypedArray()
            engine.setBoardForTest(board(*rows), ActivePiece(PieceType.I, 3, -1, 0), listOf(PieceType.T), lines = 19, score = 0)
            val dropped = engine.hardDrop()
            val s = engine.state()
            // Two points per hard-dropped row, plus the clear points times level 2, which is the
            // level before the clear: four rows give 1600 plus the drop points.
            assertEquals("score for $n", dropped * 2 + base[n - 1] * 2, s.score)
            assertEquals(19 + n, s.lines)
            // With 20 to 23 lines the level is 3 for every n.
            assertEquals(3, s.level)
            assertEquals(680L, engine.dropIntervalMs())
            // Cleared rows are gone and the rest of the I fell to the floor.
            assertEquals(4 - n, s.board.count { it != 0 })
            assertTrue((0 until 4 - n).all { s.board[(19 - it) * 10] != 0 })
            assertEquals(PieceType.T, s.active?.type)
        }
    }

    @Test
    fun dropsScoreLockAndSpawnTheNextPieceWithGhostAtTheLandingSpot() {
        val engine = TetrisEngine(seed = 1)
        val next = listOf(PieceType.O, PieceType.S, PieceType.Z)
        engine.setBoardForTest(board(), ActivePiece(PieceType.T, 0, 3, 0), next, score = 0)
        // The ghost is the active piece moved straight down to where it would land, here row 20.
        assertEquals(ActivePiece(PieceType.T, 0, 3, 20), engine.state().ghost)
        assertEquals(next, engine.state().next)

        // A soft drop moves one row and scores one point, and the gravity step after it moves
        // another row but scores nothing.
        assertEquals(1, engine.softDrop())
        assertTrue(engine.stepGravity())
        assertEquals(1, engine.state().score)
        assertEquals(2, engine.state().active?.y)

        // Row 2 to row 20 is 18 rows at two points each, so the score becomes 1 + 36 = 37.
        assertEquals(18, engine.hardDrop())
        val s = engine.state()
        assertEquals(37, s.score)
        assertEquals(PieceType.O, s.active?.type)
        assertEquals(listOf(PieceType.S, PieceType.Z), s.next.take(2))
        val t = PieceType.T.ordinal + 1
        // Locked cells hold the type ordinal plus one: cell 184 is row 18, column 4, and cells 193
        // to 195 are row 19, columns 3 to 5.
        assertEquals(listOf(t, t, t, t), listOf(184, 193, 194, 195).map { s.board[it] })
    }

    @Test
    fun movesAndRotationsStayInsideTheBoardAndKickOffWalls() {
        val engine = TetrisEngine(seed = 1)
        engine.setBoardForTest(board(), ActivePiece(PieceType.T, 0, 0, 5), emptyList())
        // At column 0 a left move fails, and the right move then puts the piece at x 1.
        assertFalse(engine.moveLeft())
        assertTrue(engine.moveRight())
        assertEquals(1, engine.state().active?.x)

        // A vertical I on the right wall turns flat by shifting one column left.
        engine.setBoardForTest(board(), ActivePiece(PieceType.I, 1, 7, 5), emptyList())
        assertTrue(engine.rotateCW())
        assertEquals(ActivePiece(PieceType.I, 2, 6, 5), engine.state().active)

        // Boxed in on every side, the turn fails and the piece stays put.
        val walls = (0 until 22).map { it to 0..9 }.toTypedArray()
        // Only cells 63 to 66, which are row 6, columns 3 to 6, are left open.
        val cells = board(*walls).also { c -> (3..6).forEach { c[it + 60] = 0 } }
        engine.setBoardForTest(cells, ActivePiece(PieceType.I, 0, 3, 5), emptyList())
        assertFalse(engine.rotateCW())
        assertEquals(0, engine.state().active?.rotation)
    }

    @Test
    fun statusGatesInputAndABlockedSpawnEndsTheGameUntilReset() {
        val engine = TetrisEngine(seed = 1)
        // Pause is ignored before start, and a soft drop scores nothing outside RUNNING.
        engine.pause()
        assertEquals(GameStatus.READY, engine.state().status)
        assertEquals(0, engine.softDrop())
        engine.start()
        engine.pause()
        assertEquals(GameStatus.PAUSED, engine.state().status)
        assertFalse(engine.moveLeft() || engine.rotateCW() || engine.stepGravity())
        assertEquals(0, engine.softDrop() + engine.hardDrop())
        engine.resume()
        assertEquals(GameStatus.RUNNING, engine.state().status)

        // Row 1 blocks every spawn, so locking the O ends the game.
        engine.setBoardForTest(board(1 to 0..8), ActivePiece(PieceType.O, 0, 7, 2), listOf(PieceType.T))
        engine.hardDrop()
        assertEquals(GameStatus.GAME_OVER, engine.state().status)
        assertNull(engine.state().active)
        // Neither start nor resume leaves GAME_OVER, and only reset does.
        engine.start()
        engine.resume()
        assertEquals(GameStatus.GAME_OVER, engine.state().status)

        engine.reset()
        val s = engine.state()
        assertEquals(GameStatus.READY, s.status)
        assertEquals(0, s.score)
        assertTrue(s.board.all { it == 0 } && s.active != null)
    }

    @Test
    fun eachBagDealsAllSevenTypesInASeededOrder() {
        // Fourteen upcoming types make two bags: each bag must hold all seven types, and a second
        // engine with seed 42 must deal the same list.
        val a = TetrisEngine(seed = 42).previewUpcomingTypesForTest(14)
        assertEquals(PieceType.entries.toSet(), a.take(7).toSet())
        assertEquals(PieceType.entries.toSet(), a.drop(7).toSet())
        assertEquals(a, TetrisEngine(seed = 42).previewUpcomingTypesForTest(14))
    }
}

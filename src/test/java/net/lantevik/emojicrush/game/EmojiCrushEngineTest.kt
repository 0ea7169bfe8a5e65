/*
 * Drives the match-three engine through hand-built boards. The engine helper lays a fixed 8×8
 * pattern with no ready-made line, places type-5 tiles and optional powers on chosen cells, and
 * installs it with setBoardForTest. Each test then swaps or activates tiles and reads state() and
 * the resolve frames. Cell index i maps to x = i % 8 and y = i / 8, board[y][x] is read the same
 * way, and swap takes x1, y1, x2, y2. The default goals ask for 99 of each type, so a game only
 * ends where a test passes its own goals or move count.
 */
package net.lantevik.emojicrush.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EmojiCrushEngineTest {
    /**
     * Six goals of 99 each, in type order, so collected()[t] is the count for type t and no test
     * can meet them by accident.
     */
    private val all = (0..5).map { GoalTarget(it, 99, 0) }

    // (x + 2y) % 5 never lines up three; cell y * 8 + x is type 5 if in [fives] or 53, 62, 63 (a swap kept open).
    private fun engine(vararg fives: Int, powers: Map<Int, Power> = emptyMap(), goals: List<GoalTarget> = all, moves: Int = 10) =
        EmojiCrushEngine(seed = 7L).apply {
            // Tile ids are index + 1, so cell 24 (x 0, y 3) has id 25; the power map is keyed by
            // the same index.
            val board = Array(8) { y -> Array<Tile?>(8) { x -> (y * 8 + x).let { Tile(it + 1L, if (it in fives || it in listOf(53, 62, 63)) 5 else (x + 2 * y) % 5, powers[it]) } } }
            setBoardForTest(board, 0, moves, GameStatus.RUNNING, goals = goals)
        }

    private fun EmojiCrushEngine.collected() = state().goals.map { it.collected }
    private fun EmojiCrushEngine.powers() = state().board.flatten().mapNotNull { it?.power }
    /**
     * Takes the cells of the earliest CLEAR frame, the one caused directly by the swap or
     * activation.
     */
    private fun EmojiCrushEngine.firstClear() = consumeResolveFrames().first { it.phase == ResolvePhase.CLEAR }.affectedCells

    @Test
    fun newLevelsStartWithoutMatchAndWithTheirGoals() {
        for (d in Difficulty.entries) for (seed in 1L..5L) {
            val s = EmojiCrushEngine(d, seed).state()
            // A second engine with the same difficulty and seed is checked, so this relies on the
            // seed alone fixing the dealt board.
            assertTrue(EmojiCrushEngine(d, seed).findMatchesForTest().isEmpty())
            assertEquals(d.ordinal + 2, s.goals.map { it.type }.distinct().size)
            assertEquals(listOf(d.moves, 1), listOf(s.movesLeft, s.level))
        }
    }

    @Test
    fun aMatchingSwapClearsDropsRefillsAndSpendsAMove() {
        // Type 5 sits at (0,3), (1,3) and (2,4); swapping (2,3) with (2,4) lines up (0,3) to
        // (2,3).
        val e = engine(24, 25, 34)
        // Cells two apart are refused, and the adjacent swap below is refused because it forms no
        // line; neither costs a move.
        assertFalse(e.swap(0, 0, 2, 0))
        assertFalse(e.swap(0, 0, 1, 0))
        assertEquals(10, e.state().movesLeft)
        val above = e.state().board[2].take(3).map { it!!.id }
        assertTrue(e.swap(2, 3, 2, 4))
        val frames = e.consumeResolveFrames()
        assertEquals(listOf(ResolvePhase.SWAP, ResolvePhase.CLEAR, ResolvePhase.FALL, ResolvePhase.REFILL), frames.map { it.phase })
        assertEquals((0..2).map { CellPos(it, 3) }.toSet(), frames[1].affectedCells)
        val s = e.state()
        // The three tiles above the cleared run each fell one row and kept their ids.
        assertEquals(above, s.board[3].take(3).map { it!!.id })
        assertTrue(s.board.flatten().all { it != null })
        // Three type-5 tiles cleared give score 30 and collected 3, for one move spent.
        assertEquals(listOf(30, 9, 3), listOf(s.score, s.movesLeft, e.collected()[5]))
    }

    @Test
    fun runsOfFourAndFiveAndCrossingsMakePowersThatWaitOnTheBoard() {
        // Type 5 sits at x 2, 3 and 5 of row 3 and at (4,4); the swap fills x 4 for a run of four,
        // whose power stays at (5,3).
        val row = engine(26, 27, 29, 36).apply { swap(4, 3, 4, 4) }
        assertEquals(Power.LINE_HORIZONTAL, row.state().board[3][5]?.power)
        assertEquals(listOf(0, 0, 0, 0, 0, 4), row.collected())
        // Column x 3 holds type 5 at y 1, 2 and 4, and (4,3) slides left into y 3.
        val column = engine(11, 19, 35, 28).apply { swap(3, 3, 4, 3) }
        assertEquals(Power.LINE_VERTICAL, column.state().board[4][3]?.power)
        val five = engine(24, 25, 27, 28, 34).apply { swap(2, 3, 2, 4) }
        assertEquals(Power.COLOR_CLEAR, five.state().board[3][4]?.power)
        // Swapping (2,3) with (3,3) puts type 5 where row 3 x 0–2 meets column x 2 y 3–5; those
        // five cells become one BOMB.
        val cross = engine(24, 25, 27, 34, 42).apply { swap(2, 3, 3, 3) }
        assertEquals(listOf(Power.BOMB), cross.powers())
        assertEquals(5, cross.collected()[5])
    }

    @Test
    fun powersFireByDoubleTapOrBySwap() {
        assertFalse(engine().activatePower(3, 3))
        val line = engine(powers = mapOf(27 to Power.LINE_HORIZONTAL))
        assertTrue(line.activatePower(3, 3))
        // A row power clears the 8 cells of its row, and activation spends a move.
        assertEquals(listOf(8, 9), listOf(line.firstClear().size, line.state().movesLeft))
        assertEquals(25, engine(powers = mapOf(27 to Power.BOMB)).apply { activatePower(3, 3) }.firstClear().size)
        val colour = engine(0, powers = mapOf(0 to Power.COLOR_CLEAR))
        // Positions of every type-1 tile are taken before the swap; (1,0) is type (1 + 0) % 5 = 1,
        // so the colour power swapped onto it must clear them all.
        val ones = (0 until 64).filter { colour.state().board[it / 8][it % 8]!!.type == 1 }.map { CellPos(it % 8, it / 8) }
        assertTrue(colour.swap(0, 0, 1, 0))
        assertTrue(colour.firstClear().containsAll(ones))
    }

    @Test
    fun swappingTwoPowersCombinesThem() {
        // The powers sit side by side on (3,3) and (4,3), and only the first clear is counted.
        fun combo(a: Power, b: Power) = engine(powers = mapOf(27 to a, 28 to b)).apply { assertTrue(swap(3, 3, 4, 3)) }.firstClear().size
        assertEquals(22, combo(Power.LINE_HORIZONTAL, Power.LINE_VERTICAL))
        assertEquals(56, combo(Power.BOMB, Power.BOMB))
        // Two colour clears empty all 64 cells.
        assertEquals(64, combo(Power.COLOR_CLEAR, Power.COLOR_CLEAR))
    }

    @Test
    fun reachingTheGoalsWinsAndRunningOutOfMovesLoses() {
        // One goal of three type-5 tiles and one move, so the single matching swap meets it.
        val won = engine(24, 25, 34, goals = listOf(GoalTarget(5, 3, 0)), moves = 1).apply { swap(2, 3, 2, 4) }
        assertEquals(GameStatus.WON, won.state().status)
        assertTrue(won.nextLevel())
        val next = won.state()
        // Level 2 deals 30 moves and a first goal of 20.
        assertEquals(listOf(2, 30, 20), listOf(next.level, next.movesLeft, next.goals.first().required))
        // A second call, with level 2 just started and not won, is refused.
        assertFalse(won.nextLevel())
        // The same swap with the 99-target goals uses the last move without winning, so the game
        // is lost and further swaps are refused.
        val lost = engine(24, 25, 34, moves = 1).apply { swap(2, 3, 2, 4) }
        assertEquals(GameStatus.LOST, lost.state().status)
        assertFalse(lost.swap(0, 0, 0, 1))
    }
}

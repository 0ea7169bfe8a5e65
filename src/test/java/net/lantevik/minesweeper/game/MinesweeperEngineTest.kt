/*
 * Exercises the Minesweeper engine directly on an 8×5 board with 6 mines. It checks that a seed
 * fixes the layout, that neighbour counts are right, how zeros flood open, and how losing, winning
 * and flags behave. Helpers flatten the board into (x, y, cell) triples in row-major order, with
 * board indexed [y][x]. near tells whether two distinct cells touch, diagonals included.
 */
package net.lantevik.minesweeper.game

import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MinesweeperEngineTest {
    // Not square, so a swap of x and y shows.
    private fun engine(seed: Long = 7L) = MinesweeperEngine(width = 8, height = 5, mines = 6, seed = seed)

    private fun MinesweeperEngine.cells() =
        board.flatMapIndexed { y, row -> row.mapIndexed { x, cell -> Triple(x, y, cell) } }

    private fun MinesweeperEngine.first(predicate: (Cell) -> Boolean) =
        cells().first { predicate(it.third) }.let { (x, y) -> x to y }

    /**
     * True for the up to eight cells around a cell, never for the cell itself.
     */
    private fun near(ax: Int, ay: Int, bx: Int, by: Int) = (ax != bx || ay != by) && abs(ax - bx) <= 1 && abs(ay - by) <= 1

    @Test
    fun seedDealsTheSameLayoutsWithTrueCounts() {
        val a = engine()
        val b = engine()
        assertEquals(a.board, b.board)
        assertNotEquals(a.board, engine(seed = 8L).board)
        assertEquals(5, a.board.size)
        assertEquals(8, a.board[0].size)
        assertEquals(6, a.board.flatten().count { it.isMine })
        // Every cell's count, mines included, is recomputed by brute force over all cells and must
        // equal adjacentMines.
        a.cells().forEach { (x, y, cell) ->
            assertEquals(a.cells().count { (nx, ny, n) -> n.isMine && near(x, y, nx, ny) }, cell.adjacentMines)
        }

        // a is played before both boards reset, so equal boards afterwards show that this reveal
        // does not change what reset deals.
        a.reveal(0, 0)
        a.reset()
        b.reset()
        assertEquals(a.board, b.board)
        assertTrue(a.board.flatten().all { it.state == CellState.HIDDEN })
        assertEquals(GameStatus.RUNNING, a.status)
        assertEquals(6, a.board.flatten().count { it.isMine })
    }

    @Test
    fun revealingAZeroOpensItsAreaAndARevealedCellChangesNothing() {
        val engine = engine()
        val (x, y) = engine.first { !it.isMine && it.adjacentMines == 0 }
        assertTrue(engine.reveal(x, y).changed)

        val cells = engine.cells()
        val revealed = cells.filter { it.third.state == CellState.REVEALED }
        // A zero whose neighbours are opened means more than the tapped cell is revealed.
        assertTrue(revealed.size > 1)
        revealed.forEach { (rx, ry, cell) ->
            assertFalse(cell.isMine)
            // Each opened cell is the tapped one or touches an opened zero.
            assertTrue((rx == x && ry == y) || revealed.any { (zx, zy, z) -> z.adjacentMines == 0 && near(rx, ry, zx, zy) })
            if (cell.adjacentMines == 0) {
                // Flood fill must be complete: every neighbour of an opened zero is opened too.
                assertTrue(cells.filter { near(rx, ry, it.first, it.second) }.all { it.third.state == CellState.REVEALED })
            }
        }

        val board = engine.board
        // A second reveal of the same cell reports no change and leaves the board as it was.
        assertEquals(RevealResult(changed = false, hitMine = false, won = false), engine.reveal(x, y))
        assertEquals(board, engine.board)
    }

    @Test
    fun revealingAMineLosesAndEndsTheGame() {
        val engine = engine()
        val (x, y) = engine.first { it.isMine }
        assertEquals(RevealResult(changed = true, hitMine = true, won = false), engine.reveal(x, y))
        assertEquals(GameStatus.LOST, engine.status)
        assertEquals(CellState.REVEALED, engine.board[y][x].state)

        val board = engine.board
        val (sx, sy) = engine.first { !it.isMine }
        // After a loss, reveals and flag toggles leave the board untouched.
        assertFalse(engine.reveal(sx, sy).changed)
        engine.toggleFlag(sx, sy)
        assertEquals(board, engine.board)
    }

    @Test
    fun revealingEverySafeCellWins() {
        val engine = engine()
        val safe = engine.cells().filter { !it.third.isMine }
        var result = RevealResult(changed = false, hitMine = false, won = false)
        // Safe cells already opened by a flood are skipped; the game must still be running before
        // each reveal, so only the last safe cell ends it.
        safe.forEach { (x, y) ->
            if (engine.board[y][x].state == CellState.HIDDEN) {
                assertEquals(GameStatus.RUNNING, engine.status)
                result = engine.reveal(x, y)
            }
        }
        assertEquals(RevealResult(changed = true, hitMine = false, won = true), result)
        assertEquals(GameStatus.WON, engine.status)
    }

    @Test
    fun flagsToggleCountDownTheMinesAndBlockReveals() {
        val engine = engine()
        // A numbered safe cell is chosen so that the later reveal opens only that cell.
        val (x, y) = engine.first { !it.isMine && it.adjacentMines > 0 }
        engine.toggleFlag(x, y)
        assertEquals(CellState.FLAGGED, engine.board[y][x].state)
        // Here remainingMines is mines minus flags: 6 − 1 = 5.
        assertEquals(5, engine.remainingMines)
        assertFalse(engine.reveal(x, y).changed)
        assertEquals(CellState.FLAGGED, engine.board[y][x].state)

        engine.toggleFlag(x, y)
        assertEquals(CellState.HIDDEN, engine.board[y][x].state)
        assertEquals(6, engine.remainingMines)

        engine.reveal(x, y)
        // A revealed cell cannot be flagged, and the counter stays at 6.
        engine.toggleFlag(x, y)
        assertEquals(CellState.REVEALED, engine.board[y][x].state)
        assertEquals(6, engine.remainingMines)
    }
}

/*
 * Unit tests for the Sudoku game classes. One test checks the generator against the solver for
 * every difficulty. The others drive a SudokuEngine loaded, through `setPuzzleForTest`, with a
 * known grid missing only its first two cells: each move's MoveOutcome and the note bitmasks from
 * `state()` are checked step by step.
 */
package net.lantevik.sudoku

import net.lantevik.sudoku.game.MoveOutcome
import net.lantevik.sudoku.game.SudokuDifficulty
import net.lantevik.sudoku.game.SudokuEngine
import net.lantevik.sudoku.game.SudokuGenerator
import net.lantevik.sudoku.game.SudokuSolver
import net.lantevik.sudoku.game.SudokuStatus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SudokuEngineTest {
    // A valid solved grid; row 0 reads 1..9.
    private val solution = IntArray(81) { (it / 9 * 3 + it / 27 + it % 9) % 9 + 1 }

    // Cells (0,0) = 1 and (0,1) = 2 are left empty.
    private fun engine() = SudokuEngine(1L).apply {
        // The givens are a copy of the solution with cells 0 and 1 zeroed, so the solution array
        // itself stays intact.
        setPuzzleForTest(solution.copyOf().also { it[0] = 0; it[1] = 0 }, solution)
    }

    @Test
    fun generatorGivesUniqueSolutionWithinEachDifficultysClueRange() {
        SudokuDifficulty.entries.forEach { difficulty ->
            val puzzle = SudokuGenerator(11L).generate(difficulty)
            // On failure, the message names the difficulty and the clue count it produced.
            assertTrue("$difficulty ${puzzle.clueCount}", puzzle.clueCount in difficulty.clueRange)
            // The puzzle must have exactly one solution, and the solver must return the
            // generator's own solution.
            assertEquals(1, SudokuSolver.countSolutions(puzzle.givens))
            assertArrayEquals(puzzle.solution, SudokuSolver.solve(puzzle.givens))
        }
    }

    @Test
    fun refusedMovesLeaveTheBoardAndCorrectDigitsWin() {
        val engine = engine()
        // (0,2) is a given holding 3, so both entering a digit and erasing are refused there.
        engine.selectCell(0, 2)
        assertEquals(MoveOutcome.INVALID, engine.inputDigit(5)) // a given
        assertEquals(MoveOutcome.INVALID, engine.clearSelectedCell())
        engine.selectCell(0, 0)
        assertEquals(MoveOutcome.INVALID, engine.inputDigit(3)) // 3 is in the row
        // Column 0 holds 2 at row 3, as the formula above gives.
        assertEquals(MoveOutcome.INVALID, engine.inputDigit(2)) // 2 is in the column
        assertEquals(MoveOutcome.INVALID, engine.clearSelectedCell()) // nothing to erase
        assertEquals(MoveOutcome.PLACED, engine.inputDigit(1))
        // Entering a cell's current digit again is refused, not treated as a toggle.
        assertEquals(MoveOutcome.INVALID, engine.inputDigit(1)) // the same digit again
        assertEquals(MoveOutcome.CLEARED, engine.clearSelectedCell())
        assertEquals(MoveOutcome.PLACED, engine.inputDigit(1))
        engine.selectCell(0, 1)
        // Filling the last empty cell with its right digit ends the game as WON, and the values
        // equal the solution.
        assertEquals(MoveOutcome.WON, engine.inputDigit(2))
        assertEquals(SudokuStatus.WON, engine.state().status)
        assertArrayEquals(solution, engine.state().values)
    }

    @Test
    fun notesToggleBitsClearOnPlacementAndAutoNotesHoldCandidates() {
        val engine = engine()
        engine.selectCell(0, 1)
        engine.toggleNoteMode()
        // In note mode, digit d toggles bit d of the cell's mask. Toggling 5 twice cancels it,
        // leaving only 1 shl 1 = 2.
        assertEquals(MoveOutcome.NOTE_TOGGLED, engine.inputDigit(1))
        assertEquals(MoveOutcome.NOTE_TOGGLED, engine.inputDigit(5))
        assertEquals(MoveOutcome.NOTE_TOGGLED, engine.inputDigit(5))
        assertEquals(1 shl 1, engine.state().notes[1])
        engine.toggleNoteMode()
        engine.selectCell(0, 0)
        // Placing 1 at (0,0) clears note 1 from (0,1) in the same row.
        engine.inputDigit(1) // a placed 1 removes the note 1 from its row
        assertEquals(0, engine.state().notes[1])
        engine.clearSelectedCell()

        // `toggleAutoNotes` returns true when turned on. Each empty cell's only candidate is its
        // solution digit: 1 at cell 0 (bit 1) and 2 at cell 1 (bit 2).
        assertTrue(engine.toggleAutoNotes())
        assertEquals(1 shl 1, engine.state().notes[0])
        assertEquals(1 shl 2, engine.state().notes[1])
        // Switching to manual notes turns auto notes off and empties every note mask, so their sum
        // is 0.
        engine.toggleNoteMode() // manual notes drop the computed ones
        assertEquals(0, engine.state().notes.sum())
        assertEquals(false, engine.state().autoNotesEnabled)
    }
}

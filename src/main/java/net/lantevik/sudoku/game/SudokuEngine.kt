/*
 * Runs one sudoku game: it gets a puzzle from SudokuGenerator and keeps the player's grid, note
 * bitmasks, selected cell, note and auto-note flags and status. The constructor sets up an EASY
 * puzzle, and reset replaces everything with a new one. Input and erase act on the selected cell,
 * so nothing happens until a cell is selected. Placing a digit or a hint updates peer notes and
 * checks for a win against the stored solution, and state() hands out copies of the arrays plus
 * the conflicts in the current grid.
 */
package net.lantevik.sudoku.game

class SudokuEngine(seed: Long? = null) {
    /**
     * Used by every reset that passes no seedOverride; null is handed to SudokuGenerator
     * unchanged.
     */
    private val defaultSeed = seed
    private var puzzle = SudokuGenerator(seed).generate(SudokuDifficulty.EASY)
    private var values = puzzle.givens.copyOf()

    // Per cell, bit n set means digit n is noted as a candidate.
    private var notes = IntArray(81)
    /**
     * Index 0..80 of the selected cell, or null when nothing is selected.
     */
    private var selectedIndex: Int? = null
    private var noteMode = false
    private var autoNotesEnabled = false
    private var status = SudokuStatus.READY

    init {
        reset(SudokuDifficulty.EASY)
    }

    /**
     * Keeps the current difficulty by default; selectedIndex is set directly instead of through
     * selectIndex, so the status stays READY until the player selects a cell or start is called.
     */
    fun reset(
        difficulty: SudokuDifficulty = puzzle.difficulty,
        seedOverride: Long? = null,
    ) {
        puzzle = SudokuGenerator(seedOverride ?: defaultSeed).generate(difficulty)
        values = puzzle.givens.copyOf()
        notes = IntArray(81)
        selectedIndex = firstEditableIndex()
        noteMode = false
        autoNotesEnabled = false
        status = SudokuStatus.READY
    }

    fun start() {
        if (status == SudokuStatus.READY) status = SudokuStatus.RUNNING
    }

    fun selectCell(
        row: Int,
        col: Int,
    ) {
        selectIndex(row * 9 + col)
    }

    /**
     * An index outside 0..80 clears the selection instead of throwing, and any real selection
     * starts a READY game.
     */
    fun selectIndex(index: Int?) {
        selectedIndex = index?.takeIf { it in 0..80 }
        if (selectedIndex != null && status == SudokuStatus.READY) {
            status = SudokuStatus.RUNNING
        }
    }

    /**
     * Entering note mode while auto notes are on switches them off and wipes every note, so manual
     * notes start from empty; leaving note mode keeps them.
     */
    fun toggleNoteMode() {
        if (autoNotesEnabled && !noteMode) {
            autoNotesEnabled = false
            notes.fill(0)
        }
        noteMode = !noteMode
    }

    /**
     * Always leaves note mode; turning auto notes off wipes every note, manual ones included.
     * Returns the new setting.
     */
    fun toggleAutoNotes(): Boolean {
        autoNotesEnabled = !autoNotesEnabled
        noteMode = false
        if (autoNotesEnabled) {
            recomputeAutoNotes()
        } else {
            notes.fill(0)
        }
        return autoNotesEnabled
    }

    /**
     * Digits outside 1..9 throw IllegalArgumentException from require; with no selection or on a
     * given cell the move is INVALID.
     */
    fun inputDigit(digit: Int): MoveOutcome {
        require(digit in 1..9)
        val index = selectedIndex ?: return MoveOutcome.INVALID
        if (puzzle.givens[index] != 0) return MoveOutcome.INVALID

        if (noteMode) {
            // XOR toggles the bit without checking peers or whether the cell holds a value, so
            // entering 4 twice removes the note again.
            notes[index] = notes[index] xor (1 shl digit)
            return MoveOutcome.NOTE_TOGGLED
        }

        // A clashing digit, or the digit the cell already holds, is refused; a different allowed
        // digit replaces the old one.
        if (!isDigitAllowed(index, digit)) return MoveOutcome.INVALID
        if (values[index] == digit) return MoveOutcome.INVALID
        values[index] = digit
        notes[index] = 0
        // With auto notes on, all candidates are rebuilt; otherwise only this digit is removed
        // from notes in its row, column and box.
        if (autoNotesEnabled) recomputeAutoNotes() else clearPeerNotes(index, digit)
        return if (isSolved()) {
            status = SudokuStatus.WON
            MoveOutcome.WON
        } else {
            MoveOutcome.PLACED
        }
    }

    fun clearSelectedCell(): MoveOutcome {
        val index = selectedIndex ?: return MoveOutcome.INVALID
        if (puzzle.givens[index] != 0) return MoveOutcome.INVALID
        // In note mode, erase removes only the cell's notes, otherwise only its value; clearing a
        // value restores no peer notes unless auto notes recompute them.
        if (noteMode) {
            if (notes[index] == 0) return MoveOutcome.INVALID
            notes[index] = 0
            return MoveOutcome.CLEARED
        }
        if (values[index] == 0) return MoveOutcome.INVALID
        values[index] = 0
        if (autoNotesEnabled) recomputeAutoNotes()
        return MoveOutcome.CLEARED
    }

    /**
     * Prefers the selected cell when it is empty, else the first empty cell in index order, and
     * returns null on a full grid; the solution digit is written even if other cells clash, and
     * note mode does not apply.
     */
    fun hint(): SudokuHint? {
        val target =
            selectedIndex
                ?.takeIf { values[it] == 0 }
                ?: values.indices.firstOrNull { values[it] == 0 }
                ?: return null
        val digit = puzzle.solution[target]
        values[target] = digit
        notes[target] = 0
        if (autoNotesEnabled) recomputeAutoNotes() else clearPeerNotes(target, digit)
        if (isSolved()) status = SudokuStatus.WON
        return SudokuHint(
            index = target,
            value = digit,
            reason = "This digit fits the row, column, and box without conflict.",
        )
    }

    /**
     * Arrays are copied so callers cannot change engine state; conflicts are recomputed on every
     * call, whether or not mistakes are shown.
     */
    fun state(): SudokuGameState =
        SudokuGameState(
            givens = puzzle.givens.copyOf(),
            values = values.copyOf(),
            notes = notes.copyOf(),
            selectedIndex = selectedIndex,
            noteMode = noteMode,
            autoNotesEnabled = autoNotesEnabled,
            difficulty = puzzle.difficulty,
            clueCount = puzzle.clueCount,
            logicScore = puzzle.logicScore,
            filledCount = values.count { it != 0 },
            status = status,
            conflicts = conflictIndexes(values),
        )

    /**
     * Installs a puzzle without generating one and starts it RUNNING; the inputs are copied, so
     * the caller may change its arrays afterwards.
     */
    internal fun setPuzzleForTest(
        givens: IntArray,
        solution: IntArray,
        difficulty: SudokuDifficulty = SudokuDifficulty.EASY,
    ) {
        puzzle =
            SudokuPuzzle(
                givens = givens.copyOf(),
                solution = solution.copyOf(),
                difficulty = difficulty,
                logicScore = 0,
                clueCount = givens.count { it != 0 },
            )
        values = givens.copyOf()
        notes = IntArray(81)
        selectedIndex = firstEditableIndex()
        noteMode = false
        autoNotesEnabled = false
        status = SudokuStatus.RUNNING
    }

    private fun firstEditableIndex(): Int? = values.indices.firstOrNull { puzzle.givens[it] == 0 }

    /**
     * Blanks the cell while asking SudokuSolver for candidates, then restores it, so the check
     * sees the grid as if the cell were empty.
     */
    private fun isDigitAllowed(
        index: Int,
        digit: Int,
    ): Boolean {
        val previous = values[index]
        values[index] = 0
        val allowed = SudokuSolver.candidates(values, index).contains(digit)
        values[index] = previous
        return allowed
    }

    private fun clearPeerNotes(
        index: Int,
        digit: Int,
    ) {
        // Index 40 is row 4, col 4, and its box starts at row 3, col 3; bit n is cleared in all 9
        // row, 9 column and 9 box cells, overlaps included.
        val mask = 1 shl digit
        val row = index / 9
        val col = index % 9
        for (i in 0 until 9) {
            notes[row * 9 + i] = notes[row * 9 + i] and mask.inv()
            notes[i * 9 + col] = notes[i * 9 + col] and mask.inv()
        }
        val boxRow = row / 3 * 3
        val boxCol = col / 3 * 3
        for (r in boxRow until boxRow + 3) {
            for (c in boxCol until boxCol + 3) {
                notes[r * 9 + c] = notes[r * 9 + c] and mask.inv()
            }
        }
    }

    /**
     * Replaces the whole notes array, which drops manual notes; filled and given cells get no
     * candidates.
     */
    private fun recomputeAutoNotes() {
        notes = IntArray(81)
        values.indices.forEach { index ->
            if (values[index] != 0 || puzzle.givens[index] != 0) return@forEach
            val mask = SudokuSolver.candidates(values, index).fold(0) { acc, digit -> acc or (1 shl digit) }
            notes[index] = mask
        }
    }

    /**
     * Only an exact match with the stored solution counts, so a full grid without clashes that
     * differs from it is not won.
     */
    private fun isSolved(): Boolean = values.contentEquals(puzzle.solution)

    /**
     * Checks 27 units: 9 rows, 9 columns and 9 boxes. Any digit found more than once in a unit
     * flags all of its cells, e.g. 5 at indexes 0 and 8 flags both, and the set keeps a cell once
     * even if several units flag it.
     */
    private fun conflictIndexes(board: IntArray): Set<Int> {
        val conflicts = mutableSetOf<Int>()
        val units = mutableListOf<List<Int>>()
        repeat(9) { row -> units += (0 until 9).map { row * 9 + it } }
        repeat(9) { col -> units += (0 until 9).map { it * 9 + col } }
        repeat(3) { boxRow ->
            repeat(3) { boxCol ->
                val box = mutableListOf<Int>()
                // boxRow 1, boxCol 2 with dr 0, dc 0 gives index 3*9+6 = 33.
                repeat(3) { dr -> repeat(3) { dc -> box += (boxRow * 3 + dr) * 9 + boxCol * 3 + dc } }
                units += box
            }
        }
        units.forEach { unit ->
            unit
                .filter { board[it] != 0 }
                .groupBy { board[it] }
                .values
                .filter { it.size > 1 }
                .forEach { conflicts += it }
        }
        return conflicts
    }
}

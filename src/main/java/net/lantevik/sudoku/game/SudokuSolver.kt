/*
 * Solves, counts solutions for, and grades 9×9 Sudoku boards held as 81-element row-major
 * IntArrays, with 0 marking an empty cell. The three public entry points copy the board first and
 * pass the copy to private routines, so the caller's array is not written to. Backtracking in
 * solve and countSolutions always branches on the empty cell with the fewest candidates. Analyze
 * repeatedly applies techniques from cheapest to costliest and sums their Technique weights into a
 * score. Every step recomputes candidates from the board itself, so no candidate state is carried
 * between calls.
 */
package net.lantevik.sudoku.game

object SudokuSolver {
    // Stops counting once `limit` solutions have been found.
    fun countSolutions(board: IntArray, limit: Int = 2): Int {
        // The search writes trial digits into this array, so it runs on a copy.
        val working = board.copyOf()
        return countSolutionsInternal(working, limit)
    }

    /**
     * Returns the first solution reached by trying candidates in ascending order, or null when
     * none exists.
     */
    fun solve(board: IntArray): IntArray? {
        val working = board.copyOf()
        return if (solveInternal(working)) working else null
    }

    /**
     * Solved is true only if these techniques alone fill every cell. GuessCount is 0 or 1: it
     * records whether logic stalled, not how many guesses a search would need.
     */
    fun analyze(board: IntArray): LogicAnalysis {
        val working = board.copyOf()
        var score = 0
        var maxTechnique: Technique? = null
        var changed: Boolean

        // Apply the easiest technique that makes progress, then start over.
        do {
            changed = false

            val singles = applyNakedSingles(working)
            if (singles > 0) {
                // Singles score per filled cell. For example, a pass filling 3 naked singles adds
                // 3, and a later pass filling 2 hidden singles adds 4.
                score += singles * Technique.NAKED_SINGLE.weight
                maxTechnique = maxTechnique(maxTechnique, Technique.NAKED_SINGLE)
                changed = true
                continue
            }

            val hidden = applyHiddenSingles(working)
            if (hidden > 0) {
                score += hidden * Technique.HIDDEN_SINGLE.weight
                maxTechnique = maxTechnique(maxTechnique, Technique.HIDDEN_SINGLE)
                changed = true
                continue
            }

            // Locked candidates and naked pairs place at most one digit per success, so each
            // success adds its weight once.
            if (applyLockedCandidates(working)) {
                score += Technique.LOCKED_CANDIDATE.weight
                maxTechnique = maxTechnique(maxTechnique, Technique.LOCKED_CANDIDATE)
                changed = true
                continue
            }

            if (applyNakedPairs(working)) {
                score += Technique.NAKED_PAIR.weight
                maxTechnique = maxTechnique(maxTechnique, Technique.NAKED_PAIR)
                changed = true
                continue
            }
        } while (changed)

        // If logic alone could not finish the board, a guess is needed.
        val solved = working.none { it == 0 }
        val guessSteps = if (solved) 0 else 1
        return LogicAnalysis(
            solved = solved,
            score = score,
            hardest = maxTechnique,
            guessCount = guessSteps,
        )
    }

    private fun maxTechnique(current: Technique?, candidate: Technique): Technique {
        // On equal weight the current technique is kept.
        return if (current == null || candidate.weight > current.weight) candidate else current
    }

    private fun countSolutionsInternal(board: IntArray, limit: Int): Int {
        // The limit is already met, so this branch explores nothing.
        if (limit <= 0) return 0
        // A board with no empty cell is one complete solution.
        val index = findBestEmptyIndex(board) ?: return 1

        var count = 0
        for (value in candidates(board, index)) {
            board[index] = value
            // Only the remaining quota is passed down. With limit 2, if the first value yields 1
            // solution, the next subtree is searched with limit 1 and stops at its first hit.
            count += countSolutionsInternal(board, limit - count)
            if (count >= limit) {
                // The cell is reset before returning, so callers higher in the recursion see the
                // board as it was.
                board[index] = 0
                return count
            }
        }

        board[index] = 0
        return count
    }

    private fun solveInternal(board: IntArray): Boolean {
        val index = findBestEmptyIndex(board) ?: return true

        for (value in candidates(board, index)) {
            board[index] = value
            // On success the board is left filled, and solve returns that array as the solution.
            if (solveInternal(board)) return true
        }

        // The cell is cleared on failure so the parent frame can try its next value on an
        // unchanged board.
        board[index] = 0
        return false
    }

    // Empty cell with the fewest candidates, or null when the board is full.
    private fun findBestEmptyIndex(board: IntArray): Int? {
        var bestIndex: Int? = null
        var bestCount = Int.MAX_VALUE

        for (index in board.indices) {
            if (board[index] != 0) continue
            val count = candidates(board, index).size
            if (count < bestCount) {
                bestCount = count
                bestIndex = index
                // A count of 0 also returns early: that cell is a dead end, and the caller's
                // candidate loop then runs zero times.
                if (bestCount <= 1) return bestIndex
            }
        }

        return bestIndex
    }

    internal fun candidates(board: IntArray, index: Int): Set<Int> {
        if (board[index] != 0) return emptySet()

        val row = index / 9
        val col = index % 9
        // Empty cells mark slot 0, which is harmless because only digits 1..9 are read back.
        val used = BooleanArray(10)

        for (c in 0 until 9) {
            used[board[row * 9 + c]] = true
        }

        for (r in 0 until 9) {
            used[board[r * 9 + col]] = true
        }

        val boxRow = (row / 3) * 3
        val boxCol = (col / 3) * 3
        for (r in boxRow until boxRow + 3) {
            for (c in boxCol until boxCol + 3) {
                used[board[r * 9 + c]] = true
            }
        }

        // Candidates come out in ascending order, which fixes the order in which the backtracking
        // tries values.
        return (1..9).filterNot { used[it] }.toSet()
    }

    private fun applyNakedSingles(board: IntArray): Int {
        var filled = 0
        // Cells filled earlier in this pass change the candidates of later cells, because
        // candidates reads the live board.
        for (index in board.indices) {
            if (board[index] != 0) continue
            val options = candidates(board, index)
            if (options.size == 1) {
                board[index] = options.first()
                filled++
            }
        }
        return filled
    }

    private fun applyHiddenSingles(board: IntArray): Int {
        var filled = 0
        filled += applyHiddenSinglesOnUnits(board, rowUnits())
        filled += applyHiddenSinglesOnUnits(board, columnUnits())
        filled += applyHiddenSinglesOnUnits(board, boxUnits())
        return filled
    }

    private fun applyHiddenSinglesOnUnits(board: IntArray, units: List<List<Int>>): Int {
        var filled = 0
        for (unit in units) {
            for (value in 1..9) {
                // Matches are recomputed for each value, so a digit placed a moment ago is already
                // taken into account.
                val matches = unit.filter { board[it] == 0 && candidates(board, it).contains(value) }
                if (matches.size == 1) {
                    board[matches.first()] = value
                    filled++
                }
            }
        }
        return filled
    }

    private fun applyLockedCandidates(board: IntArray): Boolean {
        for (box in boxUnits()) {
            for (value in 1..9) {
                val positions = box.filter { board[it] == 0 && candidates(board, it).contains(value) }
                // With a single position the digit is a hidden single, so only 2 or 3 positions
                // are considered here.
                if (positions.size in 2..3) {
                    val rows = positions.map { it / 9 }.distinct()
                    if (rows.size == 1) {
                        val row = rows.single()
                        // The elimination itself is not stored. It counts as progress only when
                        // removing the digit leaves a cell outside the box with one candidate, and
                        // that cell is then filled.
                        if (eliminateDigitFromRowOutsideBox(board, row, box, value)) return true
                    }
                    val cols = positions.map { it % 9 }.distinct()
                    if (cols.size == 1) {
                        val col = cols.single()
                        if (eliminateDigitFromColumnOutsideBox(board, col, box, value)) return true
                    }
                }
            }
        }
        return false
    }

    private fun eliminateDigitFromRowOutsideBox(
        board: IntArray,
        row: Int,
        box: List<Int>,
        value: Int,
    ): Boolean {
        for (col in 0 until 9) {
            val index = row * 9 + col
            // Cells inside the box are skipped because they are where the digit is confined.
            if (index in box || board[index] != 0) continue
            val options = candidates(board, index)
            if (options.contains(value)) {
                val remaining = options - value
                if (remaining.size == 1) {
                    board[index] = remaining.first()
                    return true
                }
            }
        }
        return false
    }

    private fun eliminateDigitFromColumnOutsideBox(
        board: IntArray,
        col: Int,
        box: List<Int>,
        value: Int,
    ): Boolean {
        for (row in 0 until 9) {
            val index = row * 9 + col
            if (index in box || board[index] != 0) continue
            val options = candidates(board, index)
            if (options.contains(value)) {
                val remaining = options - value
                if (remaining.size == 1) {
                    board[index] = remaining.first()
                    return true
                }
            }
        }
        return false
    }

    private fun applyNakedPairs(board: IntArray): Boolean {
        val units = rowUnits() + columnUnits() + boxUnits()
        for (unit in units) {
            val emptyIndexes = unit.filter { board[it] == 0 }
            val candidatesByIndex = emptyIndexes.associateWith { candidates(board, it) }

            val pairs = candidatesByIndex
                .filterValues { it.size == 2 }
                .entries
                .groupBy({ it.value }, { it.key })

            for ((pair, indexes) in pairs) {
                // Only a set held by exactly two cells forms a pair. If three cells share it, the
                // set is skipped.
                if (indexes.size != 2) continue

                for (index in unit) {
                    if (index in indexes) continue
                    if (board[index] != 0) continue

                    val cell = candidates(board, index)
                    val remaining = cell - pair
                    // Example: the cell {3,5,7} minus the pair {3,5} leaves {7}, so 7 is placed.
                    // The second check skips a cell that already had one candidate not touched by
                    // the pair.
                    if (remaining.size == 1 && remaining.size != cell.size) {
                        board[index] = remaining.first()
                        return true
                    }
                }
            }
        }

        return false
    }

    private fun rowUnits(): List<List<Int>> {
        // Row r holds the indexes r*9 through r*9+8.
        return List(9) { row ->
            List(9) { col -> row * 9 + col }
        }
    }

    private fun columnUnits(): List<List<Int>> {
        return List(9) { col ->
            List(9) { row -> row * 9 + col }
        }
    }

    private fun boxUnits(): List<List<Int>> {
        val units = mutableListOf<List<Int>>()
        for (boxRow in 0 until 3) {
            for (boxCol in 0 until 3) {
                val unit = mutableListOf<Int>()
                for (row in 0 until 3) {
                    for (col in 0 until 3) {
                        // Example: boxRow 1, boxCol 2, row 0, col 0 gives (3)*9 + 6 = 33, the
                        // top-left cell of the middle-right box.
                        val index = (boxRow * 3 + row) * 9 + (boxCol * 3 + col)
                        unit.add(index)
                    }
                }
                units.add(unit)
            }
        }
        return units
    }
}

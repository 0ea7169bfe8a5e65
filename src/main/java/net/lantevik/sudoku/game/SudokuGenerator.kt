/*
 * Builds Sudoku puzzles of a requested difficulty. It permutes a fixed valid grid into a random
 * solution, then removes clues in point-symmetric pairs while SudokuSolver reports exactly one
 * solution. It grades each result with SudokuSolver.analyze. generate retries up to 120 times and
 * returns the first puzzle that fits the difficulty's clue range, technique set and score window.
 * Otherwise it returns the closest one by difficultyDistance, or else a fallback. All randomness
 * comes from one shared source, so a seed fixes the whole sequence.
 */
package net.lantevik.sudoku.game

import kotlin.math.abs
import kotlin.random.Random

class SudokuGenerator(seed: Long? = null) {
    /**
     * A seed makes every board and every carving order repeatable; without one, the default source
     * is used.
     */
    private val random = if (seed != null) Random(seed) else Random.Default

    fun generate(difficulty: SudokuDifficulty): SudokuPuzzle {
        var bestPuzzle: SudokuPuzzle? = null

        repeat(120) {
            val solution = generateSolvedBoard()
            // Carving yields null when the clue count ends outside the range or the solution is
            // not unique; such attempts are skipped and never become the best candidate.
            val puzzle = carvePuzzle(solution, difficulty) ?: return@repeat
            val analysis = SudokuSolver.analyze(puzzle)
            val clueCount = puzzle.count { it != 0 }
            val candidate = SudokuPuzzle(
                givens = puzzle,
                solution = solution,
                difficulty = difficulty,
                logicScore = analysis.score,
                clueCount = clueCount
            )

            if (matchesDifficulty(difficulty, analysis, clueCount)) {
                return candidate
            }

            // The current best is re-analyzed on each comparison instead of being cached; because
            // the comparison is strict, a tie keeps the earlier candidate.
            if (bestPuzzle == null ||
                difficultyDistance(difficulty, analysis, clueCount) <
                difficultyDistance(difficulty, SudokuSolver.analyze(bestPuzzle!!.givens), bestPuzzle!!.clueCount)
            ) {
                bestPuzzle = candidate
            }
        }

        // The fallback is reached only when all 120 carves returned null.
        return bestPuzzle ?: fallbackPuzzle(difficulty)
    }

    private fun matchesDifficulty(
        difficulty: SudokuDifficulty,
        analysis: LogicAnalysis,
        clueCount: Int
    ): Boolean {
        // A puzzle that the analysis cannot finish, or finishes only by guessing, fails every
        // difficulty.
        if (!analysis.solved || analysis.guessCount > 0) {
            return false
        }

        return when (difficulty) {
            SudokuDifficulty.EASY ->
                clueCount in difficulty.clueRange &&
                    analysis.hardest in listOf(null, Technique.NAKED_SINGLE, Technique.HIDDEN_SINGLE) &&
                    analysis.score in 20..52

            SudokuDifficulty.MEDIUM ->
                clueCount in difficulty.clueRange &&
                    analysis.hardest in listOf(Technique.HIDDEN_SINGLE, Technique.LOCKED_CANDIDATE) &&
                    analysis.score in 53..92

            // The MEDIUM and HARD score windows overlap at 88..92, so within that band the hardest
            // technique decides the match.
            SudokuDifficulty.HARD ->
                clueCount in difficulty.clueRange &&
                    analysis.hardest in listOf(Technique.LOCKED_CANDIDATE, Technique.NAKED_PAIR) &&
                    analysis.score in 88..145
        }
    }

    private fun difficultyDistance(
        difficulty: SudokuDifficulty,
        analysis: LogicAnalysis,
        clueCount: Int
    ): Int {
        val clueDistance = when {
            clueCount < difficulty.clueRange.first -> difficulty.clueRange.first - clueCount
            clueCount > difficulty.clueRange.last -> clueCount - difficulty.clueRange.last
            else -> 0
        }

        val targetScore = when (difficulty) {
            SudokuDifficulty.EASY -> 36
            SudokuDifficulty.MEDIUM -> 72
            SudokuDifficulty.HARD -> 114
        }

        val guessPenalty = analysis.guessCount * 200
        val techniquePenalty = when (difficulty) {
            SudokuDifficulty.EASY ->
                if (analysis.hardest in listOf(null, Technique.NAKED_SINGLE, Technique.HIDDEN_SINGLE)) 0 else 60

            SudokuDifficulty.MEDIUM ->
                if (analysis.hardest in listOf(Technique.HIDDEN_SINGLE, Technique.LOCKED_CANDIDATE)) 0 else 45

            SudokuDifficulty.HARD ->
                if (analysis.hardest in listOf(Technique.LOCKED_CANDIDATE, Technique.NAKED_PAIR)) 0 else 30
        }

        // Each clue outside the range costs 12. Example: HARD with clues two below the range,
        // score 100, no guesses and hardest NAKED_PAIR gives 2*12 + |100-114| + 0 + 0 = 38.
        return clueDistance * 12 + abs(analysis.score - targetScore) + guessPenalty + techniquePenalty
    }

    private fun carvePuzzle(
        solution: IntArray,
        difficulty: SudokuDifficulty
    ): IntArray? {
        val puzzle = solution.copyOf()
        // The target is one value picked at random from the clue range.
        val clueTarget = difficulty.clueRange.toList().shuffled(random).first()
        // Cells 0..40 together with their point-symmetric partners (80 - cell) cover the whole board.
        val cells = (0 until 41).shuffled(random)

        for (cell in cells) {
            if (puzzle.count { it != 0 } <= clueTarget) {
                break
            }

            // Cell 40 is the centre and is its own partner, so only one cell is cleared for it.
            val symmetric = 80 - cell
            val removed = mutableListOf<Pair<Int, Int>>()

            if (puzzle[cell] != 0) {
                removed += cell to puzzle[cell]
                puzzle[cell] = 0
            }

            if (symmetric != cell && puzzle[symmetric] != 0) {
                // The partner is cleared only while a clue above the target remains, so the count
                // never drops below clueTarget.
                val remainingAfterPair = puzzle.count { it != 0 } > clueTarget
                if (remainingAfterPair) {
                    removed += symmetric to puzzle[symmetric]
                    puzzle[symmetric] = 0
                }
            }

            val unique = SudokuSolver.countSolutions(puzzle, limit = 2) == 1
            val stillTarget = puzzle.count { it != 0 } >= clueTarget
            if (!unique || !stillTarget) {
                // Both cleared cells are restored together, which keeps the pattern symmetric.
                removed.forEach { (index, value) -> puzzle[index] = value }
            }
        }

        // Carving can stop above the range when uniqueness blocks further removals, and that case
        // yields null; uniqueness is checked once more before the puzzle is returned.
        return puzzle.count { it != 0 }.takeIf { it in difficulty.clueRange }?.let {
            if (SudokuSolver.countSolutions(puzzle, limit = 2) == 1) puzzle else null
        }
    }

    private fun generateSolvedBoard(): IntArray {
        val baseRows = listOf(0, 1, 2)
        val baseCols = listOf(0, 1, 2)
        val bandOrder = baseRows.shuffled(random)
        val stackOrder = baseCols.shuffled(random)
        // Reordering bands, rows within a band, stacks and columns within a stack, then
        // relabelling the digits, keeps every row, column and box valid.
        val rows = bandOrder.flatMap { band -> baseRows.shuffled(random).map { row -> band * 3 + row } }
        val cols = stackOrder.flatMap { stack -> baseCols.shuffled(random).map { col -> stack * 3 + col } }
        val symbols = (1..9).shuffled(random)
        val board = IntArray(81)

        for (r in 0 until 9) {
            for (c in 0 until 9) {
                // pattern gives row 0 the indices 0..8, row 1 the same sequence shifted by 3, and
                // row 3 shifted by 1; for example pattern(3,0) = (9+1+0)%9 = 1.
                board[r * 9 + c] = symbols[pattern(rows[r], cols[c])]
            }
        }

        return board
    }

    private fun fallbackPuzzle(difficulty: SudokuDifficulty): SudokuPuzzle {
        val solution = generateSolvedBoard()
        // If carving fails again, the full solution with all 81 cells given becomes the puzzle.
        val carved = carvePuzzle(solution, difficulty) ?: solution.copyOf()
        val analysis = SudokuSolver.analyze(carved)
        return SudokuPuzzle(
            givens = carved,
            solution = solution,
            difficulty = difficulty,
            logicScore = analysis.score,
            clueCount = carved.count { it != 0 }
        )
    }

    // Baseline valid-grid pattern: symbol index for the given row and column.
    private fun pattern(row: Int, col: Int): Int = (row * 3 + row / 3 + col) % 9
}

/*
 * Keeps a nine-column number-matching board of nullable cells, where null marks a cleared cell,
 * and applies the game's rules to it. The constructor takes a supplied board or generates a random
 * one, then brings every row to exactly nine cells. canMatch decides whether two filled cells pair
 * up, and applyMatch clears them, adds to the score and drops all-empty rows. addPlus appends
 * copies of the remaining numbers, and findHint and hasMoves search for any pair that canMatch
 * accepts.
 */
package net.lantevik.numbermatch.game

import kotlin.random.Random

class GameEngine(
    initialBoard: List<List<Int?>>? = null,
    difficulty: GameDifficulty = GameDifficulty.Easy,
    private val random: Random = Random.Default,
) {
    /**
     * Fixed column count used by all index arithmetic and row normalization.
     */
    val width: Int = 9

    /**
     * Rises by 10 with each successful applyMatch and is never lowered here.
     */
    var score: Int = 0
        private set

    val board: MutableList<MutableList<Int?>> = mutableListOf()

    init {
        // A supplied initialBoard takes precedence, and difficulty is only used when it is null.
        val sourceBoard = initialBoard ?: createRandomBoard(difficulty)

        // Longer rows are cut and shorter ones padded with nulls; all-null rows stay until the
        // next match.
        val normalized = sourceBoard.map { row ->
            normalizeRow(row).toMutableList()
        }

        board.addAll(normalized)
    }

    fun getCell(pos: Position): Int? = board[pos.row][pos.col]

    fun setCell(pos: Position, value: Int?) {
        board[pos.row][pos.col] = value
    }

    /**
     * Reading-order index: row 2, column 3 gives 2*9+3 = 21, and positionFromIndex(21) returns (2,
     * 3).
     */
    fun linearIndex(pos: Position): Int = pos.row * width + pos.col

    fun positionFromIndex(index: Int): Position = Position(index / width, index % width)

    fun canMatch(a: Position, b: Position): Boolean {
        if (a == b) return false
        if (!isValidPosition(a) || !isValidPosition(b)) return false

        val aValue = getCell(a) ?: return false
        val bValue = getCell(b) ?: return false

        // Equal values or a sum of ten qualify, such as 3 and 7.
        val valuesMatch = aValue == bValue || (aValue + bValue == 10)
        if (!valuesMatch) return false

        return isPathClearLinear(a, b) || isPathClearLineOfSight(a, b)
    }

    /**
     * Row removal runs last, so positions held by callers may shift up after a successful match.
     */
    fun applyMatch(a: Position, b: Position): Boolean {
        if (!canMatch(a, b)) return false

        setCell(a, null)
        setCell(b, null)
        score += 10
        removeEmptyRows()
        return true
    }

    /**
     * Pairs are tried with i < j in reading order, so the result has the earliest first cell and,
     * for it, the earliest partner; the scan is quadratic in the cell count.
     */
    fun findHint(): HintResult {
        val total = board.size * width

        for (i in 0 until total) {
            if (cellAtLinearIndex(i) == null) continue
            val a = positionFromIndex(i)

            for (j in i + 1 until total) {
                if (cellAtLinearIndex(j) == null) continue
                val b = positionFromIndex(j)

                if (canMatch(a, b)) {
                    return HintResult.Match(a, b)
                }
            }
        }

        return HintResult.NoMoves
    }

    fun hasMoves(): Boolean = findHint() is HintResult.Match

    fun addPlus() {
        val remaining = board.flatten().filterNotNull()
        if (remaining.isEmpty()) return

        // Drop trailing empty cells so the copied numbers follow the last remaining one.
        val flat = board.flatten().toMutableList()
        while (flat.isNotEmpty() && flat.last() == null) {
            flat.removeAt(flat.lastIndex)
        }

        // For a row [1, null, 3, null…], flat is trimmed to [1, null, 3] and becomes [1, null, 3,
        // 1, 3].
        flat.addAll(remaining)

        board.clear()
        if (flat.isEmpty()) return

        var index = 0
        while (index < flat.size) {
            // The final slice may be shorter than nine and is padded by normalizeRow.
            val rowValues = flat.subList(index, minOf(index + width, flat.size))
            board.add(normalizeRow(rowValues).toMutableList())
            index += width
        }
    }

    /**
     * Also true when there are no rows.
     */
    fun isBoardEmpty(): Boolean = board.all { row -> row.all { it == null } }

    private fun removeEmptyRows() {
        board.removeAll { row -> row.all { it == null } }
    }

    private fun isPathClearLinear(a: Position, b: Position): Boolean {
        val aIndex = linearIndex(a)
        val bIndex = linearIndex(b)
        val start = minOf(aIndex, bIndex)
        val end = maxOf(aIndex, bIndex)

        // Only cells strictly between the two indices count, and this range wraps across row ends,
        // so (0, 8) and (1, 0) are neighbours.
        for (i in (start + 1) until end) {
            if (cellAtLinearIndex(i) != null) {
                return false
            }
        }

        return true
    }

    private fun isLineOfSightAligned(a: Position, b: Position): Boolean {
        val dr = b.row - a.row
        val dc = b.col - a.col
        // A diagonal means the row and column distances are equal.
        return a.row == b.row || a.col == b.col || kotlin.math.abs(dr) == kotlin.math.abs(dc)
    }

    private fun isPathClearLineOfSight(a: Position, b: Position): Boolean {
        if (!isLineOfSightAligned(a, b)) return false

        // compareTo gives -1, 0 or 1 as a unit step, so from (0, 0) to (2, 2) only (1, 1) is
        // checked.
        val stepRow = (b.row - a.row).compareTo(0)
        val stepCol = (b.col - a.col).compareTo(0)

        var currentRow = a.row + stepRow
        var currentCol = a.col + stepCol

        while (currentRow != b.row || currentCol != b.col) {
            if (getCell(Position(currentRow, currentCol)) != null) {
                return false
            }
            currentRow += stepRow
            currentCol += stepCol
        }

        return true
    }

    private fun cellAtLinearIndex(index: Int): Int? {
        val pos = positionFromIndex(index)
        return getCell(pos)
    }

    private fun isValidPosition(pos: Position): Boolean {
        return pos.row in 0 until board.size && pos.col in 0 until width
    }

    private fun normalizeRow(row: List<Int?>): List<Int?> {
        val normalized = mutableListOf<Int?>()
        normalized.addAll(row.take(width))

        while (normalized.size < width) {
            normalized.add(null)
        }

        return normalized
    }

    private fun createRandomBoard(difficulty: GameDifficulty): List<List<Int?>> {
        // The first of up to twelve boards with a move is returned, and the twelfth is returned
        // even without one.
        repeat(12) {
            val initialCells = List(difficulty.initialCellCount) {
                // The upper bound is exclusive, so values run from 1 to 9.
                random.nextInt(1, 10)
            }

            val stagedBoard = initialCells
                .chunked(width)
                .map { row -> normalizeRow(row) }

            // The probe is given a board, so it never generates one itself, and it shares this
            // random source.
            val probe = GameEngine(stagedBoard, random = random)
            if (probe.hasMoves() || it == 11) {
                return stagedBoard
            }
        }

        return emptyList()
    }
}

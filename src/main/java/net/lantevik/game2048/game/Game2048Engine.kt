/*
 * Runs the 2048 rules on a mutable 4x4 grid of ints, where 0 means empty. reset clears the score,
 * the win flag and all cells, then drops two random tiles. move reads each row or column turned
 * toward the swipe, merges it and writes it back. It adds the points, latches won once a merge
 * reaches targetTile, and spawns one tile only if some line changed. A seed makes the spawn
 * sequence repeatable.
 */
package net.lantevik.game2048.game

import kotlin.random.Random

public class Game2048Engine(
    public var targetTile: Int = 2048,
    seed: Long? = null,
) {
    public val size: Int = 4

    private val random = if (seed != null) Random(seed) else Random.Default
    public val board: Array<IntArray> = Array(size) { IntArray(size) { 0 } }

    public var score: Int = 0
        private set

    public var won: Boolean = false
        private set

    /**
     * Runs after board and random are set, since property initialisers execute in declaration
     * order; a new engine therefore starts with two tiles.
     */
    init {
        reset()
    }

    public fun reset() {
        score = 0
        won = false
        for (row in 0 until size) {
            for (col in 0 until size) {
                board[row][col] = 0
            }
        }
        spawnRandomTile()
        spawnRandomTile()
    }

    public fun move(dir: Direction): MoveResult {
        var moved = false
        var scoreGained = 0
        var reachedTarget = false

        for (lineIndex in 0 until size) {
            val original = readLine(dir, lineIndex)
            val merged = mergeLine(original)
            if (!original.contentEquals(merged.values)) {
                moved = true
            }
            if (merged.scoreGained > 0) {
                scoreGained += merged.scoreGained
            }
            writeLine(dir, lineIndex, merged.values)
            if (merged.reachedTarget) {
                reachedTarget = true
            }
        }

        if (reachedTarget) {
            won = true
        }

        if (scoreGained > 0) {
            score += scoreGained
        }

        // A move that changes no line spawns nothing, so the board and score stay as they were.
        val spawned = if (moved) spawnRandomTile() else false
        val gameOver = isGameOver()

        return MoveResult(
            moved = moved,
            scoreGained = scoreGained,
            spawned = spawned,
            gameOver = gameOver,
            won = won,
        )
    }

    /**
     * Checking only the right and lower neighbour of each cell still covers every adjacent pair
     * once.
     */
    public fun canMove(): Boolean {
        if (board.any { row -> row.any { it == 0 } }) return true
        for (row in 0 until size) {
            for (col in 0 until size) {
                val value = board[row][col]
                if (row + 1 < size && board[row + 1][col] == value) return true
                if (col + 1 < size && board[row][col + 1] == value) return true
            }
        }
        return false
    }

    public fun isGameOver(): Boolean = !canMove()

    /**
     * Picks uniformly among the empty cells; the value is 4 with a chance of 1 in 10, else 2.
     * Returns false on a full board.
     */
    private fun spawnRandomTile(): Boolean {
        val empties = mutableListOf<Pair<Int, Int>>()
        for (row in 0 until size) {
            for (col in 0 until size) {
                if (board[row][col] == 0) {
                    empties += row to col
                }
            }
        }
        if (empties.isEmpty()) return false
        val pick = empties[random.nextInt(empties.size)]
        val value = if (random.nextInt(10) == 0) 4 else 2
        board[pick.first][pick.second] = value
        return true
    }

    /**
     * Turns a line so that index 0 is the edge the tiles slide toward: for RIGHT on row 0, line[0]
     * is board[0][3]. writeLine undoes the same mapping.
     */
    private fun readLine(dir: Direction, lineIndex: Int): IntArray {
        val line = IntArray(size)
        for (i in 0 until size) {
            when (dir) {
                Direction.LEFT -> line[i] = board[lineIndex][i]
                Direction.RIGHT -> line[i] = board[lineIndex][size - 1 - i]
                Direction.UP -> line[i] = board[i][lineIndex]
                Direction.DOWN -> line[i] = board[size - 1 - i][lineIndex]
            }
        }
        return line
    }

    private fun writeLine(dir: Direction, lineIndex: Int, values: IntArray) {
        for (i in 0 until size) {
            when (dir) {
                Direction.LEFT -> board[lineIndex][i] = values[i]
                Direction.RIGHT -> board[lineIndex][size - 1 - i] = values[i]
                Direction.UP -> board[i][lineIndex] = values[i]
                Direction.DOWN -> board[size - 1 - i][lineIndex] = values[i]
            }
        }
    }

    /**
     * Drops zeros, merges equal neighbours from left to right and skips past each merged pair, so
     * a tile merges at most once, then pads zeros back to size. Example: [2,2,2,2] gives [4,4,0,0]
     * and 8 points; [4,0,4,8] compacts to [4,4,8] and gives [8,8,0,0].
     */
    private fun mergeLine(input: IntArray): LineMergeResult {
        val compact = input.filter { it != 0 }
        val merged = ArrayList<Int>()
        var gained = 0
        var reachedTarget = false
        var i = 0

        while (i < compact.size) {
            if (i + 1 < compact.size && compact[i] == compact[i + 1]) {
                val value = compact[i] * 2
                merged += value
                gained += value
                // Uses >=, so any merge at or above the target counts.
                if (value >= targetTile) {
                    reachedTarget = true
                }
                i += 2
            } else {
                merged += compact[i]
                i += 1
            }
        }
        while (merged.size < size) {
            merged += 0
        }

        return LineMergeResult(
            values = merged.toIntArray(),
            scoreGained = gained,
            reachedTarget = reachedTarget,
        )
    }

    private data class LineMergeResult(
        val values: IntArray,
        val scoreGained: Int,
        val reachedTarget: Boolean,
    )
}

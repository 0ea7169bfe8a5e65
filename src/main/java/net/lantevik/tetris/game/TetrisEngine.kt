/*
 * Runs a Tetris game on a 10-wide, 22-row board where y grows downward and the top two rows are
 * left out of the visible snapshot. Moves, rotations and gravity build a shifted copy of the
 * active piece and keep it only if canPlace finds every cell inside the board and empty. When a
 * downward step fails, the piece is written into boardTotal, full rows are cleared and scored, and
 * the next type is taken from a preview queue fed by shuffled seven-piece bags. The init block
 * runs reset, start then moves READY to RUNNING, and gravity and drops act only while RUNNING.
 */
package net.lantevik.tetris.game

import kotlin.random.Random

class TetrisEngine(seed: Long? = null) {
    val width: Int = 10
    val heightVisible: Int = 20
    val heightTotal: Int = 22

    /**
     * A non-null seed makes the bag order repeatable for the same seed; null uses the default
     * random source.
     */
    private val random: Random = if (seed != null) Random(seed) else Random
    /**
     * Row-major cells read through index(x, y); 0 means empty, any other value is a piece type's
     * ordinal plus one.
     */
    private val boardTotal: IntArray = IntArray(width * heightTotal)

    private var activePiece: ActivePiece? = null
    /**
     * Holds the rest of the current shuffled set of seven; nextQueue draws from its front.
     */
    private val bag: ArrayDeque<PieceType> = ArrayDeque()
    private val nextQueue: ArrayDeque<PieceType> = ArrayDeque()

    private var score: Int = 0
    private var level: Int = 1
    private var linesClearedTotal: Int = 0
    private var status: GameStatus = GameStatus.READY

    init {
        reset()
    }

    fun reset() {
        boardTotal.fill(0)
        bag.clear()
        nextQueue.clear()
        score = 0
        level = 1
        linesClearedTotal = 0
        status = GameStatus.READY
        ensureNextQueue(4)
        // Spawns the first piece while still READY, so state() can show it before start().
        spawnNextPiece()
    }

    /**
     * Only READY moves to RUNNING, so calling start again, or during a pause, does nothing; pause
     * and resume likewise act only from RUNNING and PAUSED.
     */
    fun start() {
        if (status == GameStatus.READY) {
            status = GameStatus.RUNNING
        }
    }

    fun pause() {
        if (status == GameStatus.RUNNING) {
            status = GameStatus.PAUSED
        }
    }

    fun resume() {
        if (status == GameStatus.PAUSED) {
            status = GameStatus.RUNNING
        }
    }

    /**
     * Returns false when not RUNNING; otherwise true, whether the piece fell a row or was locked.
     */
    fun stepGravity(): Boolean {
        if (status != GameStatus.RUNNING) return false
        return moveDownOrLock(countAsSoftDrop = false)
    }

    fun moveLeft(): Boolean = moveHorizontal(dx = -1)

    fun moveRight(): Boolean = moveHorizontal(dx = 1)

    fun rotateCW(): Boolean {
        val piece = activePiece ?: return false
        // Rotation is accepted while READY as well as RUNNING, so a piece can be turned before
        // start().
        if (status != GameStatus.READY && status != GameStatus.RUNNING) return false

        // The mask keeps rotation in 0..3: (3 + 1) and 3 = 0.
        val rotated = piece.copy(rotation = (piece.rotation + 1) and 3)
        // Tried in order until one fits: no shift, one then two columns left and right, then one
        // row up; if none fits, the piece keeps its old rotation.
        val kicks = listOf(
            0 to 0,
            -1 to 0,
            1 to 0,
            -2 to 0,
            2 to 0,
            0 to -1
        )

        for ((dx, dy) in kicks) {
            val candidate = rotated.copy(x = rotated.x + dx, y = rotated.y + dy)
            if (canPlace(candidate)) {
                activePiece = candidate
                return true
            }
        }

        return false
    }

    fun softDrop(): Int {
        if (status != GameStatus.RUNNING) return 0
        val moved = moveDownOrLock(countAsSoftDrop = true)
        // After a lock a new piece is usually active, so this also returns 1 in that case; it
        // returns 0 when the game ended on the lock.
        return if (moved && activePiece != null) 1 else 0
    }

    /**
     * Falls row by row until blocked, scoring 2 per row, then always locks, even if it fell zero
     * rows; a 15-row fall adds 30 before any line-clear points.
     */
    fun hardDrop(): Int {
        if (status != GameStatus.RUNNING) return 0

        var dropped = 0
        while (true) {
            val piece = activePiece ?: break
            val candidate = piece.copy(y = piece.y + 1)
            if (canPlace(candidate)) {
                activePiece = candidate
                dropped += 1
            } else {
                break
            }
        }

        if (dropped > 0) {
            score += dropped * 2
        }

        lockActiveAndContinue()
        return dropped
    }

    fun state(): TetrisState {
        return TetrisState(
            board = visibleBoardSnapshot(),
            width = width,
            height = heightVisible,
            active = activePiece,
            ghost = ghostPiece(),
            next = nextQueue.take(3),
            score = score,
            level = level,
            lines = linesClearedTotal,
            status = status
        )
    }

    fun dropIntervalMs(): Long {
        // 60 ms faster per level, with a floor of 80: level 1 gives 800, level 5 gives 560, level
        // 13 reaches 80 and higher levels stay there.
        return (800L - ((level - 1L) * 60L)).coerceAtLeast(80L)
    }

    internal fun setBoardForTest(
        cells: IntArray,
        active: ActivePiece?,
        next: List<PieceType>,
        status: GameStatus = GameStatus.RUNNING,
        score: Int = this.score,
        lines: Int = this.linesClearedTotal
    ) {
        // For this engine, cells must have 10 × 22 = 220 entries, top hidden rows included.
        require(cells.size == width * heightTotal) { "cells must be width*heightTotal" }
        cells.copyInto(boardTotal)
        activePiece = active
        nextQueue.clear()
        nextQueue.addAll(next)
        bag.clear()
        // The old bag is dropped, so if fewer than four types are given, the queue is topped up
        // from a fresh shuffle.
        ensureNextQueue(4)
        this.status = status
        this.score = score
        this.linesClearedTotal = lines
        // Level follows total lines as on a clear: 25 lines gives level 3.
        this.level = (linesClearedTotal / 10) + 1
    }

    /**
     * Lists the active piece's type first, then queued types, cut to count entries.
     */
    internal fun previewUpcomingTypesForTest(count: Int): List<PieceType> {
        require(count >= 1)
        ensureNextQueue((count - 1).coerceAtLeast(0))
        val all = mutableListOf<PieceType>()
        activePiece?.let { all.add(it.type) }
        all.addAll(nextQueue.take((count - all.size).coerceAtLeast(0)))
        return all.take(count)
    }

    /**
     * Shifts by one column without kicks, under the same READY or RUNNING rule as rotation.
     */
    private fun moveHorizontal(dx: Int): Boolean {
        val piece = activePiece ?: return false
        if (status != GameStatus.READY && status != GameStatus.RUNNING) return false

        val candidate = piece.copy(x = piece.x + dx)
        if (canPlace(candidate)) {
            activePiece = candidate
            return true
        }
        return false
    }

    /**
     * Returns false only with no active piece; a soft drop earns 1 point per row actually moved,
     * but nothing when it locks.
     */
    private fun moveDownOrLock(countAsSoftDrop: Boolean): Boolean {
        val piece = activePiece ?: return false
        val candidate = piece.copy(y = piece.y + 1)
        if (canPlace(candidate)) {
            activePiece = candidate
            if (countAsSoftDrop) {
                score += 1
            }
            return true
        }

        lockActiveAndContinue()
        return true
    }

    /**
     * Writes the piece into the board, clears full rows, scores them and spawns the next piece.
     */
    private fun lockActiveAndContinue() {
        val piece = activePiece ?: return
        placePieceOnBoard(piece)
        activePiece = null

        val cleared = clearLines()
        if (cleared > 0) {
            // Points use the level from before this clear: at level 1 with 8 lines, a four-line
            // clear scores 800, then lines become 12 and level 2.
            val currentLevel = level
            score += when (cleared) {
                1 -> 100 * currentLevel
                2 -> 300 * currentLevel
                3 -> 500 * currentLevel
                else -> 800 * currentLevel
            }
            linesClearedTotal += cleared
            level = (linesClearedTotal / 10) + 1
        }

        spawnNextPiece()
    }

    /**
     * Scans from the bottom row up and returns how many rows it cleared.
     */
    private fun clearLines(): Int {
        var cleared = 0
        var y = heightTotal - 1
        while (y >= 0) {
            var full = true
            for (x in 0 until width) {
                if (boardTotal[index(x, y)] == 0) {
                    full = false
                    break
                }
            }
            if (!full) {
                y--
                continue
            }

            // Each row from y up to row 1 takes the contents of the row above it, and row 0 is
            // then blanked; rows below y stay as they are.
            for (row in y downTo 1) {
                for (x in 0 until width) {
                    boardTotal[index(x, row)] = boardTotal[index(x, row - 1)]
                }
            }
            for (x in 0 until width) {
                boardTotal[index(x, 0)] = 0
            }
            cleared += 1
            // Rows above were shifted down, so the same y is checked again.
        }
        return cleared
    }

    private fun spawnNextPiece() {
        ensureNextQueue(4)
        val nextType = nextQueue.removeFirstOrNull()
        if (nextType == null) {
            status = GameStatus.GAME_OVER
            activePiece = null
            return
        }

        // Refills after the removal so four types stay queued and state() always has three to
        // show.
        ensureNextQueue(4)
        // New pieces start at rotation 0 with origin column 3 in row 0; if that spot is blocked
        // the game ends with no active piece.
        val spawned = ActivePiece(type = nextType, rotation = 0, x = 3, y = 0)
        if (canPlace(spawned)) {
            activePiece = spawned
        } else {
            activePiece = null
            status = GameStatus.GAME_OVER
        }
    }

    /**
     * Each refill shuffles all seven types, so every block of seven draws that starts at a refill
     * holds each type once.
     */
    private fun ensureNextQueue(minCount: Int) {
        while (nextQueue.size < minCount) {
            refillBagIfNeeded()
            nextQueue.addLast(bag.removeFirst())
        }
    }

    private fun refillBagIfNeeded() {
        if (bag.isNotEmpty()) return
        bag.addAll(PieceType.entries.shuffled(random))
    }

    private fun canPlace(piece: ActivePiece): Boolean {
        // Cells off any edge, including a negative y above the top row, fail just as occupied
        // cells do.
        return pieceCells(piece).all { (x, y) ->
            x in 0 until width && y in 0 until heightTotal && boardTotal[index(x, y)] == 0
        }
    }

    private fun placePieceOnBoard(piece: ActivePiece) {
        val colorId = piece.type.ordinal + 1
        pieceCells(piece).forEach { (x, y) ->
            if (x in 0 until width && y in 0 until heightTotal) {
                boardTotal[index(x, y)] = colorId
            }
        }
    }

    private fun pieceCells(piece: ActivePiece): List<Pair<Int, Int>> {
        // Shape offsets from TetrominoShapes are moved by the piece's x and y; for example, offset
        // (1, 2) at x = 3, y = 0 gives cell (4, 2).
        return TetrominoShapes.cells(piece.type, piece.rotation).map { (dx, dy) ->
            (piece.x + dx) to (piece.y + dy)
        }
    }

    private fun visibleBoardSnapshot(): IntArray {
        val out = IntArray(width * heightVisible)
        for (y in 0 until heightVisible) {
            // Skips the hidden rows: visible row 0 reads board row 2, and visible row 19 reads row
            // 21.
            val srcY = heightTotal - heightVisible + y
            for (x in 0 until width) {
                out[x + (y * width)] = boardTotal[index(x, srcY)]
            }
        }
        return out
    }

    /**
     * Gives the spot where a hard drop would land, found by the same row-by-row test, without
     * moving the active piece.
     */
    private fun ghostPiece(): ActivePiece? {
        val piece = activePiece ?: return null
        var current = piece

        while (true) {
            val candidate = current.copy(y = current.y + 1)
            if (canPlace(candidate)) {
                current = candidate
            } else {
                return current
            }
        }
    }

    /**
     * Row-major offset: (3, 2) maps to 3 + 2 × 10 = 23.
     */
    private fun index(x: Int, y: Int): Int = x + (y * width)
}

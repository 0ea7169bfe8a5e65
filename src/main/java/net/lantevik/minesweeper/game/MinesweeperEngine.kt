package net.lantevik.minesweeper.game

import kotlin.random.Random

/**
 * Board of height rows of width cells, read as board[y][x]. Each change replaces board with a new
 * snapshot, so a published board never changes under its reader.
 */
class MinesweeperEngine(
    private val width: Int,
    private val height: Int,
    private val mines: Int,
    seed: Long
) {
    /**
     * A fixed seed makes the deals (the first and each one after reset) repeat across runs.
     */
    private val random = Random(seed)

    var board: List<List<Cell>> = emptyList()
        private set

    var status: GameStatus = GameStatus.RUNNING
        private set

    /**
     * Mines less flags; it goes below zero when more cells are flagged than there are mines.
     */
    val remainingMines: Int
        get() = mines - board.sumOf { row -> row.count { it.state == CellState.FLAGGED } }

    init {
        reset()
    }

    fun reset() {
        val mineIndexes = (0 until width * height).shuffled(random).take(mines).toSet()
        board = List(height) { y ->
            List(width) { x ->
                Cell(
                    isMine = y * width + x in mineIndexes,
                    adjacentMines = neighbours(x, y).count { (nx, ny) -> ny * width + nx in mineIndexes }
                )
            }
        }
        status = GameStatus.RUNNING
    }

    fun reveal(x: Int, y: Int): RevealResult {
        if (status != GameStatus.RUNNING || board[y][x].state != CellState.HIDDEN) {
            return RevealResult(changed = false, hitMine = false, won = false)
        }

        val cells = board.map { it.toMutableList() }
        if (cells[y][x].isMine) {
            cells[y][x] = cells[y][x].copy(state = CellState.REVEALED)
            status = GameStatus.LOST
        } else {
            // A cell with no adjacent mines opens its hidden neighbours, and so on outward.
            val pending = ArrayDeque(listOf(x to y))
            while (pending.isNotEmpty()) {
                val (cx, cy) = pending.removeLast()
                val cell = cells[cy][cx]
                if (cell.state != CellState.HIDDEN) continue
                cells[cy][cx] = cell.copy(state = CellState.REVEALED)
                if (cell.adjacentMines == 0) pending.addAll(neighbours(cx, cy))
            }
            if (cells.all { row -> row.all { it.isMine || it.state == CellState.REVEALED } }) {
                status = GameStatus.WON
            }
        }
        board = cells

        return RevealResult(
            changed = true,
            hitMine = status == GameStatus.LOST,
            won = status == GameStatus.WON
        )
    }

    fun toggleFlag(x: Int, y: Int) {
        if (status != GameStatus.RUNNING) return
        val state = when (board[y][x].state) {
            CellState.HIDDEN -> CellState.FLAGGED
            CellState.FLAGGED -> CellState.HIDDEN
            CellState.REVEALED -> return
        }
        board = board.mapIndexed { rowIndex, row ->
            if (rowIndex == y) row.mapIndexed { col, c -> if (col == x) c.copy(state = state) else c } else row
        }
    }

    private fun neighbours(x: Int, y: Int): List<Pair<Int, Int>> =
        (y - 1..y + 1).flatMap { ny -> (x - 1..x + 1).map { nx -> nx to ny } }
            .filter { (nx, ny) -> (nx != x || ny != y) && nx in 0 until width && ny in 0 until height }
}

package net.lantevik.slidingpuzzle.game

import kotlin.math.abs
import kotlin.random.Random

/**
 * Самодостаточный движок пятнашек.
 *
 * 0 всегда обозначает пустую клетку.
 */
class SlidingPuzzleEngine(
    gridSize: GridSize = GridSize.FOUR,
    seed: Long? = null
) {

    /**
     * With a seed, the same sequence of shuffle calls gives the same boards.
     */
    private val random = if (seed != null) Random(seed) else Random.Default

    var gridSize: GridSize = gridSize
        private set

    val n: Int
        get() = gridSize.n

    /**
     * Текущая доска (размер n*n).
     */
    var board: IntArray = IntArray(gridSize.n * gridSize.n)
        private set

    /**
     * Ходы с момента последнего reset или shuffle. Перемешивание обнуляет.
     */
    var moves: Int = 0
        private set

    var status: GameStatus = GameStatus.SOLVED
        private set

    /**
     * Список фишек (ячейки ≠ 0), которые двигались при последнем шаффле, по порядку ходов.
     * Пусто, если перемешивания не было или был reset без shuffle.
     */
    internal val lastShuffleTileMoves: MutableList<Int> = mutableListOf()

    /**
     * Leaves the board solved with status SOLVED until shuffle is called.
     */
    init {
        reset(gridSize)
    }

    /**
     * Сбрасывает движок к решённой конфигурации.
     */
    fun reset(gridSize: GridSize = this.gridSize) {
        this.gridSize = gridSize
        val size = gridSize.n * gridSize.n
        // Reallocate before initializeSolvedBoard, which throws if the array length does not match
        // n*n.
        if (board.size != size) {
            board = IntArray(size)
        }
        initializeSolvedBoard()
        moves = 0
        status = GameStatus.SOLVED
        lastShuffleTileMoves.clear()
    }

    /**
     * Возвращает true, если пазл в решённом виде.
     */
    fun isSolved(): Boolean {
        val size = n * n
        // Solved means 1..n*n-1 in row-major order followed by 0; for n=3 that is
        // [1,2,3,4,5,6,7,8,0].
        for (i in 0 until size - 1) {
            if (board[i] != i + 1) return false
        }
        return board[size - 1] == 0
    }

    /**
     * Может ли быть передвинута указанная фишка.
     */
    fun canMove(tile: Int): Boolean {
        if (tile <= 0) return false
        val idx = board.indexOf(tile)
        if (idx < 0) return false
        val empty = emptyIndex()
        // Uses grid coordinates, not raw index distance, so cells on the ends of adjacent rows are
        // not neighbours: in 4x4, index 3 is (3,0) and index 4 is (0,1), giving distance 4.
        return manhattan(idx, empty) == 1
    }

    /**
     * Перемещает плитку, если ход валиден.
     */
    fun move(tile: Int): Boolean {
        if (!canMove(tile)) return false

        val fromIdx = board.indexOf(tile)
        val emptyIdx = emptyIndex()
        swap(fromIdx, emptyIdx)

        moves += 1

        // Every successful move recomputes status, so a tile slid back out of place turns SOLVED
        // into RUNNING again.
        status = if (isSolved()) GameStatus.SOLVED else GameStatus.RUNNING
        return true
    }

    /**
     * Сдвигает в пустую клетку соседнюю фишку, перемещая её в направлении (dx, dy).
     */
    fun moveDirection(dx: Int, dy: Int): Boolean {
        if (dx == 0 && dy == 0) return false
        if (dx != 0 && dy != 0) return false
        // (dx, dy) is the direction the tile travels, so only one unit step along one axis is
        // accepted.
        val totalSteps = abs(dx) + abs(dy)
        if (totalSteps != 1) return false

        val empty = emptyIndex()
        val ex = empty % n
        val ey = empty / n
        // The tile sits opposite the travel direction: with dx=1, the tile left of the empty cell
        // slides right into it.
        val tx = ex - dx
        val ty = ey - dy

        if (tx !in 0 until n || ty !in 0 until n) return false
        val tileIdx = ty * n + tx
        val tile = board[tileIdx]
        return move(tile)
    }

    fun emptyIndex(): Int = board.indexOf(0)

    /**
     * Перемешивает пятнашку, гарантируя, что результат не решён.
     *
     * Перезаписывает доску и добавляет в [lastShuffleTileMoves] тайлы, выбранные во время перемешивания.
     */
    fun shuffle() {
        // Больше шагов для 4x4, меньше для 3x3.
        val shuffleSteps = if (n == 3) 200 else 600
        shuffleInternal(shuffleSteps)
    }

    /**
     * Отдельно для тестов: позволяет указать фиксированное число шагов перемешивания.
     */
    internal fun shuffleForTest(steps: Int) {
        shuffleInternal(steps)
    }

    /**
     * Only legal slides are applied starting from the solved board, so the result is always
     * solvable. The swaps bypass move(), so they are not counted and moves stays 0.
     */
    private fun shuffleInternal(steps: Int) {
        initializeSolvedBoard()
        moves = 0
        status = GameStatus.RUNNING
        lastShuffleTileMoves.clear()

        var previousEmpty = -1
        repeat(steps) {
            val empty = emptyIndex()
            val neighbors = neighborIndices(empty)

            // Исключаем предыдущую пустую клетку, чтобы не отменять только что сделанный ход.
            val candidates = neighbors.filterNot { it == previousEmpty }.ifEmpty { neighbors }
            val nextEmpty = candidates.random(random)
            val movedTile = board[nextEmpty]

            // swap(empty, next) эквивалент шага "тайл двигается на пустое место".
            swap(nextEmpty, empty)
            // Replaying this list in reverse order through move() returns the board to solved.
            lastShuffleTileMoves += movedTile
            previousEmpty = empty
        }

        // Страховка на случай, если после последней итерации доска оказалась решённой.
        if (isSolved()) {
            val empty = emptyIndex()
            val neighbors = neighborIndices(empty)
            val nextEmpty = neighbors.first()
            val movedTile = board[nextEmpty]
            swap(nextEmpty, empty)
            lastShuffleTileMoves += movedTile
        }

        status = if (isSolved()) GameStatus.SOLVED else GameStatus.RUNNING
        moves = 0
    }

    private fun initializeSolvedBoard() {
        // Гарантируем согласованность размера board и текущего grid side.
        val size = n * n
        if (board.size != size) {
            throw IllegalStateException("Engine instance cannot change board array size. Create a new engine for different grid size.")
        }

        for (i in 0 until size - 1) {
            board[i] = i + 1
        }
        board[size - 1] = 0
    }

    private fun neighborIndices(index: Int): List<Int> {
        // Bounds are checked on x and y separately so neighbours never wrap to another row.
        val x = index % n
        val y = index / n
        val out = ArrayList<Int>(4)
        if (x > 0) out += index - 1
        if (x < n - 1) out += index + 1
        if (y > 0) out += index - n
        if (y < n - 1) out += index + n
        return out
    }

    private fun manhattan(a: Int, b: Int): Int {
        val ax = a % n
        val ay = a / n
        val bx = b % n
        val by = b / n
        return abs(ax - bx) + abs(ay - by)
    }

    private fun swap(i: Int, j: Int) {
        val tmp = board[i]
        board[i] = board[j]
        board[j] = tmp
    }
}

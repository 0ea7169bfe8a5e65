/*
 * Simulates snake on a width-by-height grid, one cell per call to step, keeping body, score,
 * heading and food as mutable state. Callers move status from READY through start, pause and
 * resume, and step changes nothing unless status is RUNNING. Turns are buffered in
 * pendingDirection and applied at the start of the next step, so several turns between ticks
 * collapse into the last accepted one. Each step returns a StepResult copy of the state, and a
 * snake that fills every cell ends the game.
 */
package net.lantevik.snake.game

import kotlin.random.Random

class SnakeEngine(
    val width: Int = 16,
    val height: Int = 24,
    seed: Long? = null,
) {

    init {
        // Constructing with either side 4 or less throws IllegalArgumentException.
        require(width > 4)
        require(height > 4)
    }

    /**
     * A given seed makes food placement repeat across runs; without one the shared default Random
     * is used.
     */
    private val random = if (seed != null) Random(seed) else Random

    var status: GameStatus = GameStatus.READY
        private set

    var score: Int = 0
        private set

    var direction: Direction = Direction.RIGHT
        private set

    /**
     * Turn requested by turn and not yet applied; null means keep the current heading.
     */
    private var pendingDirection: Direction? = null

    // Head is index 0
    private val body: MutableList<Point> = ArrayList()
    /**
     * Returns the live list itself, not a copy, so it changes as step runs; callers that keep it
     * must copy it.
     */
    val snake: List<Point> get() = body

    var food: Point = Point(0, 0)
        private set

    /**
     * Set by spawnFoodOrEndGame when no free cell remains; step reads it after eating to end the
     * game.
     */
    private var gameWon: Boolean = false

    /**
     * Must follow the property declarations, since Kotlin runs initializers in order and reset
     * uses body and random.
     */
    init {
        reset()
    }

    fun reset() {
        score = 0
        status = GameStatus.READY
        direction = Direction.RIGHT
        pendingDirection = null
        gameWon = false

        body.clear()
        // On the default 16x24 board the head starts at (8,12) and the tail at (5,12).
        val startX = width / 2
        val startY = height / 2
        // Start in the center of the board, facing right
        body.add(Point(startX, startY))
        body.add(Point(startX - 1, startY))
        body.add(Point(startX - 2, startY))
        body.add(Point(startX - 3, startY))

        // Food is chosen only after the body is placed, so it never lands on the snake.
        food = spawnFoodOrEndGame()
    }

    fun start() {
        // Calls in any other state are ignored, as in pause and resume.
        if (status == GameStatus.READY) status = GameStatus.RUNNING
    }

    fun pause() {
        if (status == GameStatus.RUNNING) status = GameStatus.PAUSED
    }

    fun resume() {
        if (status == GameStatus.PAUSED) status = GameStatus.RUNNING
    }

    fun turn(newDir: Direction) {
        // Checking against the pending turn, not just the heading, rejects a turn that would
        // reverse the one already queued.
        val current = pendingDirection ?: direction
        if (isReverse(current, newDir)) return
        pendingDirection = newDir
    }

    fun step(): StepResult {
        if (status == GameStatus.READY || status == GameStatus.PAUSED || status == GameStatus.GAME_OVER) {
            return snapshot(didEat = false)
        }

        // Apply pending direction once per tick
        pendingDirection?.let {
            // Heading RIGHT, turn accepts UP then LEFT, but LEFT reverses RIGHT and is dropped
            // here, so the heading stays RIGHT.
            if (!isReverse(direction, it)) direction = it
        }
        // Cleared even when rejected, so a dropped turn does not carry into later ticks.
        pendingDirection = null

        val head = nextPoint(body.first(), direction)

        // Wall collision
        if (hitsWall(head)) {
            status = GameStatus.GAME_OVER
            // The body is left unchanged; the snapshot reports the off-board cell the head would
            // have entered.
            return snapshot(didEat = false, headOverride = head)
        }

        // Self collision; food is never on the body, so the tail leaves its cell this tick and
        // the head may enter it
        if (body.dropLast(1).contains(head)) {
            status = GameStatus.GAME_OVER
            return snapshot(didEat = false, headOverride = head)
        }

        // The head goes in before the food check; when it eats, the tail is kept, so the length
        // grows by one.
        body.add(0, head)

        var didEat = false
        if (head == food) {
            didEat = true
            score += 10
            food = spawnFoodOrEndGame()
            // Spawning runs after the head is inserted, so the head's cell is not counted as free;
            // the game ends only once the body covers the whole board.
            if (gameWon) status = GameStatus.GAME_OVER
        } else {
            // Normal movement: remove tail
            body.removeAt(body.lastIndex)
        }

        return snapshot(didEat = didEat)
    }

    fun currentTickMs(): Long {
        // Speed rises every 50 points: score 120 gives level 2 and 150 ms; at score 400 it reaches
        // the 90 ms floor.
        val level = score / 50
        val ms = 170L - (level * 10L)
        return ms.coerceAtLeast(90L)
    }

    private fun snapshot(didEat: Boolean, headOverride: Point? = null): StepResult {
        // The fallbacks cover an empty body.
        val head = headOverride ?: body.firstOrNull() ?: Point(0, 0)
        return StepResult(
            status = status,
            score = score,
            head = head,
            snake = body.toList(),
            food = food,
            didEat = didEat,
        )
    }

    private fun hitsWall(p: Point): Boolean {
        // until excludes the upper bound, so x equal to width counts as a wall.
        return p.x !in 0 until width || p.y !in 0 until height
    }

    private fun nextPoint(head: Point, dir: Direction): Point {
        return when (dir) {
            Direction.UP -> Point(head.x, head.y - 1)
            Direction.DOWN -> Point(head.x, head.y + 1)
            Direction.LEFT -> Point(head.x - 1, head.y)
            Direction.RIGHT -> Point(head.x + 1, head.y)
        }
    }

    private fun spawnFoodOrEndGame(): Point {
        // Build list of free cells
        val free = ArrayList<Point>()
        // Each call checks every cell against the whole body, so cost grows with board size times
        // snake length.
        for (y in 0 until height) {
            for (x in 0 until width) {
                val p = Point(x, y)
                if (!body.contains(p)) free += p
            }
        }

        if (free.isEmpty()) {
            gameWon = true
            // No food to spawn; mark the game as won and return something safe.
            return body.first()
        }

        gameWon = false
        // Every free cell is equally likely.
        return free[random.nextInt(free.size)]
    }

    private fun isReverse(current: Direction, newDir: Direction): Boolean {
        // Only exact opposites count; repeating the current direction is accepted.
        return (current == Direction.UP && newDir == Direction.DOWN) ||
            (current == Direction.DOWN && newDir == Direction.UP) ||
            (current == Direction.LEFT && newDir == Direction.RIGHT) ||
            (current == Direction.RIGHT && newDir == Direction.LEFT)
    }
}

/*
 * Runs a single-ball brick-breaking game on a width-by-height field where y grows downward. The
 * caller drives it with start, pause, movePaddleTo and update(deltaTime), and reads a snapshot
 * from state(). All mutable state (ball, paddle, bricks, score, lives, level index, status) is
 * held in private vars, and calls replace these with copies. update moves the ball only while
 * RUNNING, resolving walls, then the paddle, then bricks, then the floor. reset and nextLevel
 * rebuild the bricks from ArkanoidLevels and park the ball above the paddle in READY.
 */
package net.lantevik.arkanoid.game

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min

class ArkanoidEngine(
    val width: Float,
    val height: Float,
) {
    init {
        require(width > 0f)
        require(height > 0f)
    }

    /**
     * With a 1000x1600 field: the paddle is 220 wide, the ball radius is 14, and the base speed is
     * 620 units per unit of deltaTime.
     */
    private val paddleWidth = width * 0.22f
    private val paddleHeight = height * 0.02f
    private val paddleY = height * 0.92f
    private val ballRadius = min(width, height) * 0.014f
    private val baseBallSpeed = min(width, height) * 0.62f
    private val maxInLevelSpeedBoost = 0.14f

    private var paddle = Paddle(width / 2f, paddleWidth, paddleHeight, paddleY)
    /**
     * The speed is passed explicitly, so the default currentBallSpeed(), which reads bricks, is
     * not evaluated before bricks is initialized below.
     */
    private var ball = Ball(
        position = Vec2(width / 2f, paddleY - paddleHeight / 2f - ballRadius - 2f),
        velocity = normalizeToSpeed(Vec2(0.7f, -1f), baseBallSpeed),
        radius = ballRadius,
    )

    private var bricks: List<Brick> = emptyList()
    private var score = 0
    private var lives = 3
    private var currentLevelIndex = 0
    private var status: GameStatus = GameStatus.READY
    private var levelStartBrickCount = 1

    /**
     * This block must come after all property initializers so that reset and loadCurrentLevel see
     * initialized fields.
     */
    init {
        reset()
    }

    fun reset() {
        score = 0
        lives = 3
        currentLevelIndex = 0
        status = GameStatus.READY
        paddle = paddle.copy(centerX = width / 2f)
        loadCurrentLevel()
    }

    /**
     * WON and GAME_OVER are not left by start; only reset or nextLevel change them.
     */
    fun start() {
        if (status == GameStatus.READY || status == GameStatus.PAUSED) {
            status = GameStatus.RUNNING
        }
    }

    fun pause() {
        if (status == GameStatus.RUNNING) {
            status = GameStatus.PAUSED
        }
    }

    /**
     * Returns false and changes nothing on the last level; otherwise score and lives carry over
     * into the next level.
     */
    fun nextLevel(): Boolean {
        if (currentLevelIndex >= ArkanoidLevels.all.lastIndex) return false
        currentLevelIndex += 1
        status = GameStatus.READY
        paddle = paddle.copy(centerX = width / 2f)
        loadCurrentLevel()
        return true
    }

    fun update(deltaTime: Float) {
        if (status != GameStatus.RUNNING || deltaTime <= 0f) return

        var nextPos = Vec2(
            ball.position.x + ball.velocity.x * deltaTime,
            ball.position.y + ball.velocity.y * deltaTime,
        )
        var nextVel = ball.velocity

        // The if/else handles one side wall per frame, and the top is checked separately. There is
        // no bottom wall, so the ball can fall out.
        if (nextPos.x - ball.radius <= 0f) {
            nextPos = nextPos.copy(x = ball.radius)
            nextVel = nextVel.copy(x = abs(nextVel.x))
        } else if (nextPos.x + ball.radius >= width) {
            nextPos = nextPos.copy(x = width - ball.radius)
            nextVel = nextVel.copy(x = -abs(nextVel.x))
        }

        if (nextPos.y - ball.radius <= 0f) {
            nextPos = nextPos.copy(y = ball.radius)
            nextVel = nextVel.copy(y = abs(nextVel.y))
        }

        val paddleRect = paddleBounds()
        // The bounce applies only while the ball moves down, so a ball already heading up that
        // still overlaps the paddle is not bounced again. Example: center 500, width 220, ball x
        // 555 gives relative 0.5, so direction (0.5, -1) is scaled to the current speed.
        if (nextVel.y > 0f && circleIntersectsRect(nextPos, ball.radius, paddleRect)) {
            nextPos = nextPos.copy(y = paddleRect.top - ball.radius)
            // Hit position on the paddle (-1 = left edge, 1 = right edge) steers the bounce angle
            val relative = ((nextPos.x - paddle.centerX) / (paddle.width / 2f)).coerceIn(-1f, 1f)
            nextVel = normalizeToSpeed(Vec2(relative, -1f))
        }

        // At most one brick is hit per frame
        val toRemove = mutableListOf<Int>()
        for (brick in bricks) {
            val rect = Rect(brick.rectLeft, brick.rectTop, brick.rectRight, brick.rectBottom)
            // Ids, not positions, identify the brick to update or remove.
            if (circleIntersectsRect(nextPos, ball.radius, rect)) {
                nextVel = reflectFromRect(nextPos, nextVel, rect)
                val remaining = brick.hitsRemaining - 1
                score += 10
                if (remaining > 0) {
                    bricks = bricks.map { if (it.id == brick.id) it.copy(hitsRemaining = remaining) else it }
                } else {
                    toRemove += brick.id
                    nextVel = normalizeToSpeed(nextVel)
                }
                break
            }
        }

        // Removing the last brick ends the level as WON, and the floor check below is skipped for
        // that frame.
        if (toRemove.isNotEmpty()) {
            bricks = bricks.filterNot { it.id in toRemove }
            if (bricks.isEmpty()) {
                ball = ball.copy(position = nextPos, velocity = normalizeToSpeed(nextVel))
                status = GameStatus.WON
                return
            }
        }

        // Renormalizing every frame keeps the magnitude equal to currentBallSpeed, which grows as
        // bricks disappear.
        ball = ball.copy(position = nextPos, velocity = normalizeToSpeed(nextVel))

        // A life is lost only once the whole ball is below the field. With lives left, the ball is
        // parked on the paddle in READY until start is called again.
        if (ball.position.y - ball.radius > height) {
            lives -= 1
            if (lives <= 0) {
                lives = 0
                status = GameStatus.GAME_OVER
            } else {
                status = GameStatus.READY
                resetBallAbovePaddle()
            }
        }
    }

    /**
     * Clamps so the paddle never leaves the field. With width 1000 and half-width 110, x = 50
     * becomes 110. While READY, the parked ball follows the paddle.
     */
    fun movePaddleTo(x: Float) {
        val half = paddle.width / 2f
        val clampedX = x.coerceIn(half, width - half)
        paddle = paddle.copy(centerX = clampedX)
        if (status == GameStatus.READY) {
            resetBallAbovePaddle()
        }
    }

    /**
     * currentLevel is reported 1-based, so index 0 appears as level 1.
     */
    fun state(): GameState {
        return GameState(
            ball = ball,
            paddle = paddle,
            bricks = bricks,
            score = score,
            lives = lives,
            status = status,
            currentLevel = currentLevelIndex + 1,
            totalLevels = ArkanoidLevels.all.size,
        )
    }

    internal fun setStateForTest(
        ball: Ball = this.ball,
        paddle: Paddle = this.paddle,
        bricks: List<Brick> = this.bricks,
        score: Int = this.score,
        lives: Int = this.lives,
        status: GameStatus = this.status,
    ) {
        this.ball = ball
        this.paddle = paddle
        this.bricks = bricks
        this.score = score
        this.lives = lives
        this.status = status
        // The given bricks count as a full level, so the speed boost starts at zero.
        this.levelStartBrickCount = maxOf(1, bricks.size)
    }

    /**
     * Places the ball 2 units above the paddle top and aims it up and to the right at base speed,
     * with no boost.
     */
    private fun resetBallAbovePaddle() {
        ball = ball.copy(
            position = Vec2(paddle.centerX, paddle.y - paddle.height / 2f - ball.radius - 2f),
            velocity = normalizeToSpeed(Vec2(0.7f, -1f), baseBallSpeed),
        )
    }

    private fun loadCurrentLevel() {
        bricks = createBricksForLevel(ArkanoidLevels.all[currentLevelIndex])
        // Kept at least 1 so the progress fraction in currentBallSpeed has a nonzero divisor.
        levelStartBrickCount = maxOf(1, bricks.size)
        resetBallAbovePaddle()
    }

    /**
     * Rows must be non-empty, because maxOf throws on an empty list. Shorter rows are treated as
     * padded with empty cells. With a 1000x1600 field and 8 columns: margin 60, spacing 10, width
     * left for bricks 810, each brick 101.25 by 64, and the first row's top at 128.
     */
    private fun createBricksForLevel(level: ArkanoidLevelSpec): List<Brick> {
        val rows = level.rows
        val columns = rows.maxOf { it.length }
        val marginX = width * 0.06f
        val topY = height * 0.08f
        val spacing = width * 0.01f
        val totalWidth = width - marginX * 2f - spacing * (columns - 1)
        val brickWidth = totalWidth / columns
        val brickHeight = height * 0.04f

        val result = mutableListOf<Brick>()
        // Ids start at 1 and increase in row-major order, so they are unique within a level.
        var id = 1

        rows.forEachIndexed { rowIndex, rowPattern ->
            val top = topY + rowIndex * (brickHeight + spacing)
            val bottom = top + brickHeight
            for (colIndex in 0 until columns) {
                // '1' and '2' give the brick's hit count; any other character leaves the cell empty
                val hits = when (rowPattern.getOrNull(colIndex)) {
                    '1' -> 1
                    '2' -> 2
                    else -> 0
                }
                if (hits == 0) continue
                val left = marginX + colIndex * (brickWidth + spacing)
                val right = left + brickWidth
                result += Brick(
                    id = id,
                    rectLeft = left,
                    rectTop = top,
                    rectRight = right,
                    rectBottom = bottom,
                    hitsRemaining = hits,
                )
                id += 1
            }
        }

        return result
    }

    /**
     * A near-zero vector has no direction, so it is replaced with straight up at the given speed.
     */
    private fun normalizeToSpeed(v: Vec2, speed: Float = currentBallSpeed()): Vec2 {
        val len = hypot(v.x, v.y)
        if (len <= 0.0001f) return Vec2(0f, -speed)
        return Vec2((v.x / len) * speed, (v.y / len) * speed)
    }

    // Ball speeds up as more of the level's bricks are destroyed
    private fun currentBallSpeed(): Float {
        // Example: 24 bricks at level start with 12 left gives progress 0.5, boost 0.07, and a
        // speed of 620 × 1.07 = 663.4.
        val destroyed = maxOf(levelStartBrickCount - bricks.size, 0)
        val progress = if (levelStartBrickCount <= 0) 0f else destroyed.toFloat() / levelStartBrickCount.toFloat()
        val boost = maxInLevelSpeedBoost * progress
        return baseBallSpeed * (1f + boost)
    }

    /**
     * Clamps the center onto the rectangle to find its closest point. Exact touching counts as a
     * hit.
     */
    private fun circleIntersectsRect(center: Vec2, radius: Float, rect: Rect): Boolean {
        val closestX = center.x.coerceIn(rect.left, rect.right)
        val closestY = center.y.coerceIn(rect.top, rect.bottom)
        val dx = center.x - closestX
        val dy = center.y - closestY
        return dx * dx + dy * dy <= radius * radius
    }

    /**
     * Picks the axis of shallower penetration as the hit side and points that velocity component
     * away from the brick center. Example: brick 100×40, radius 14, dx 60, dy 5 gives overlapX 4
     * and overlapY 29, so x becomes positive. Ties flip y.
     */
    private fun reflectFromRect(center: Vec2, velocity: Vec2, rect: Rect): Vec2 {
        val rectCenterX = (rect.left + rect.right) / 2f
        val rectCenterY = (rect.top + rect.bottom) / 2f
        val dx = center.x - rectCenterX
        val dy = center.y - rectCenterY

        val overlapX = (rect.width / 2f + ball.radius) - abs(dx)
        val overlapY = (rect.height / 2f + ball.radius) - abs(dy)

        return if (overlapX < overlapY) {
            velocity.copy(x = if (dx < 0f) -abs(velocity.x) else abs(velocity.x))
        } else {
            velocity.copy(y = if (dy < 0f) -abs(velocity.y) else abs(velocity.y))
        }
    }

    private fun paddleBounds(): Rect {
        val halfW = paddle.width / 2f
        val halfH = paddle.height / 2f
        return Rect(
            left = paddle.centerX - halfW,
            top = paddle.y - halfH,
            right = paddle.centerX + halfW,
            bottom = paddle.y + halfH,
        )
    }

    /**
     * Screen-style rectangle with top < bottom.
     */
    private data class Rect(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
    ) {
        val width: Float
            get() = right - left
        val height: Float
            get() = bottom - top
    }
}

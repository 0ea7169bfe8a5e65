/*
 * Runs a match-three game on a grid of nullable tiles sized by `difficulty`, keeping board, score,
 * moves, level, goals and status as mutable state. Turns enter through `swap` or `activatePower`.
 * Each checks the move, clears cells through `resolveOneStep` or `resolvePowerClearCells`, then
 * repeats gravity, refill and match finding until no match is left, and replaces the board when no
 * swap can make a match. Every stage appends a board snapshot to a frame list that the caller
 * drains with `consumeResolveFrames`, while `state` hands out copies for display. Goals count
 * cleared tiles by type, and `updateStatusAfterTurn` settles won or lost after each accepted move.
 */
package net.lantevik.emojicrush.game

import kotlin.math.abs
import kotlin.random.Random

/**
 * Every random choice goes through `random`, so the same seed and the same sequence of calls
 * reproduce boards, goals and refills.
 */
class EmojiCrushEngine(
    difficulty: Difficulty = Difficulty.EASY,
    seed: Long? = null,
) {
    private val random = if (seed != null) Random(seed) else Random.Default

    private var difficulty: Difficulty = difficulty
    /**
     * Indexed as `board[y][x]`, rows first. Null marks a cell emptied by a clear that is waiting
     * for gravity and refill. The board stays empty until `reset` runs from `init`.
     */
    private var board: Array<Array<Tile?>> = emptyArray()
    private var score: Int = 0
    private var movesLeft: Int = difficulty.moves
    private var status: GameStatus = GameStatus.READY
    private var level: Int = 1
    private var goals: MutableList<GoalTarget> = mutableListOf()
    /**
     * Holds the frames recorded by the last accepted turn. Each turn entry point empties it first,
     * so a rejected move leaves nothing to replay.
     */
    private var lastResolveFrames: List<ResolveFrame> = emptyList()
    /**
     * Feeds `nextId` and is restarted at 1 by `reset`, so ids are unique only within one game.
     */
    private var nextTileId: Long = 1L

    init {
        // Builds level 1 at once, so a new engine already has a board with no matches and at least
        // one swap that makes a match.
        reset(difficulty = difficulty)
    }

    /**
     * Zeroes score and level before `setupLevel`, so a new game starts from zero even though the
     * setup call keeps the score.
     */
    fun reset(difficulty: Difficulty) {
        this.difficulty = difficulty
        score = 0
        level = 1
        nextTileId = 1L
        setupLevel(preserveScore = true)
    }

    /**
     * Refused unless the current level was won. The score carries over into the next level, while
     * moves, goals and board are rebuilt.
     */
    fun nextLevel(): Boolean {
        if (status != GameStatus.WON) return false
        level += 1
        setupLevel(preserveScore = true)
        return true
    }

    private fun setupLevel(preserveScore: Boolean) {
        if (!preserveScore) {
            score = 0
        }
        movesLeft = difficulty.moves
        status = GameStatus.READY
        goals = generateGoalsForLevel(level, difficulty).toMutableList()

        lastResolveFrames = emptyList()
        // Regenerates whole boards until one has no ready-made match and at least one swap that
        // forms a match. This loop is what guarantees both, not the per-cell type choice.
        do {
            generateFreshBoard()
        } while (findMatchGroups().isNotEmpty() || !hasAnyValidSwap())
    }

    private fun generateGoalsForLevel(level: Int, difficulty: Difficulty): List<GoalTarget> {
        val goalCount = when (difficulty) {
            Difficulty.EASY -> 2
            Difficulty.MEDIUM -> 3
            Difficulty.HARD -> 4
        }

        val base = when (difficulty) {
            Difficulty.EASY -> 20
            Difficulty.MEDIUM -> 18
            Difficulty.HARD -> 16
        }

        // Targets rise by 2 every three levels, capped at six steps. On EASY, level 7 gives
        // (6/3)=2, so 20+4=24. From level 19 on, EASY stays at 20+12=32.
        val perLevelBonus = ((level - 1) / 3).coerceAtMost(6)
        val required = base + perLevelBonus * 2

        // Picks distinct types at random, so no two goals share a type. If `difficulty.types` is
        // below `goalCount`, `take` yields fewer goals.
        val availableTypes = (0 until difficulty.types).shuffled(random).take(goalCount)
        return availableTypes.map { type -> GoalTarget(type = type, required = required, collected = 0) }
    }

    private fun generateFreshBoard() {
        // Fills every cell with a new tile and a new id, so the result has no nulls. The callers'
        // loops check whether it has matches or a valid swap.
        board = Array(difficulty.height) { y ->
            Array(difficulty.width) { x ->
                withId(Tile(type = generateTypeAvoidingStartMatch(x, y)))
            }
        }
    }

    /**
     * Accepts only orthogonal neighbours inside the board while the game is not over. A swap that
     * forms a match costs one move and runs the cascade. A swap that forms none is kept only if a
     * power fires; otherwise the tiles are swapped back and no move is spent. Returns whether the
     * move was accepted.
     */
    fun swap(x1: Int, y1: Int, x2: Int, y2: Int): Boolean {
        lastResolveFrames = emptyList()
        if (status == GameStatus.WON || status == GameStatus.LOST) return false
        if (!isInBounds(x1, y1) || !isInBounds(x2, y2)) return false
        // A diagonal neighbour gives 2 and the same cell gives 0, so both are rejected.
        val manhattanDistance = abs(x1 - x2) + abs(y1 - y2)
        if (manhattanDistance != 1) return false

        // The swap is applied first so that `findMatchGroups` sees the board as it would be after
        // the move.
        swapCells(x1, y1, x2, y2)

        val groups = findMatchGroups()
        if (groups.isEmpty()) {
            // After `swapCells`, `swappedA` is the tile that came from (x2, y2) and now sits at
            // (x1, y1); `swappedB` is the reverse.
            val swappedA = board[y1][x1]
            val swappedB = board[y2][x2]
            val frames = mutableListOf<ResolveFrame>()
            // A SWAP frame is recorded only when a power tile is involved. If nothing fires,
            // `frames` is dropped and nothing is published.
            if (swappedA?.power != null || swappedB?.power != null) {
                frames += ResolveFrame(
                    board = boardCopy(),
                    phase = ResolvePhase.SWAP,
                    affectedCells = setOf(CellPos(x1, y1), CellPos(x2, y2)),
                )
            }

            // Two swapped powers use the combo rules. With a single power, that tile fires at its
            // new cell, and the other tile supplies the colour when the power is COLOR_CLEAR.
            val comboActivated = when {
                swappedA != null && swappedB != null && swappedA.power != null && swappedB.power != null -> {
                    activatePowerComboAfterSwap(
                        posA = Pos(x1, y1),
                        posB = Pos(x2, y2),
                        tileA = swappedA,
                        tileB = swappedB,
                        frames = frames,
                    )
                }
                swappedA?.power != null -> activatePowerAfterSwap(
                    activatedPos = Pos(x1, y1),
                    targetTile = swappedB,
                    frames = frames,
                )
                swappedB?.power != null -> activatePowerAfterSwap(
                    activatedPos = Pos(x2, y2),
                    targetTile = swappedA,
                    frames = frames,
                )
                else -> false
            }

            // Swapping back restores the board exactly. Returning before any move or status change
            // keeps a rejected swap free.
            if (!comboActivated) {
                swapCells(x1, y1, x2, y2)
                return false
            }

            // The first accepted move takes a fresh level from READY to RUNNING;
            // `updateStatusAfterTurn` then settles WON, LOST or RUNNING.
            if (status == GameStatus.READY) status = GameStatus.RUNNING
            movesLeft = (movesLeft - 1).coerceAtLeast(0)
            updateStatusAfterTurn()
            lastResolveFrames = frames
            return true
        }

        if (status == GameStatus.READY) status = GameStatus.RUNNING
        movesLeft = (movesLeft - 1).coerceAtLeast(0)

        val frames = mutableListOf<ResolveFrame>()
        // Snapshot taken after the swap but before any clearing, so the view can animate the swap
        // itself.
        frames += ResolveFrame(
            board = boardCopy(),
            phase = ResolvePhase.SWAP,
            affectedCells = setOf(CellPos(x1, y1), CellPos(x2, y2)),
        )
        resolveCascades(initialGroups = groups, frames = frames)

        updateStatusAfterTurn()
        lastResolveFrames = frames
        return true
    }

    /**
     * Fires a power tile in place, without a swap, for one move. With no swap partner, a
     * COLOR_CLEAR takes the type of a random tile among its eight neighbours. It fails if all of
     * those are empty or off the board.
     */
    fun activatePower(x: Int, y: Int): Boolean {
        lastResolveFrames = emptyList()
        if (status == GameStatus.WON || status == GameStatus.LOST) return false
        if (!isInBounds(x, y)) return false
        val tile = board[y][x] ?: return false
        if (tile.power == null) return false

        val frames = mutableListOf<ResolveFrame>()
        val activated = activatePowerAt(
            powerPos = Pos(x, y),
            targetTile = null,
            includeSwapFrame = false,
            frames = frames,
        )

        // A failed activation returns before any move is spent, and the frames gathered so far are
        // dropped.
        if (!activated) return false

        if (status == GameStatus.READY) status = GameStatus.RUNNING
        movesLeft = (movesLeft - 1).coerceAtLeast(0)
        updateStatusAfterTurn()
        lastResolveFrames = frames
        return true
    }

    /**
     * Board rows are fresh arrays and goals are copies, so callers cannot change engine state
     * through the rows or the goal list. The `Tile` objects themselves are shared.
     */
    fun state(): Match3State = Match3State(
        board = boardCopy(),
        score = score,
        movesLeft = movesLeft,
        status = status,
        level = level,
        goals = goals.map { it.copy() },
    )

    /**
     * Hands over the last turn's frames once. A second call before another turn returns an empty
     * list.
     */
    fun consumeResolveFrames(): List<ResolveFrame> {
        val frames = lastResolveFrames
        lastResolveFrames = emptyList()
        return frames
    }

    /**
     * Replaces the board and any chosen fields without checking for matches or valid swaps and
     * without giving ids to tiles. The rows are copied, so later edits to the passed arrays do not
     * reach the engine.
     */
    internal fun setBoardForTest(
        board: Array<Array<Tile?>>,
        score: Int = this.score,
        movesLeft: Int = this.movesLeft,
        status: GameStatus = this.status,
        level: Int = this.level,
        goals: List<GoalTarget> = this.goals,
    ) {
        // Accepts only a board of exactly the current height and width; anything else makes
        // `require` throw IllegalArgumentException.
        require(board.size == difficulty.height)
        require(board.all { row -> row.size == difficulty.width })
        this.board = Array(difficulty.height) { y ->
            Array(difficulty.width) { x -> board[y][x] }
        }
        this.score = score
        this.movesLeft = movesLeft
        this.status = status
        this.level = level
        this.goals = goals.map { it.copy() }.toMutableList()
    }

    /**
     * Exposes each match group as (x, y) pairs. Cells where two groups cross appear in both lists.
     */
    internal fun findMatchesForTest(): List<List<Pair<Int, Int>>> {
        return findMatchGroups().map { group -> group.cells.map { it.x to it.y } }
    }

    /**
     * Repeats clear, fall, refill and rematch until the board has no match, recording CLEAR, FALL
     * and REFILL frames for each round. The CLEAR frame is taken before removal, so it shows the
     * tiles about to vanish with their cells marked.
     */
    private fun resolveCascades(initialGroups: List<MatchGroup>, frames: MutableList<ResolveFrame>) {
        var groups = initialGroups
        while (groups.isNotEmpty()) {
            val matchedCells = groups.flatMap { it.cells }.toSet()
            // Adds the cells reached by powers lying inside the matches, so the CLEAR frame marks
            // the same cells that `resolveOneStep` will remove.
            val clearedCells = expandTriggeredPowerClears(matchedCells)
            frames += ResolveFrame(
                board = boardCopy(),
                phase = ResolvePhase.CLEAR,
                affectedCells = clearedCells.map { CellPos(it.x, it.y) }.toSet(),
            )
            resolveOneStep(groups)
            applyGravity()
            frames += ResolveFrame(
                board = boardCopy(),
                phase = ResolvePhase.FALL,
            )
            refillNullsWithNoImmediateMatchPreference()
            frames += ResolveFrame(
                board = boardCopy(),
                phase = ResolvePhase.REFILL,
            )
            // Refilled tiles can form new matches, so the loop ends only when a scan finds none.
            groups = findMatchGroups()
        }
        // If the settled board offers no matching swap, fresh boards replace it until one is
        // playable. That board is shown as a final REFILL frame, and score and goals are
        // untouched.
        if (!hasAnyValidSwap()) {
            do {
                generateFreshBoard()
            } while (findMatchGroups().isNotEmpty() || !hasAnyValidSwap())
            frames += ResolveFrame(
                board = boardCopy(),
                phase = ResolvePhase.REFILL,
            )
        }
    }

    /**
     * Fires the power now at `activatedPos`. `targetTile` decides the colour only when that power
     * is COLOR_CLEAR.
     */
    private fun activatePowerAfterSwap(
        activatedPos: Pos,
        targetTile: Tile?,
        frames: MutableList<ResolveFrame>,
    ): Boolean {
        return activatePowerAt(
            powerPos = activatedPos,
            targetTile = targetTile,
            includeSwapFrame = false,
            frames = frames,
        )
    }

    /**
     * Picks a combined effect from the two powers, checked in order. Two COLOR_CLEARs clear the
     * whole board, two lines clear both rows and both columns, and two bombs clear two 7x7
     * squares. COLOR_CLEAR with a line or a bomb upgrades a colour. Any other pair, such as a line
     * with a bomb, returns false, and `swap` then undoes the move.
     */
    private fun activatePowerComboAfterSwap(
        posA: Pos,
        posB: Pos,
        tileA: Tile,
        tileB: Tile,
        frames: MutableList<ResolveFrame>,
    ): Boolean {
        val clearCells = linkedSetOf<Pos>()
        when {
            tileA.power == Power.COLOR_CLEAR && tileB.power == Power.COLOR_CLEAR -> {
                for (y in 0 until difficulty.height) {
                    for (x in 0 until difficulty.width) {
                        clearCells += Pos(x, y)
                    }
                }
            }
            // Adjacent tiles share a row or a column. For example, posA (2,3) and posB (3,3) give
            // row 3 plus columns 2 and 3, and the set drops the repeated row.
            isLine(tileA.power) && isLine(tileB.power) -> {
                for (x in 0 until difficulty.width) {
                    clearCells += Pos(x, posA.y)
                    clearCells += Pos(x, posB.y)
                }
                for (y in 0 until difficulty.height) {
                    clearCells += Pos(posA.x, y)
                    clearCells += Pos(posB.x, y)
                }
            }
            tileA.power == Power.BOMB && tileB.power == Power.BOMB -> {
                // Radius 3 covers up to 7x7 = 49 cells per bomb, clipped at the edges. The two
                // squares overlap heavily because the bombs are neighbours.
                clearCells += bombArea(posA, radius = 3)
                clearCells += bombArea(posB, radius = 3)
            }
            tileA.power == Power.COLOR_CLEAR || tileB.power == Power.COLOR_CLEAR -> {
                val colorPos = if (tileA.power == Power.COLOR_CLEAR) posA else posB
                val otherPos = if (tileA.power == Power.COLOR_CLEAR) posB else posA
                val otherTile = if (tileA.power == Power.COLOR_CLEAR) tileB else tileA
                // Unreachable from the only caller, which passes tiles that both have a power.
                if (otherTile.power == null) return false
                return applyColorPlusPowerCombo(colorPos, otherPos, otherTile, frames)
            }
            else -> return false
        }
        // Powers caught inside the area fire too, through `expandTriggeredPowerClears` inside
        // `resolvePowerClearCells`.
        return resolvePowerClearCells(initialClearCells = clearCells, frames = frames)
    }

    /** All tiles of [otherTile]'s color become [otherTile]'s power, then those tiles and both swapped cells are cleared. */
    private fun applyColorPlusPowerCombo(
        colorPos: Pos,
        otherPos: Pos,
        otherTile: Tile,
        frames: MutableList<ResolveFrame>,
    ): Boolean {
        val targetType = otherTile.type
        // Only a line or a bomb partner gives an upgrade. COLOR_CLEAR or null yields null, and the
        // combo fails before the board changes.
        val upgradePower = when (otherTile.power) {
            Power.LINE_HORIZONTAL -> Power.LINE_HORIZONTAL
            Power.LINE_VERTICAL -> Power.LINE_VERTICAL
            Power.BOMB -> Power.BOMB
            Power.COLOR_CLEAR, null -> null
        } ?: return false

        val affected = linkedSetOf<Pos>()
        for (y in 0 until difficulty.height) {
            for (x in 0 until difficulty.width) {
                val tile = board[y][x] ?: continue
                if (tile.type == targetType) {
                    affected += Pos(x, y)
                    // Each same-coloured tile keeps its id and type but now carries the partner's
                    // power, so the expansion fires one line or bomb per such tile. The partner at
                    // `otherPos` has `targetType` and is upgraded too.
                    board[y][x] = tile.copy(power = upgradePower)
                }
            }
        }
        // The COLOR_CLEAR tile at `colorPos` is added as well. When expanded, it fires and clears
        // every tile of its own type.
        affected += colorPos
        affected += otherPos

        return resolvePowerClearCells(initialClearCells = affected, frames = frames)
    }

    /**
     * Builds the direct clear set of the power at `powerPos` and passes it to
     * `resolvePowerClearCells`. Returns false when the cell is empty, has no power, or holds a
     * COLOR_CLEAR that finds no colour.
     */
    private fun activatePowerAt(
        powerPos: Pos,
        targetTile: Tile?,
        includeSwapFrame: Boolean,
        frames: MutableList<ResolveFrame>,
    ): Boolean {
        val sourceTile = board[powerPos.y][powerPos.x] ?: return false
        val power = sourceTile.power ?: return false

        if (includeSwapFrame) {
            frames += ResolveFrame(
                board = boardCopy(),
                phase = ResolvePhase.SWAP,
                affectedCells = setOf(CellPos(powerPos.x, powerPos.y)),
            )
        }

        // Lines span the full row or column, including the power tile. A bomb uses radius 2, so up
        // to 5x5 = 25 cells, or 9 in a corner.
        val clearCells = when (power) {
            Power.LINE_HORIZONTAL -> (0 until difficulty.width).mapTo(linkedSetOf()) { x -> Pos(x, powerPos.y) }
            Power.LINE_VERTICAL -> (0 until difficulty.height).mapTo(linkedSetOf()) { y -> Pos(powerPos.x, y) }
            Power.BOMB -> bombArea(powerPos)
            Power.COLOR_CLEAR -> {
                // The swap partner's type comes first, then a random neighbour's type. If neither
                // exists, the activation is refused before the board changes.
                val targetType = targetTile?.type ?: randomAdjacentType(powerPos) ?: return false
                val cells = linkedSetOf<Pos>()
                for (y in 0 until difficulty.height) {
                    for (x in 0 until difficulty.width) {
                        val tile = board[y][x] ?: continue
                        // The COLOR_CLEAR tile itself is always included, even when its own type
                        // differs from the target, so it is removed along with the tiles it
                        // clears.
                        if (tile.type == targetType || (x == powerPos.x && y == powerPos.y)) {
                            cells += Pos(x, y)
                        }
                    }
                }
                cells
            }
        }

        return resolvePowerClearCells(initialClearCells = clearCells, frames = frames)
    }

    /**
     * Applies one power clear, then runs the same cascade loop as `resolveCascades`. Once past the
     * two empty checks it returns true. Its CLEAR frame is taken before removal and marks the
     * expanded set, including cells hit by chained powers.
     */
    private fun resolvePowerClearCells(initialClearCells: Set<Pos>, frames: MutableList<ResolveFrame>): Boolean {
        if (initialClearCells.isEmpty()) return false
        val clearCells = expandTriggeredPowerClears(initialClearCells)
        if (clearCells.isEmpty()) return false

        frames += ResolveFrame(
            board = boardCopy(),
            phase = ResolvePhase.CLEAR,
            affectedCells = clearCells.map { CellPos(it.x, it.y) }.toSet(),
        )
        // Passes the unexpanded set. `clearCellsWithPowerScoring` expands it again against the
        // same unchanged board, so it removes exactly the cells marked in the frame.
        clearCellsWithPowerScoring(initialClearCells)
        applyGravity()
        frames += ResolveFrame(
            board = boardCopy(),
            phase = ResolvePhase.FALL,
        )
        refillNullsWithNoImmediateMatchPreference()
        frames += ResolveFrame(
            board = boardCopy(),
            phase = ResolvePhase.REFILL,
        )

        var groups = findMatchGroups()
        while (groups.isNotEmpty()) {
            val matchedCells = groups.flatMap { it.cells }.toSet()
            val cascadeClearCells = expandTriggeredPowerClears(matchedCells)
            frames += ResolveFrame(
                board = boardCopy(),
                phase = ResolvePhase.CLEAR,
                affectedCells = cascadeClearCells.map { CellPos(it.x, it.y) }.toSet(),
            )
            resolveOneStep(groups)
            applyGravity()
            frames += ResolveFrame(
                board = boardCopy(),
                phase = ResolvePhase.FALL,
            )
            refillNullsWithNoImmediateMatchPreference()
            frames += ResolveFrame(
                board = boardCopy(),
                phase = ResolvePhase.REFILL,
            )
            groups = findMatchGroups()
        }

        if (!hasAnyValidSwap()) {
            do {
                generateFreshBoard()
            } while (findMatchGroups().isNotEmpty() || !hasAnyValidSwap())
            frames += ResolveFrame(
                board = boardCopy(),
                phase = ResolvePhase.REFILL,
            )
        }
        return true
    }

    /**
     * Removes each cell and scores 15 per tile actually removed; empty cells are skipped. Removed
     * tiles count toward the goals of their type, never beyond `required`. Example: 12 cells of
     * which 2 are already empty give 10 x 15 = 150 points.
     */
    private fun clearCellsWithPowerScoring(cells: Set<Pos>) {
        val expandedCells = expandTriggeredPowerClears(cells)
        val collectedByType = IntArray(difficulty.types)
        var clearedCount = 0

        for (pos in expandedCells) {
            val tile = board.getOrNull(pos.y)?.getOrNull(pos.x) ?: continue
            // A type outside `0 until difficulty.types` is still removed and scored but counts
            // toward no goal.
            if (tile.type in collectedByType.indices) {
                collectedByType[tile.type] += 1
            }
            board[pos.y][pos.x] = null
            clearedCount += 1
        }

        score += clearedCount * 15

        if (goals.isNotEmpty()) {
            goals = goals.map { goal ->
                goal.copy(collected = (goal.collected + collectedByType[goal.type]).coerceAtMost(goal.required))
            }.toMutableList()
        }
    }

    /**
     * Spreads breadth-first from the initial cells. Every power tile reached fires once, adding
     * its row, its column, its 5x5 area, or every tile of its own type, and each newly added cell
     * is examined in turn. Out-of-bounds cells are dropped, and the result keeps the order in
     * which cells were first reached.
     */
    private fun expandTriggeredPowerClears(initial: Set<Pos>): LinkedHashSet<Pos> {
        val expanded = linkedSetOf<Pos>()
        val queue = ArrayDeque<Pos>()
        val triggeredPowers = linkedSetOf<Pos>()

        initial.forEach { pos ->
            if (isInBounds(pos.x, pos.y) && expanded.add(pos)) {
                queue.addLast(pos)
            }
        }

        while (queue.isNotEmpty()) {
            val pos = queue.removeFirst()
            val tile = board.getOrNull(pos.y)?.getOrNull(pos.x) ?: continue
            val power = tile.power ?: continue
            // Marks this power as fired, so a tile reached by several paths fires only once.
            if (!triggeredPowers.add(pos)) continue

            val extraCells = when (power) {
                Power.LINE_HORIZONTAL -> (0 until difficulty.width).map { x -> Pos(x, pos.y) }
                Power.LINE_VERTICAL -> (0 until difficulty.height).map { y -> Pos(pos.x, y) }
                Power.BOMB -> bombArea(pos)
                // A chained COLOR_CLEAR uses its own tile's type, while a direct activation uses
                // the partner's type or a neighbour's type.
                Power.COLOR_CLEAR -> {
                    val type = tile.type
                    buildList {
                        for (y in 0 until difficulty.height) {
                            for (x in 0 until difficulty.width) {
                                val candidate = board[y][x] ?: continue
                                if (candidate.type == type) add(Pos(x, y))
                            }
                        }
                    }
                }
            }

            extraCells.forEach { extra ->
                if (isInBounds(extra.x, extra.y) && expanded.add(extra)) {
                    queue.addLast(extra)
                }
            }
        }

        return expanded
    }

    /**
     * Square of side 2 x radius + 1 around `center`, clipped to the board. For example, radius 2
     * at (0,0) keeps only x and y in 0..2, which is 9 cells.
     */
    private fun bombArea(center: Pos, radius: Int = 2): LinkedHashSet<Pos> {
        val cells = linkedSetOf<Pos>()
        for (dy in -radius..radius) {
            for (dx in -radius..radius) {
                val x = center.x + dx
                val y = center.y + dy
                if (isInBounds(x, y)) cells += Pos(x, y)
            }
        }
        return cells
    }

    private fun isLine(power: Power?): Boolean {
        return power == Power.LINE_HORIZONTAL || power == Power.LINE_VERTICAL
    }

    /**
     * Collects the types of non-empty tiles among the up to eight surrounding cells and picks one
     * uniformly. A type present twice is therefore twice as likely. Returns null when there are
     * none.
     */
    private fun randomAdjacentType(center: Pos): Int? {
        val candidates = mutableListOf<Int>()
        for (dy in -1..1) {
            for (dx in -1..1) {
                if (dx == 0 && dy == 0) continue
                val x = center.x + dx
                val y = center.y + dy
                if (!isInBounds(x, y)) continue
                val tile = board[y][x] ?: continue
                candidates += tile.type
            }
        }
        if (candidates.isEmpty()) return null
        return candidates[random.nextInt(candidates.size)]
    }

    /**
     * Scores each match group, decides which power tiles the round creates, and clears the matched
     * cells plus anything their powers hit. It then updates goals and places the new power tiles.
     * The power tiles are placed after the clear so they survive it, and they land before gravity
     * runs.
     */
    private fun resolveOneStep(groups: List<MatchGroup>) {
        val matched = linkedSetOf<Pos>()
        val powerCandidates = mutableMapOf<Pos, Pair<Power, Int>>()
        val collectedByType = IntArray(difficulty.types)
        val horizontalByCell = mutableMapOf<Pos, Int>()
        val verticalByCell = mutableMapOf<Pos, Int>()

        groups.forEach { group ->
            matched += group.cells

            val matchSize = group.cells.size
            // Each group scores on its own, so an L made of two 3-runs gives 30 + 30.
            score += when {
                matchSize >= 5 -> 120
                matchSize == 4 -> 60
                else -> 30
            }

            val newPower = when {
                matchSize >= 5 -> Power.COLOR_CLEAR
                matchSize == 4 && group.orientation == Orientation.HORIZONTAL -> Power.LINE_HORIZONTAL
                matchSize == 4 && group.orientation == Orientation.VERTICAL -> Power.LINE_VERTICAL
                else -> null
            }

            if (newPower != null) {
                // The anchor is the bottom-most cell, then the right-most. A row at y=4 over
                // x=2..5 puts the power at (5,4). When two groups share an anchor, the
                // higher-priority power is kept.
                val anchor = group.cells.sortedWith(compareBy<Pos> { it.y }.thenBy { it.x }).last()
                val anchorTile = board[anchor.y][anchor.x]
                // Read before the clear, so the new power tile takes the matched colour. An empty
                // anchor gives type 0.
                val tileType = anchorTile?.type ?: 0
                val existing = powerCandidates[anchor]
                val shouldReplace = existing == null || powerPriority(newPower) > powerPriority(existing.first)
                if (shouldReplace) {
                    powerCandidates[anchor] = newPower to tileType
                }
            }

            // Records each cell's run length per direction, to find cells that lie in both a
            // horizontal and a vertical run.
            val target = if (group.orientation == Orientation.HORIZONTAL) horizontalByCell else verticalByCell
            group.cells.forEach { pos ->
                target[pos] = group.cells.size
            }
        }

        // Cells where a horizontal and a vertical match cross become bombs.
        horizontalByCell.forEach { (pos, horizontalSize) ->
            val verticalSize = verticalByCell[pos] ?: return@forEach
            // Every group has at least 3 cells, so each crossing cell qualifies. This assignment
            // overwrites any line or COLOR_CLEAR candidate there, regardless of `powerPriority`.
            // Example: row y=2 over x=0..2 and column x=2 over y=0..2 give a bomb at (2,2).
            if (horizontalSize >= 3 && verticalSize >= 3) {
                val tile = board[pos.y][pos.x]
                val tileType = tile?.type ?: 0
                powerCandidates[pos] = Power.BOMB to tileType
            }
        }

        // Powers sitting in matched cells fire here. Their lines, areas or colours are cleared in
        // the same round and counted for goals, but without the 15-point power score.
        val matchedExpanded = expandTriggeredPowerClears(matched)

        matchedExpanded.forEach { pos ->
            val tile = board[pos.y][pos.x]
            if (tile != null && tile.type in collectedByType.indices) {
                collectedByType[tile.type] += 1
            }
            board[pos.y][pos.x] = null
        }

        if (goals.isNotEmpty()) {
            goals = goals.map { goal ->
                val newCollected = (goal.collected + collectedByType[goal.type]).coerceAtMost(goal.required)
                goal.copy(collected = newCollected)
            }.toMutableList()
        }

        // Every candidate cell lies in `matched` and was just emptied, so its id comes from
        // `nextId`.
        powerCandidates.forEach { (pos, powerAndType) ->
            val (power, tileType) = powerAndType
            val existingTile = board[pos.y][pos.x]
            val existingId = existingTile?.id ?: nextId()
            board[pos.y][pos.x] = Tile(id = existingId, type = tileType, power = power)
        }
    }

    /**
     * Ranks candidates at one anchor: COLOR_CLEAR over BOMB over either line. Equal ranks keep the
     * first candidate.
     */
    private fun powerPriority(power: Power): Int {
        return when (power) {
            Power.LINE_HORIZONTAL, Power.LINE_VERTICAL -> 1
            Power.BOMB -> 2
            Power.COLOR_CLEAR -> 3
        }
    }

    /**
     * Packs each column downward from the bottom, keeping order. Column y0..y3 = [A, null, B,
     * null] becomes [null, null, A, B], with B written to y3 and A to y2, and the rest cleared by
     * the while loop.
     */
    private fun applyGravity() {
        for (x in 0 until difficulty.width) {
            var writeY = difficulty.height - 1
            for (y in difficulty.height - 1 downTo 0) {
                val tile = board[y][x]
                if (tile != null) {
                    board[writeY][x] = tile
                    if (writeY != y) board[y][x] = null
                    writeY -= 1
                }
            }

            while (writeY >= 0) {
                board[writeY][x] = null
                writeY -= 1
            }
        }
    }

    /**
     * Fills empty cells row by row from the top, left to right. A type is rerolled up to 12 times
     * while it would complete a run of three with tiles already present. After the last reroll the
     * pick stands unchecked, and the cascade loop clears any match it makes.
     */
    private fun refillNullsWithNoImmediateMatchPreference() {
        for (y in 0 until difficulty.height) {
            for (x in 0 until difficulty.width) {
                if (board[y][x] == null) {
                    var chosen = random.nextInt(difficulty.types)
                    repeat(12) {
                        if (wouldCreateImmediateMatch(x, y, chosen)) {
                            chosen = random.nextInt(difficulty.types)
                        }
                    }
                    board[y][x] = withId(Tile(type = chosen))
                }
            }
        }
    }

    /**
     * Checks four patterns: two same-type cells to the left, two above, one on each side
     * horizontally, or one above and one below. Two same-type cells both to the right or both
     * below are not among them. Off-board cells count as no match.
     */
    private fun wouldCreateImmediateMatch(x: Int, y: Int, type: Int): Boolean {
        fun typeAt(px: Int, py: Int): Int? {
            if (py < 0 || py >= board.size) return null
            if (px < 0 || px >= board[py].size) return null
            return board[py][px]?.type
        }

        if (typeAt(x - 1, y) == type && typeAt(x - 2, y) == type) return true
        if (typeAt(x, y - 1) == type && typeAt(x, y - 2) == type) return true
        if (typeAt(x - 1, y) == type && typeAt(x + 1, y) == type) return true
        if (typeAt(x, y - 1) == type && typeAt(x, y + 1) == type) return true
        return false
    }

    /**
     * Scans each row, then each column, for maximal runs of three or more equal types; null cells
     * break runs. A run of 6 is one group of size 6. A tile in both a row run and a column run
     * appears in two groups, with horizontal groups listed first.
     */
    private fun findMatchGroups(): List<MatchGroup> {
        val groups = mutableListOf<MatchGroup>()

        for (y in 0 until difficulty.height) {
            var x = 0
            while (x < difficulty.width) {
                val tileType = board[y][x]?.type
                if (tileType == null) {
                    x += 1
                    continue
                }

                val start = x
                while (x < difficulty.width && board[y][x]?.type == tileType) x += 1
                val size = x - start
                if (size >= 3) {
                    groups += MatchGroup((start until x).map { Pos(it, y) }, Orientation.HORIZONTAL)
                }
            }
        }

        for (x in 0 until difficulty.width) {
            var y = 0
            while (y < difficulty.height) {
                val tileType = board[y][x]?.type
                if (tileType == null) {
                    y += 1
                    continue
                }

                val start = y
                while (y < difficulty.height && board[y][x]?.type == tileType) y += 1
                val size = y - start
                if (size >= 3) {
                    groups += MatchGroup((start until y).map { Pos(x, it) }, Orientation.VERTICAL)
                }
            }
        }

        return groups
    }

    /**
     * Goals are checked before moves, so completing the last goal with the final move wins. An
     * empty goal list counts as complete.
     */
    private fun updateStatusAfterTurn() {
        val allGoalsComplete = goals.all { it.collected >= it.required }
        status = when {
            allGoalsComplete -> GameStatus.WON
            movesLeft <= 0 -> GameStatus.LOST
            else -> GameStatus.RUNNING
        }
    }

    /**
     * Rerolls up to 16 times while the chosen type equals both cells to its left or both cells
     * above it in `board`; the last pick stands. The setupLevel and reshuffle loops still reject
     * any board that has a match.
     */
    private fun generateTypeAvoidingStartMatch(x: Int, y: Int): Int {
        var type = random.nextInt(difficulty.types)
        repeat(16) {
            val left1 = board.getOrNull(y)?.getOrNull(x - 1)?.type
            val left2 = board.getOrNull(y)?.getOrNull(x - 2)?.type
            val top1 = board.getOrNull(y - 1)?.getOrNull(x)?.type
            val top2 = board.getOrNull(y - 2)?.getOrNull(x)?.type

            val createsSimpleMatch = (left1 == type && left2 == type) || (top1 == type && top2 == type)
            if (!createsSimpleMatch) return type
            type = random.nextInt(difficulty.types)
        }
        return type
    }

    /**
     * Tries every swap with the right and the lower neighbour, which covers each adjacent pair
     * once. Only swaps forming a plain match count, not power activations.
     */
    private fun hasAnyValidSwap(): Boolean {
        for (y in 0 until difficulty.height) {
            for (x in 0 until difficulty.width) {
                if (x + 1 < difficulty.width && swapCreatesMatchOnly(x, y, x + 1, y)) return true
                if (y + 1 < difficulty.height && swapCreatesMatchOnly(x, y, x, y + 1)) return true
            }
        }
        return false
    }

    /**
     * Swaps, scans and swaps back, leaving the board as it was.
     */
    private fun swapCreatesMatchOnly(x1: Int, y1: Int, x2: Int, y2: Int): Boolean {
        swapCells(x1, y1, x2, y2)
        val hasMatch = findMatchGroups().isNotEmpty()
        swapCells(x1, y1, x2, y2)
        return hasMatch
    }

    private fun swapCells(x1: Int, y1: Int, x2: Int, y2: Int) {
        val tmp = board[y1][x1]
        board[y1][x1] = board[y2][x2]
        board[y2][x2] = tmp
    }

    /**
     * Makes new row arrays holding the same Tile references, so each frame keeps its own grid even
     * as `board` cells are later reassigned.
     */
    private fun boardCopy(): Array<Array<Tile?>> {
        return Array(difficulty.height) { y ->
            Array(difficulty.width) { x -> board[y][x] }
        }
    }

    private fun isInBounds(x: Int, y: Int): Boolean = x in 0 until difficulty.width && y in 0 until difficulty.height

    /**
     * Returns the current counter and then increments it, so the first id after `reset` is 1.
     */
    private fun nextId(): Long = nextTileId++

    private fun withId(tile: Tile): Tile = if (tile.id != 0L) tile else tile.copy(id = nextId())
}

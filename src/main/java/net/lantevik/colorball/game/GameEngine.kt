/*
 * Holds a ball-sorting puzzle as a list of tubes, each a stack whose top is its last element, with
 * a separate capacity for each tube. `canMove` holds the move rules, and `move` and
 * `availableMoves` both rely on it. An optional helper tube is added at the end of `tubes` and can
 * grow one slot at a time. `reset` rebuilds the tubes and capacities from copies made at
 * construction, which removes the helper tube.
 */
package net.lantevik.colorball.game

class GameEngine(
    level: List<List<BallColor>>,
    val capacity: Int = 4,
    tubeCapacities: List<Int> = List(level.size) { capacity },
) {
    // Copying each row keeps later changes to the caller's lists out of what `reset` restores.
    private val initialLevel: List<List<BallColor>> = level.map { it.toList() }
    private val initialTubeCapacities: List<Int> = tubeCapacities.toList()
    private var initialHelperTubeIndex: Int? = null
    private var helperTubeIndex: Int? = initialHelperTubeIndex
    val tubes: MutableList<MutableList<BallColor>> = initialLevel.map { it.toMutableList() }.toMutableList()
    val tubeCapacities: MutableList<Int> = initialTubeCapacities.toMutableList()

    init {
        require(capacity > 0)
        require(tubeCapacities.size == level.size)
        // Each tube's own capacity must lie between 1 and the shared `capacity`.
        require(tubeCapacities.all { it in 1..capacity })
        require(level.indices.all { level[it].size <= tubeCapacities[it] })
    }

    fun canMove(from: Int, to: Int): Boolean {
        if (from !in tubes.indices || to !in tubes.indices || from == to) return false

        val source = tubes[from]
        val target = tubes[to]
        // Fullness is checked against the target tube's own capacity, so a helper tube of capacity
        // 1 fills after one ball.
        if (source.isEmpty() || target.size >= tubeCapacities[to]) return false

        val topSource = source.last()
        val topTarget = target.lastOrNull()
        // A ball may go onto an empty tube or onto a ball of the same colour, for example RED onto
        // RED but not RED onto BLUE.
        return topTarget == null || topTarget == topSource
    }

    fun move(from: Int, to: Int): Boolean {
        if (!canMove(from, to)) return false

        val source = tubes[from]
        val target = tubes[to]
        target += source.removeAt(source.lastIndex)
        return true
    }

    // Adds a one-slot helper tube the first time, then grows it up to the regular capacity.
    fun addOrGrowHelperTube(): Boolean {
        val index = helperTubeIndex
        if (index == null) {
            tubes += mutableListOf<BallColor>()
            tubeCapacities += 1
            helperTubeIndex = tubes.lastIndex
            return true
        }

        if (tubeCapacities[index] >= capacity) return false
        tubeCapacities[index] += 1
        return true
    }

    fun isSolved(): Boolean = tubes.indices.all { index ->
        val tube = tubes[index]
        // A tube counts as sorted only when it is empty, or full to its own capacity with a single
        // colour; a helper tube of capacity 1 holding one ball also counts.
        tube.isEmpty() || (tube.size == tubeCapacities[index] && tube.all { color -> color == tube.first() })
    }

    fun reset() {
        // Rebuilding `tubes` from `initialLevel` drops the appended helper tube, so its index must
        // be reset too.
        helperTubeIndex = initialHelperTubeIndex
        tubes.clear()
        tubes.addAll(initialLevel.map { it.toMutableList() })
        tubeCapacities.clear()
        tubeCapacities.addAll(initialTubeCapacities)
    }

    fun availableMoves(): List<Move> {
        val moves = mutableListOf<Move>()
        for (from in tubes.indices) {
            for (to in tubes.indices) {
                // Pairs where `from` equals `to` are rejected by `canMove`, and the moves come out
                // ordered by source tube first.
                if (canMove(from, to)) moves.add(Move(from, to))
            }
        }
        return moves
    }

    companion object {
        fun default(): GameEngine = GameEngine(Levels.defaultLevel)
    }
}

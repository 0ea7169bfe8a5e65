package net.lantevik.memory.game

/**
 * isBusy is true only while pendingMismatchIds is non-empty.
 */
data class MemoryState(
    val difficulty: Difficulty,
    val cards: List<Card>,
    val moves: Int,
    val matches: Int,
    val isBusy: Boolean,
    val isSolved: Boolean,
    /** IDs currently face-up because a mismatch must be resolved. */
    val pendingMismatchIds: List<Int> = emptyList(),
)

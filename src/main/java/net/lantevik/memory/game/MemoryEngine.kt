/*
 * Runs a single Memory game. Reset builds two cards per pair and shuffles them. A flip turns one
 * card up, and each second card counts a move: a matching pair is marked matched, while a mismatch
 * locks the engine until resolveMismatch turns both cards back down. The state call copies the
 * fields into a MemoryState, and isSolved turns true once matches reach the pair count.
 */
package net.lantevik.memory.game

import kotlin.random.Random

class MemoryEngine(
    difficulty: Difficulty = Difficulty.EASY,
    private val seed: Long? = null
) {

    private var currentDifficulty: Difficulty = difficulty
    /**
     * A fresh Random on each reset means a seeded engine deals the same layout again for the same
     * difficulty.
     */
    private var random: Random = seededOrDefault()
    private var cards: List<Card> = emptyList()
    private var moves: Int = 0
    private var matches: Int = 0
    /**
     * Holds the ids of a face-up pair that did not match; while set, flip refuses every card and
     * state reports busy.
     */
    private var pendingMismatchIds: Pair<Int, Int>? = null

    init {
        reset(difficulty)
    }

    fun state() = MemoryState(
        difficulty = currentDifficulty,
        cards = cards,
        moves = moves,
        matches = matches,
        isBusy = pendingMismatchIds != null,
        isSolved = matches == currentDifficulty.pairs,
        pendingMismatchIds = pendingMismatchIds?.let { listOf(it.first, it.second) } ?: emptyList(),
    )

    fun reset(difficulty: Difficulty = currentDifficulty) {
        currentDifficulty = difficulty
        random = seededOrDefault()
        moves = 0
        matches = 0
        pendingMismatchIds = null

        val newCards = mutableListOf<Card>()
        var id = 0
        // Adds two cards per pairId with consecutive ids; EASY gives ids 0 to 15 over pairIds 0 to
        // 7 before the shuffle.
        repeat(difficulty.pairs) { pairId ->
            newCards.add(Card(id++, pairId, isFaceUp = false, isMatched = false))
            newCards.add(Card(id++, pairId, isFaceUp = false, isMatched = false))
        }
        cards = newCards.shuffled(random)
    }

    /**
     * Attempt to flip the card with the given id.
     *
     * Returns true if a flip occurred (move advances only when 2 cards are flipped).
     */
    fun flip(cardId: Int): Boolean {
        if (pendingMismatchIds != null) return false

        val idx = cards.indexOfFirst { it.id == cardId }
        if (idx == -1) return false

        val card = cards[idx]
        if (card.isMatched || card.isFaceUp) return false

        // At most two unmatched cards may be face up; matched cards are not counted.
        val faceUpCount = cards.count { it.isFaceUp && !it.isMatched }
        if (faceUpCount >= 2) return false

        cards = cards.toMutableList().also {
            it[idx] = card.copy(isFaceUp = true)
        }

        // This count is taken after the flip: exactly two unmatched face-up cards means this flip
        // completed a move.
        val faceUpTwo = cards.filter { it.isFaceUp && !it.isMatched }
        if (faceUpTwo.size == 2) {
            moves += 1
            val a = faceUpTwo[0]
            val b = faceUpTwo[1]
            if (a.pairId == b.pairId) {
                matches += 1
                cards = cards.map {
                    if (it.id == a.id || it.id == b.id) it.copy(isMatched = true) else it
                }
            } else {
                // Both cards stay face up, and the engine stays locked until resolveMismatch runs.
                pendingMismatchIds = a.id to b.id
            }
        }

        return true
    }

    /**
     * Hides two mismatched cards.
     */
    fun resolveMismatch(): Boolean {
        // Returns false and changes nothing when no mismatch is pending.
        val pair = pendingMismatchIds ?: return false
        pendingMismatchIds = null
        val (firstId, secondId) = pair
        cards = cards.map {
            if ((it.id == firstId || it.id == secondId) && !it.isMatched) {
                it.copy(isFaceUp = false)
            } else it
        }
        return true
    }

    private fun seededOrDefault(): Random =
        seed?.let { Random(it) } ?: Random.Default
}

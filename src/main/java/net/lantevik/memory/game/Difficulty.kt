package net.lantevik.memory.game

/**
 * Difficulty defines board size and the number of matching pairs.
 */
enum class Difficulty(val rows: Int, val cols: Int, val pairs: Int) {
    /**
     * Pairs must equal rows * cols / 2, since reset deals two cards per pair.
     */
    EASY(4, 4, 8),    // 16 cards => 8 pairs
    MEDIUM(4, 6, 12), // 24 cards => 12 pairs
    HARD(6, 6, 18)    // 36 cards => 18 pairs
}

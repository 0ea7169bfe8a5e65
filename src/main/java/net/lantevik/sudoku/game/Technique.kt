/*
 * Techniques that analyze credits, each weighted by its cost to the logic score.
 */
package net.lantevik.sudoku.game

enum class Technique(val weight: Int) {
    NAKED_SINGLE(1),
    HIDDEN_SINGLE(2),
    LOCKED_CANDIDATE(4),
    NAKED_PAIR(6),
}

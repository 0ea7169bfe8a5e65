/*
 * Immutable record of four analysis values, with data-class equality and copy.
 */
package net.lantevik.sudoku.game

data class LogicAnalysis(
    val solved: Boolean,
    val score: Int,
    val hardest: Technique?,
    val guessCount: Int,
)

/*
 * Immutable snapshot the number-match board screen renders: a grid of nullable cell values,
 * selection, hint and last-matched pairs, score, message, win flag, difficulty and row-transition
 * flags.
 */
package net.lantevik.numbermatch.ui

import net.lantevik.numbermatch.game.GameDifficulty
import net.lantevik.numbermatch.game.Position

data class BoardUiState(
    val board: List<List<Int?>>,
    val selected: Position?,
    val hint: Pair<Position, Position>?,
    val score: Int,
    val message: String?,
    val won: Boolean,
    val lastMatch: Pair<Position, Position>?,
    val difficulty: GameDifficulty,
    val removingRows: Set<Int>,
    val isBoardTransitioning: Boolean,
    val plusHintActive: Boolean,
)

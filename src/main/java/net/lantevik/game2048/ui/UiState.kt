/*
 * Holds a snapshot of one 2048 game for display; message is null when no popup shows.
 */
package net.lantevik.game2048.ui

import net.lantevik.game2048.game.GameMode

data class UiState(
    val board: List<List<Int>>,
    val score: Int,
    val best: Int,
    val won: Boolean,
    val gameOver: Boolean,
    val mode: GameMode,
    val targetTile: Int,
    val message: String? = null,
)

package net.lantevik.colorball.ui

import net.lantevik.colorball.game.BallColor

/**
 * Snapshot of the board for the screen; message is a one-off text shown in a snackbar.
 */
data class UiState(
    val tubes: List<List<BallColor>>,
    val tubeCapacities: List<Int>,
    val selectedTube: Int?,
    val isSolved: Boolean,
    val levelNumber: Int,
    val moveCount: Int,
    val tubeCapacity: Int,
    val message: String?,
)

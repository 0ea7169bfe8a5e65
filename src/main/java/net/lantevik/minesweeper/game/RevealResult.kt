package net.lantevik.minesweeper.game

/**
 * changed is false when the reveal did nothing: a flagged or revealed cell, or a finished game.
 */
data class RevealResult(
    val changed: Boolean,
    val hitMine: Boolean,
    val won: Boolean
)

/*
 * Describes one tile to draw: its cell, an optional start cell to animate from, and clearing or
 * spawning flags.
 */
package net.lantevik.emojicrush.ui

import net.lantevik.emojicrush.game.Power

data class VisualTileUi(
    val id: Long,
    val type: Int,
    val power: Power?,
    val row: Int,
    val col: Int,
    val fromRow: Int? = null,
    val fromCol: Int? = null,
    val isClearing: Boolean = false,
    val isSpawning: Boolean = false
)

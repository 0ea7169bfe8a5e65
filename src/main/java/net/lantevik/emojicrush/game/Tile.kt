/*
 * One board piece with an id, a type and an optional power that defaults to none.
 */
package net.lantevik.emojicrush.game

data class Tile(val id: Long = 0, val type: Int, val power: Power? = null)

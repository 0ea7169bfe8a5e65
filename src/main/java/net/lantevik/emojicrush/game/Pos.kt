package net.lantevik.emojicrush.game

/** The engine's own board cell: x is the column, y the row. */
internal data class Pos(val x: Int, val y: Int)

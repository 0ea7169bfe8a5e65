package net.lantevik.emojicrush.game

/** A board cell (x = column, y = row) as handed out in [ResolveFrame.affectedCells]. */
data class CellPos(val x: Int, val y: Int)

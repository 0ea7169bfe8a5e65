package net.lantevik.colorball.game

/**
 * One legal move: the top ball of tube `from` goes onto tube `to`.
 */
data class Move(val from: Int, val to: Int)

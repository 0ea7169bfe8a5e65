package net.lantevik.snake.game

/**
 * One board cell; compared by value, so equal coordinates are the same cell.
 */
data class Point(val x: Int, val y: Int)

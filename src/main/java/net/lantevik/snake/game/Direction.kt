/*
 * Four headings; in the engine, UP decreases y and RIGHT increases x.
 */
package net.lantevik.snake.game

enum class Direction { UP, DOWN, LEFT, RIGHT }

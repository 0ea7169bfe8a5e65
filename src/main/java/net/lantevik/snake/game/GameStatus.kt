/*
 * Game lifecycle states; the engine's step moves the snake only while RUNNING.
 */
package net.lantevik.snake.game

enum class GameStatus { READY, RUNNING, PAUSED, GAME_OVER }

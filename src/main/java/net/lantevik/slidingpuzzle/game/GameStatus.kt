/*
 * Marks whether the engine's board is still in play or solved.
 */
package net.lantevik.slidingpuzzle.game

enum class GameStatus {
    RUNNING,
    SOLVED
}

/*
 * Lifecycle of a game; TetrisEngine sets GAME_OVER when a spawned piece cannot be placed.
 */
package net.lantevik.tetris.game

enum class GameStatus {
    READY,
    RUNNING,
    PAUSED,
    GAME_OVER
}

/*
 * Lists the five phases a game can be in, from ready through running, paused, game over and won.
 */
package net.lantevik.arkanoid.game

enum class GameStatus {
    READY,
    RUNNING,
    PAUSED,
    GAME_OVER,
    WON
}

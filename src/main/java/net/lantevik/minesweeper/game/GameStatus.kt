package net.lantevik.minesweeper.game

/**
 * RUNNING lasts from the deal until a mine is revealed (LOST) or every safe cell is (WON).
 */
enum class GameStatus {
    RUNNING,
    WON,
    LOST
}

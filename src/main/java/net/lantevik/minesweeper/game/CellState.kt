/*
 * The three states a Minesweeper cell can be in during play.
 */
package net.lantevik.minesweeper.game

enum class CellState {
    HIDDEN,
    FLAGGED,
    REVEALED
}

/*
 * The four swipe directions, shared by gesture resolution and the engine's line reading.
 */
package net.lantevik.game2048.game

public enum class Direction {
    UP,
    DOWN,
    LEFT,
    RIGHT,
}

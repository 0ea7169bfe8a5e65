/*
 * Supported board sides; n is the side length, so a board has n*n cells.
 */
package net.lantevik.slidingpuzzle.game

enum class GridSize(val n: Int) {
    THREE(3),
    FOUR(4)
}

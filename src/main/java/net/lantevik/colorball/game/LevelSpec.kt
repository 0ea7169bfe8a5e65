/*
 * Level parameters: tube capacity, colour count and empty tubes, two by default.
 */
package net.lantevik.colorball.game

data class LevelSpec(
    val capacity: Int,
    val colorCount: Int,
    val emptyTubeCount: Int = 2,
)

/*
 * Value holder for a paddle: its horizontal center, its width and height, and a y coordinate.
 */
package net.lantevik.arkanoid.game

data class Paddle(
    val centerX: Float,
    val width: Float,
    val height: Float,
    val y: Float
)

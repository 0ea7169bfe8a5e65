/*
 * Value holder for a ball: its position, its velocity and its radius.
 */
package net.lantevik.arkanoid.game

data class Ball(
    val position: Vec2,
    val velocity: Vec2,
    val radius: Float
)

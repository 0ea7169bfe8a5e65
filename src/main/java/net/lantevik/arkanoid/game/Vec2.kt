package net.lantevik.arkanoid.game

/**
 * Immutable 2D vector in field units; used for ball position and velocity.
 */
data class Vec2(
    val x: Float,
    val y: Float
)

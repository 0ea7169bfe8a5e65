/*
 * Value holder for a brick: an id, four rectangle edges and the hits it has left.
 */
package net.lantevik.arkanoid.game

data class Brick(
    val id: Int,
    val rectLeft: Float,
    val rectTop: Float,
    val rectRight: Float,
    val rectBottom: Float,
    val hitsRemaining: Int
)

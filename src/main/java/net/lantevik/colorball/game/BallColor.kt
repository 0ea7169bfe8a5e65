/*
 * Six ball colours, compared by equality for moves and solved checks.
 */
package net.lantevik.colorball.game

enum class BallColor {
    RED,
    BLUE,
    GREEN,
    YELLOW,
    PURPLE,
    ORANGE,
}

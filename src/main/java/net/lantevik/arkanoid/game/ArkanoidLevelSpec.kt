/*
 * Names a level and its brick pattern rows.
 */
package net.lantevik.arkanoid.game

data class ArkanoidLevelSpec(
    val name: String,
    val rows: List<String>,
)

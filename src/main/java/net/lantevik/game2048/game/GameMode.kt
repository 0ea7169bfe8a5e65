/*
 * Game modes, each pairing a chip label with the tile value it must reach.
 */
package net.lantevik.game2048.game

public enum class GameMode(
    public val label: String,
    public val targetTile: Int,
) {
    EASY(label = "Easy (1024)", targetTile = 1024),
    CLASSIC(label = "Classic (2048)", targetTile = 2048),
}

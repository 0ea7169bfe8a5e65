package net.lantevik.emojicrush.game

/**
 * Equality compares board by array reference, not cell contents; affectedCells defaults to empty.
 */
data class ResolveFrame(
    val board: Array<Array<Tile?>>,
    val phase: ResolvePhase,
    /** Cells se phase ke annimation se guzar rahe hai */
    val affectedCells: Set<CellPos> = emptySet(),
)

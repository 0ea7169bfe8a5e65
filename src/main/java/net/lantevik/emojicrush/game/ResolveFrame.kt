package net.lantevik.emojicrush.game

/**
 * Equality compares board by array reference, not cell contents; affectedCells defaults to empty.
 */
data class ResolveFrame(
    val board: Array<Array<Tile?>>,
    val phase: ResolvePhase,
    /** Cells going through this phase's animation. */
    val affectedCells: Set<CellPos> = emptySet(),
)

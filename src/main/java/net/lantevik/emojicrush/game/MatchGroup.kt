package net.lantevik.emojicrush.game

/** Matched cells lying along one [Orientation]. */
internal data class MatchGroup(val cells: List<Pos>, val orientation: Orientation)

package net.lantevik.emojicrush.ui

import net.lantevik.emojicrush.game.CellPos

/**
 * Each pair is (x, y), so first is x. An empty input yields an empty set.
 */
internal fun Set<CellPos>.toUiSet(): Set<Pair<Int, Int>> =
    mapTo(mutableSetOf()) { it.x to it.y }

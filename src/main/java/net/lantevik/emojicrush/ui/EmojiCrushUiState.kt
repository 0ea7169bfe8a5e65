/*
 * Holds everything the game screen draws: the engine state, the board currently shown (which can
 * lag behind it during playback), the per-tile visuals, and selection, rejection and animation
 * markers.
 */
package net.lantevik.emojicrush.ui

import net.lantevik.emojicrush.game.Difficulty
import net.lantevik.emojicrush.game.Match3State
import net.lantevik.emojicrush.game.ResolvePhase
import net.lantevik.emojicrush.game.Tile

/**
 * The Int pairs are (x, y) cell coordinates. The tick fields only ever count up, so each new value
 * signals one step or pulse.
 */
data class EmojiCrushUiState(
    val game: Match3State,
    val difficulty: Difficulty,
    val displayedBoard: Array<Array<Tile?>>,

    val visuals: List<VisualTileUi>,

    val selected: Pair<Int, Int>? = null,

    val invalidSwapPair: Pair<Pair<Int, Int>, Pair<Int, Int>>? = null,
    val direction: Pair<Int, Int>? = null,
    val swapRejected: Boolean = false,
    val animationTick: Int = 0,
    val isResolving: Boolean = false,
    val phase: ResolvePhase? = null,
    val affectedCells: Set<Pair<Int, Int>> = emptySet(),
    val comboFxTick: Int = 0,
    val comboFxStrength: Float = 0f
)

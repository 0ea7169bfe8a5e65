/*
 * Render data for one card, adding its drawable resource ID to the engine's identity and flags.
 */
package net.lantevik.memory.ui

data class UiCard(
    val id: Int,
    val pairId: Int,
    val iconResId: Int,
    val isFaceUp: Boolean,
    val isMatched: Boolean
)

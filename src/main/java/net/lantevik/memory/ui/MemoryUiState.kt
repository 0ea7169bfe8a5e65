/*
 * Immutable screen snapshot, rebuilt from engine state on every publish, with an optional
 * dismissible message.
 */
package net.lantevik.memory.ui

import net.lantevik.memory.game.Difficulty

data class MemoryUiState(
    val difficulty: Difficulty,
    val cards: List<UiCard>,
    val moves: Int,
    val matches: Int,
    val isSolved: Boolean,
    val message: String? = null
)

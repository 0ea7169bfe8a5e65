/*
 * Models one Memory card; both cards of a pair share pairId.
 */
package net.lantevik.memory.game

data class Card(
    val id: Int,
    val pairId: Int,
    val isFaceUp: Boolean,
    val isMatched: Boolean,
)

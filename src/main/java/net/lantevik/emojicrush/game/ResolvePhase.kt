/*
 * Step of turn resolution that each ResolveFrame is tagged with.
 */
package net.lantevik.emojicrush.game

enum class ResolvePhase { SWAP, CLEAR, FALL, REFILL }

/*
 * Axis along which a MatchGroup's matched cells lie.
 */
package net.lantevik.emojicrush.game

internal enum class Orientation { HORIZONTAL, VERTICAL }

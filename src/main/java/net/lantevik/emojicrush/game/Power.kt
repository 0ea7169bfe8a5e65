/*
 * Special tile powers, each drawn as a lightning, bomb or star badge.
 */
package net.lantevik.emojicrush.game

enum class Power { LINE_HORIZONTAL, LINE_VERTICAL, BOMB, COLOR_CLEAR }

/*
 * Game lifecycle states; the screen shows an end dialog on WON or LOST.
 */
package net.lantevik.emojicrush.game

enum class GameStatus { READY, RUNNING, WON, LOST }

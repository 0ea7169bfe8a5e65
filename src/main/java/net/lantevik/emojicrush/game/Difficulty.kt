/*
 * Board size, type count and starting moves for each difficulty; every difficulty uses an 8×8
 * board.
 */
package net.lantevik.emojicrush.game

enum class Difficulty(val width: Int, val height: Int, val types: Int, val moves: Int) {
    EASY(8, 8, 6, 30),
    MEDIUM(8, 8, 8, 25),
    HARD(8, 8, 10, 20),
}

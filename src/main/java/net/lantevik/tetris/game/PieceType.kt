/*
 * The seven tetromino kinds; each ordinal plus one is its board color id.
 */
package net.lantevik.tetris.game

enum class PieceType {
    I, O, T, S, Z, J, L
}

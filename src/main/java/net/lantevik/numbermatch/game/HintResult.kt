/*
 * A hint search ends with either a matchable pair of positions or no moves.
 */
package net.lantevik.numbermatch.game

sealed class HintResult {
    data class Match(val a: Position, val b: Position) : HintResult()
    data object NoMoves : HintResult()
}

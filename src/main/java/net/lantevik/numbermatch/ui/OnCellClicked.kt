/*
 * Arity-one function reference bound to a GameViewModel receiver; invoke casts the stored receiver
 * and forwards the tapped Position to onCellClicked.
 */
package net.lantevik.numbermatch.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import net.lantevik.numbermatch.game.Position

private class OnCellClicked(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, GameViewModel::class.java, "onCellClicked", "onCellClicked(Lnet/lantevik/numbermatch/game/Position;)V", 0),
    (Position) -> Any? {
    override fun invoke(pos: Position) {
        (receiver as GameViewModel).onCellClicked(pos)
    }
}

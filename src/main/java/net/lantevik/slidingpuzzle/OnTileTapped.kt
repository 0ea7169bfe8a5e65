/*
 * Arity-one function reference bound to a SlidingPuzzleViewModel; invoke casts the receiver and
 * forwards the tapped tile's Int value to onTileTapped, matching descriptor (I)V.
 */
package net.lantevik.slidingpuzzle

import kotlin.jvm.internal.FunctionReferenceImpl
import net.lantevik.slidingpuzzle.ui.SlidingPuzzleViewModel

private class OnTileTapped(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, SlidingPuzzleViewModel::class.java, "onTileTapped", "onTileTapped(I)V", 0),
    (Int) -> Any? {
    override fun invoke(tileValue: Int) {
        (receiver as SlidingPuzzleViewModel).onTileTapped(tileValue)
    }
}

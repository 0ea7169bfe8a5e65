/*
 * Zero-argument function reference bound to a SlidingPuzzleViewModel; invoke casts the receiver
 * and calls its onShuffle handler.
 */
package net.lantevik.slidingpuzzle

import kotlin.jvm.internal.FunctionReferenceImpl
import net.lantevik.slidingpuzzle.ui.SlidingPuzzleViewModel

private class OnShuffle(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SlidingPuzzleViewModel::class.java, "onShuffle", "onShuffle()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as SlidingPuzzleViewModel).onShuffle()
    }
}

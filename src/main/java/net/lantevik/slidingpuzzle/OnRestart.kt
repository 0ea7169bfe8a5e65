/*
 * Zero-argument function reference bound to a SlidingPuzzleViewModel; invoke casts the receiver
 * and calls its onRestart handler.
 */
package net.lantevik.slidingpuzzle

import kotlin.jvm.internal.FunctionReferenceImpl
import net.lantevik.slidingpuzzle.ui.SlidingPuzzleViewModel

private class OnRestart(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SlidingPuzzleViewModel::class.java, "onRestart", "onRestart()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as SlidingPuzzleViewModel).onRestart()
    }
}

/*
 * Zero-argument function reference bound to a SlidingPuzzleViewModel; invoke casts the receiver
 * and calls onNextImage, as the descriptor string names.
 */
package net.lantevik.slidingpuzzle

import kotlin.jvm.internal.FunctionReferenceImpl
import net.lantevik.slidingpuzzle.ui.SlidingPuzzleViewModel

private class OnNextImage(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SlidingPuzzleViewModel::class.java, "onNextImage", "onNextImage()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as SlidingPuzzleViewModel).onNextImage()
    }
}

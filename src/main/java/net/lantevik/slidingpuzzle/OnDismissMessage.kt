/*
 * Zero-argument function reference whose receiver must be a SlidingPuzzleViewModel; invoke casts
 * it, failing with ClassCastException otherwise, and calls onDismissMessage.
 */
package net.lantevik.slidingpuzzle

import kotlin.jvm.internal.FunctionReferenceImpl
import net.lantevik.slidingpuzzle.ui.SlidingPuzzleViewModel

private class OnDismissMessage(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SlidingPuzzleViewModel::class.java, "onDismissMessage", "onDismissMessage()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as SlidingPuzzleViewModel).onDismissMessage()
    }
}

/*
 * Zero-argument function reference bound to a GameViewModel; invoke casts the receiver and calls
 * onPlusClicked.
 */
package net.lantevik.numbermatch.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class OnPlusClicked(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, GameViewModel::class.java, "onPlusClicked", "onPlusClicked()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as GameViewModel).onPlusClicked()
    }
}

/*
 * Zero-argument function reference bound to a GameViewModel; invoke casts the receiver and calls
 * onHintClicked.
 */
package net.lantevik.numbermatch.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class OnHintClicked(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, GameViewModel::class.java, "onHintClicked", "onHintClicked()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as GameViewModel).onHintClicked()
    }
}

/*
 * Zero-argument function reference bound to a GameViewModel; invoke casts the receiver and calls
 * onRestartClicked.
 */
package net.lantevik.numbermatch.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class OnRestartClicked(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, GameViewModel::class.java, "onRestartClicked", "onRestartClicked()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as GameViewModel).onRestartClicked()
    }
}

package net.lantevik.colorball.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference to onReset, callable wherever a () -> Any? is expected.
 */
private class OnResetReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    GameViewModel::class.java,
    "onReset",
    "onReset()V",
    0
), () -> Any? {
    override fun invoke() {
        (receiver as GameViewModel).onReset()
    }
}

package net.lantevik.colorball.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference to onReset, callable wherever a () -> Unit is expected.
 */
private class OnResetReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    GameViewModel::class.java,
    "onReset",
    "onReset()V",
    0
), () -> Unit {
    override fun invoke() {
        (receiver as GameViewModel).onReset()
    }
}

package net.lantevik.colorball.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference to onAddHelperTubeClicked, callable wherever a () -> Any? is expected.
 */
private class OnAddHelperTubeReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    GameViewModel::class.java,
    "onAddHelperTubeClicked",
    "onAddHelperTubeClicked()V",
    0
), () -> Any? {
    override fun invoke() {
        (receiver as GameViewModel).onAddHelperTubeClicked()
    }
}

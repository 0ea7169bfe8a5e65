package net.lantevik.colorball.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference to onAddHelperTubeClicked, callable wherever a () -> Unit is expected.
 */
private class OnAddHelperTubeReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    GameViewModel::class.java,
    "onAddHelperTubeClicked",
    "onAddHelperTubeClicked()V",
    0
), () -> Unit {
    override fun invoke() {
        (receiver as GameViewModel).onAddHelperTubeClicked()
    }
}

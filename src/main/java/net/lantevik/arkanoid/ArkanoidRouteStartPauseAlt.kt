/*
 * Callable wrapper whose invoke passes straight through to ArkanoidViewModel.onStartPause.
 */
package net.lantevik.arkanoid

import net.lantevik.arkanoid.ui.ArkanoidViewModel

internal class ArkanoidRouteStartPauseAlt(private val viewModel: ArkanoidViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onStartPause()
    }
}

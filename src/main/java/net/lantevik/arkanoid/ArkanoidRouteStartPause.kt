/*
 * Function object that forwards each call to ArkanoidViewModel.onStartPause.
 */
package net.lantevik.arkanoid

import net.lantevik.arkanoid.ui.ArkanoidViewModel

internal class ArkanoidRouteStartPause(
    private val viewModel: ArkanoidViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onStartPause()
    }
}

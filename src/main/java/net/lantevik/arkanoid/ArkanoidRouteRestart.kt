/*
 * Function object that forwards each call to ArkanoidViewModel.onRestart.
 */
package net.lantevik.arkanoid

import net.lantevik.arkanoid.ui.ArkanoidViewModel

internal class ArkanoidRouteRestart(
    private val viewModel: ArkanoidViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onRestart()
    }
}

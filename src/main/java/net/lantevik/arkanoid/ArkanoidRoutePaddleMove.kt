/*
 * Function object that passes each paddle centre x on to ArkanoidViewModel.onPaddleMove.
 */
package net.lantevik.arkanoid

import net.lantevik.arkanoid.ui.ArkanoidViewModel

internal class ArkanoidRoutePaddleMove(
    private val viewModel: ArkanoidViewModel,
) : (Float) -> Unit {
    override fun invoke(centerX: Float) {
        viewModel.onPaddleMove(centerX)
    }
}

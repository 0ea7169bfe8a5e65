/*
 * No-argument function object that forwards each call to the view model's onRestart.
 */
package net.lantevik.game2048

import net.lantevik.game2048.ui.Game2048ViewModel

internal class RestartReference(
    private val viewModel: Game2048ViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onRestart()
    }
}

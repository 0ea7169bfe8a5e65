/*
 * Function object that forwards each call to the view model's onDismissMessage.
 */
package net.lantevik.game2048

import net.lantevik.game2048.ui.Game2048ViewModel

internal class DismissMessageReference(
    private val viewModel: Game2048ViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onDismissMessage()
    }
}

/*
 * Function object that forwards each chosen GameMode to the view model's onModeSelected.
 */
package net.lantevik.game2048

import net.lantevik.game2048.game.GameMode
import net.lantevik.game2048.ui.Game2048ViewModel

internal class ModeSelectedReference(
    private val viewModel: Game2048ViewModel,
) : (GameMode) -> Unit {
    override fun invoke(mode: GameMode) {
        viewModel.onModeSelected(mode)
    }
}

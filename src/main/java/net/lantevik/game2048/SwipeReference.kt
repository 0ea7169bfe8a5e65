/*
 * Function object that forwards each Direction to the view model's onSwipe, usable wherever a
 * (Direction) -> Unit is expected.
 */
package net.lantevik.game2048

import net.lantevik.game2048.game.Direction
import net.lantevik.game2048.ui.Game2048ViewModel

internal class SwipeReference(
    private val viewModel: Game2048ViewModel,
) : (Direction) -> Unit {
    override fun invoke(direction: Direction) {
        viewModel.onSwipe(direction)
    }
}

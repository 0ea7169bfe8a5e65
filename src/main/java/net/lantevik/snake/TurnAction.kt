/*
 * Exposes the view model's turn handler as a callback that takes a Direction.
 */
package net.lantevik.snake

import net.lantevik.snake.game.Direction
import net.lantevik.snake.ui.SnakeViewModel

internal fun turnAction(viewModel: SnakeViewModel): (Direction) -> Unit = viewModel::onTurn

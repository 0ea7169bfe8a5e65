/*
 * Exposes the view model's message-dismiss handler as a plain callback.
 */
package net.lantevik.snake

import net.lantevik.snake.ui.SnakeViewModel

internal fun dismissMessageAction(viewModel: SnakeViewModel): () -> Unit = viewModel::onDismissMessage

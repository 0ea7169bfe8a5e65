/*
 * Exposes the view model's play/pause handler as a plain callback.
 */
package net.lantevik.snake

import net.lantevik.snake.ui.SnakeViewModel

internal fun playPauseAction(viewModel: SnakeViewModel): () -> Unit = viewModel::onPlayPause

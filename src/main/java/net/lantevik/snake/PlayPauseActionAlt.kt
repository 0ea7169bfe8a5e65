/*
 * A second function that returns the same play/pause handler as a callback.
 */
package net.lantevik.snake

import net.lantevik.snake.ui.SnakeViewModel

internal fun playPauseActionAlt(viewModel: SnakeViewModel): () -> Unit = viewModel::onPlayPause

/*
 * Exposes the view model's restart handler as a plain callback for callers.
 */
package net.lantevik.snake

import net.lantevik.snake.ui.SnakeViewModel

internal fun restartAction(viewModel: SnakeViewModel): () -> Unit = viewModel::onRestart

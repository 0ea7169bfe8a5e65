/*
 * Function object whose invocation forwards to the view model's onRestart handler.
 */
package net.lantevik.tetris

import net.lantevik.tetris.ui.TetrisViewModel

internal class TetrisScreenRestart2(
    private val receiver: TetrisViewModel,
) : () -> Unit {
    public override fun invoke(): Unit {
        receiver.onRestart()
    }
}

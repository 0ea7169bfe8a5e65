/*
 * Arity-one function reference bound to a GameViewModel; invoke casts the receiver and passes the
 * chosen GameDifficulty to onDifficultySelected, the method the descriptor string names.
 */
package net.lantevik.numbermatch.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import net.lantevik.numbermatch.game.GameDifficulty

private class OnDifficultySelected(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, GameViewModel::class.java, "onDifficultySelected", "onDifficultySelected(Lnet/lantevik/numbermatch/game/GameDifficulty;)V", 0),
    (GameDifficulty) -> Any? {
    override fun invoke(newDifficulty: GameDifficulty) {
        (receiver as GameViewModel).onDifficultySelected(newDifficulty)
    }
}

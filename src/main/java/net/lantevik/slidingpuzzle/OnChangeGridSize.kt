package net.lantevik.slidingpuzzle

import kotlin.jvm.internal.FunctionReferenceImpl
import net.lantevik.slidingpuzzle.game.GridSize
import net.lantevik.slidingpuzzle.ui.SlidingPuzzleViewModel

/**
 * The descriptor names net.lantevik.slidingpuzzle.game.GridSize; if that class moves, this string
 * must change too.
 */
private class OnChangeGridSize(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, SlidingPuzzleViewModel::class.java, "onChangeGridSize", "onChangeGridSize(Lnet/lantevik/slidingpuzzle/game/GridSize;)V", 0),
    (GridSize) -> Any? {
    override fun invoke(newSize: GridSize) {
        (receiver as SlidingPuzzleViewModel).onChangeGridSize(newSize)
    }
}

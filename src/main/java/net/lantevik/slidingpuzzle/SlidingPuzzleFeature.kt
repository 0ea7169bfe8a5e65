package net.lantevik.slidingpuzzle

/**
 * Both are const, so callers inline the values; edits need callers recompiled.
 */
object SlidingPuzzleFeature {
    const val route = "slidingpuzzle"
    const val title = "Sliding Puzzle"
}

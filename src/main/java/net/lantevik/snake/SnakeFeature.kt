package net.lantevik.snake

object SnakeFeature {
    /**
     * Compile-time constants, usable in annotations and when branches.
     */
    const val route = "snake"
    const val title = "Snake"
}

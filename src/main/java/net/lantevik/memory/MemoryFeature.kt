package net.lantevik.memory

/**
 * Route key and display title for the memory game.
 */
object MemoryFeature {
    const val route = "memory"
    const val title = "Memory"
}

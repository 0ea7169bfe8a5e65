package net.lantevik.arkanoid

/**
 * Compile-time constants, so usable in annotations and when branches.
 */
object ArkanoidFeature {
    const val route = "arkanoid"
    const val title = "Brick Breaker"
}

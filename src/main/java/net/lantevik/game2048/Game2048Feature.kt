package net.lantevik.game2048

/**
 * Shared navigation route and display title for the 2048 screen.
 */
public object Game2048Feature {
    public const val route: String = "game2048"
    public const val title: String = "2048"
}

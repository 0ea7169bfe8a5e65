package net.lantevik.tetris

/**
 * These are compile-time constants, so callers inline them and must be recompiled after a change.
 */
public object TetrisFeature {
    public const val route: String = "tetris"
    public const val title: String = "Block Stack"
}

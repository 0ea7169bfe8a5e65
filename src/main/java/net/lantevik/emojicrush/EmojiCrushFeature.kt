package net.lantevik.emojicrush

/** Route and title of the Emoji Crush feature. */
object EmojiCrushFeature {
    /**
     * Both are compile-time constants, usable in annotations and other constant expressions.
     */
    const val route = "emojicrush"
    const val title = "Emoji Crush"
}

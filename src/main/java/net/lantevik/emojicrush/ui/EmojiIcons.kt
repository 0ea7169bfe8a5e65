/*
 * Lists the drawable resource ids for the game's artwork: twenty emoji images in a fixed order in
 * icons, plus separate bomb, lightning and star images.
 */
package net.lantevik.emojicrush.ui

import net.lantevik.core.R

object EmojiIcons {
    val icons = listOf(
        R.drawable.emoji_balloon,
        R.drawable.emoji_ilikeit,
        R.drawable.emoji_hot,
        R.drawable.emoji_heart,
        R.drawable.emoji_gift,
        R.drawable.emoji_eggplant,
        R.drawable.emoji_clown,
        R.drawable.emoji_beer,
        R.drawable.emoji_moneyflies,
        R.drawable.emoji_love,
        R.drawable.emoji_lol,
        R.drawable.emoji_jollyroger,
        R.drawable.emoji_party,
        R.drawable.emoji_ohno,
        R.drawable.emoji_peach,
        R.drawable.emoji_trophy,
        R.drawable.emoji_sunglasses,
        R.drawable.emoji_squirt,
        R.drawable.emoji_poo,
        R.drawable.emoji_puke
    )
    /**
     * These three are kept apart from icons, so they are not part of that list's count or order.
     */
    val bomb = R.drawable.match3_bomb
    val lightning = R.drawable.match3_lightning
    val star = R.drawable.match3_star
}

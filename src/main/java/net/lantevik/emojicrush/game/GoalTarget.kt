package net.lantevik.emojicrush.game

/** One objective of the level: collect [required] of tile [type], currently [collected] so far. */
data class GoalTarget(val type: Int, val required: Int, val collected: Int)

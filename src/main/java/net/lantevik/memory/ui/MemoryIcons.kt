/*
 * Holds eighteen drawable resource IDs that MemoryViewModel samples to give each card pair its
 * face image.
 */
package net.lantevik.memory.ui

import net.lantevik.core.R

object MemoryIcons {
    /**
     * Order carries no meaning, since buildIconMapFor shuffles the list before taking icons.
     */
    val all: List<Int> = listOf(
        R.drawable.memory_01,
        R.drawable.memory_02,
        R.drawable.memory_03,
        R.drawable.memory_04,
        R.drawable.memory_05,
        R.drawable.memory_06,
        R.drawable.memory_07,
        R.drawable.memory_08,
        R.drawable.memory_09,
        R.drawable.memory_10,
        R.drawable.memory_11,
        R.drawable.memory_12,
        R.drawable.memory_13,
        R.drawable.memory_14,
        R.drawable.memory_15,
        R.drawable.memory_16,
        R.drawable.memory_17,
        R.drawable.memory_18
    )
}

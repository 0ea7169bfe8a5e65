package net.lantevik.numbermatch

import androidx.compose.ui.graphics.Color

/**
 * Private to this file, so only declarations in HubGame.kt can use it.
 */
private data class HubGame(
    val title: String,
    val imageRes: Int,
    val accent: Color,
    val onClick: () -> Unit
)

package net.lantevik.numbermatch

import androidx.compose.ui.graphics.Color

/**
 * One card of the games hub, built by MainMenuScreen.
 */
internal data class HubGame(
    val title: String,
    val imageRes: Int,
    val accent: Color,
    val onClick: () -> Unit
)

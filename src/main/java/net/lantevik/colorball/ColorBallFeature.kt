/*
 * Gives the color ball feature its route key and title, and a composable that shows its screen.
 */
package net.lantevik.colorball

import androidx.compose.runtime.Composable
import net.lantevik.colorball.ui.ColorBallScreen

object ColorBallFeature {
    const val route = "colorball"
    const val title = "Color Ball Puzzle"
}

@Composable
fun ColorBallRoute(onBack: () -> Unit) {
    ColorBallScreen(onBack = onBack)
}

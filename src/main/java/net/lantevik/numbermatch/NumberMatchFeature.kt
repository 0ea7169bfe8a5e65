package net.lantevik.numbermatch

import androidx.compose.runtime.Composable
import net.lantevik.numbermatch.ui.GameScreen

/**
 * Entry point for the Number Match feature.
 */
object NumberMatchFeature {
    /**
     * Used both to register the destination and to navigate to it, so changing it here keeps them
     * matched.
     */
    const val route: String = "numbermatch"
}

/**
 * Feature-level route content for Number Match.
 */
@Composable
fun NumberMatchRoute(onBack: () -> Unit) {
    GameScreen(onBack = onBack)
}

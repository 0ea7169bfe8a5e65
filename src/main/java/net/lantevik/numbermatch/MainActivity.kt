package net.lantevik.numbermatch

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier

/**
 * Activity that hosts the games hub.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the first composition already lays out edge to edge.
        enableEdgeToEdge()
        setContent {
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // The menu and all 11 games, each game pushed on top of the menu.
                AppNavHost()
            }
        }
    }
}

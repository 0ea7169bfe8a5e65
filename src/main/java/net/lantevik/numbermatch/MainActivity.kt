package net.lantevik.numbermatch

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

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
                // Remembered so the back stack survives recomposition.
                val state = rememberNavController()

                // The start destination must match the hub composable's route string below.
                NavHost(navController = state, startDestination = "") {
                    composable("") {
                        HubScreen(
                            modifier = Modifier.fillMaxSize(),
                            onNumberMatchClick = {
                                state.navigate(NumberMatchFeature.route)
                            }
                        )
                    }
                    composable(NumberMatchFeature.route) {
                        // Popping returns to the hub, since this route is only pushed from there.
                        NumberMatchRoute(onBack = { state.popBackStack() })
                    }
                }
            }
        }
    }
}

/*
 * Builds the app's single navigation graph: a menu screen whose callbacks push one of eleven game
 * destinations by route string, plus one destination per game. Each game destination renders that
 * game's route composable and passes it an onBack that pops the stack. The navigation controller
 * is the only shared state, and every screen change goes through it.
 */
package net.lantevik.numbermatch

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

@Composable
fun AppNavHost() {
    // rememberNavController keeps the same controller across recompositions, so the back stack
    // survives redraws of AppNavHost.
    val navController = rememberNavController()
    // startDestination "menu" puts the menu at the bottom of the stack on launch, so every game
    // sits directly above it.
    NavHost(navController, startDestination = "menu") {
        composable("menu") {
            // Each callback's route string must exactly match a composable(...) name below,
            // because navigating to an unregistered route throws IllegalArgumentException.
            MainMenuScreen(
                onNumberMatchClick = { navController.navigate("numbermatch") },
                onColorBallClick = { navController.navigate("colorball") },
                onSnakeClick = { navController.navigate("snake") },
                on2048Click = { navController.navigate("game2048") },
                onMinesweeperClick = { navController.navigate("minesweeper") },
                onSlidingPuzzleClick = { navController.navigate("slidingpuzzle") },
                onMemoryClick = { navController.navigate("memory") },
                onArkanoidClick = { navController.navigate("arkanoid") },
                onTetrisClick = { navController.navigate("tetris") },
                onEmojiCrushClick = { navController.navigate("emojicrush") },
                onSudokuClick = { navController.navigate("sudoku") }
            )
        }
        // Every game is pushed on top of "menu", so popBackStack in onBack returns to the menu and
        // discards the game's back stack entry with its remembered state.
        composable("numbermatch") {
            NumberMatchRoute(
                onBack = { navController.popBackStack() }
            )
        }
        composable("colorball") {
            // The other games live in their own packages and are referenced by fully qualified
            // name rather than through imports.
            net.lantevik.colorball.ColorBallRoute(
                onBack = { navController.popBackStack() })
        }
        composable("snake") {
            net.lantevik.snake.SnakeRoute(
                onBack = { navController.popBackStack() })
        }
        composable("game2048") {
            net.lantevik.game2048.Game2048Route(
                onBack = { navController.popBackStack() })
        }
        composable("minesweeper") {
            net.lantevik.minesweeper.MinesweeperRoute(
                onBack = { navController.popBackStack() })
        }
        composable("slidingpuzzle") {
            net.lantevik.slidingpuzzle.SlidingPuzzleRoute(
                onBack = { navController.popBackStack() })
        }
        composable("memory") {
            net.lantevik.memory.MemoryRoute(
                onBack = { navController.popBackStack() })
        }
        composable("arkanoid") {
            net.lantevik.arkanoid.ArkanoidRoute(
                onBack = { navController.popBackStack() })
        }
        composable("tetris") {
            net.lantevik.tetris.TetrisRoute(
                onBack = { navController.popBackStack() })
        }
        composable("emojicrush") {
            net.lantevik.emojicrush.EmojiCrushRoute(
                onBack = { navController.popBackStack() })
        }
        // Adding a game takes both a new menu callback above and a matching composable entry here
        // with the same route string.
        composable("sudoku") {
            net.lantevik.sudoku.SudokuRoute(
                onBack = { navController.popBackStack() }
            )
        }
    }
}

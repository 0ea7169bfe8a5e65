package net.lantevik.numbermatch

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

@Composable
fun AppNavHost() {
    // rememberNavController keeps one controller across recompositions; creating a new one each
    // time would reset the back stack to the menu.
    val navController = rememberNavController()
    // Each route string registered below must match the string passed to navigate in the menu
    // callbacks, because navigating to an unregistered route throws at runtime.
    NavHost(navController, startDestination = "menu") {
        composable("menu") {
            MainMenuScreen(
                onPlayNumberMatch = { navController.navigate("numbermatch") },
                onPlayColorBall = { navController.navigate("colorball") },
                onPlaySnake = { navController.navigate("snake") },
                onPlay2048 = { navController.navigate("game2048") },
                onPlayMinesweeper = { navController.navigate("minesweeper") },
                onPlaySlidingPuzzle = { navController.navigate("slidingpuzzle") },
                onPlayMemory = { navController.navigate("memory") },
                onPlayArkanoid = { navController.navigate("arkanoid") },
                onPlayTetris = { navController.navigate("tetris") },
                onPlayEmojiCrush = { navController.navigate("emojicrush") },
                onPlaySudoku = { navController.navigate("sudoku") }
            )
        }
        // Every game is pushed on top of "menu", so popBackStack in onExit returns to the menu and
        // discards the game's back stack entry with its remembered state.
        composable("numbermatch") {
            NumberMatchRoute(
                onExit = { navController.popBackStack() }
            )
        }
        composable("colorball") {
            net.lantevik.colorball.ColorBallRoute(
                onExit = { navController.popBackStack() })
        }
        composable("snake") {
            net.lantevik.snake.SnakeRoute(
                onExit = { navController.popBackStack() })
        }
        composable("game2048") {
            net.lantevik.game2048.Game2048Route(
                onExit = { navController.popBackStack() })
        }
        composable("minesweeper") {
            net.lantevik.minesweeper.MinesweeperRoute(
                onExit = { navController.popBackStack() })
        }
        composable("slidingpuzzle") {
            net.lantevik.slidingpuzzle.SlidingPuzzleRoute(
                onExit = { navController.popBackStack() })
        }
        composable("memory") {
            net.lantevik.memory.MemoryRoute(
                onExit = { navController.popBackStack() })
        }
        composable("arkanoid") {
            net.lantevik.arkanoid.ArkanoidRoute(
                onExit = { navController.popBackStack() })
        }
        composable("tetris") {
            net.lantevik.tetris.TetrisRoute(
                onExit = { navController.popBackStack() })
        }
        composable("emojicrush") {
            net.lantevik.emojicrush.EmojiCrushRoute(
                onExit = { navController.popBackStack() })
        }
        composable("sudoku") {
            net.lantevik.sudoku.SudokuRoute(
                onExit = { navController.popBackStack() }
            )
        }
    }
}

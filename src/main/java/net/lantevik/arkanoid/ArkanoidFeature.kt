/*
 * Draws the brick-breaker screen and routes player input to ArkanoidViewModel. ArkanoidRoute
 * collects the view model's GameState and shows score, level and lives in the top bar. It passes
 * start/pause, restart and paddle moves to the view model, which answers with new state that
 * recomposes the screen. ArkanoidBoard scales each brick, the paddle and the ball from world units
 * (WORLD_WIDTH by WORLD_HEIGHT) to pixels on a Canvas whose height is 1.6 times its width, and
 * lays ready and paused overlays on top. When the status becomes GAME_OVER or WON, an end dialog
 * appears after a two-second delay and offers the next level, a restart or exit.
 */
package net.lantevik.arkanoid

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import net.lantevik.arkanoid.game.Brick
import net.lantevik.arkanoid.game.GameState
import net.lantevik.arkanoid.game.GameStatus
import net.lantevik.arkanoid.ui.ArkanoidViewModel
import net.lantevik.arkanoid.ui.ArkanoidViewModel.Companion.WORLD_HEIGHT
import net.lantevik.arkanoid.ui.ArkanoidViewModel.Companion.WORLD_WIDTH
import net.lantevik.core.R
import net.lantevik.core.ui.components.GameHelpDialog

/**
 * Route string and display title for this game; the screen below hard-codes the same title text
 * instead of reading this constant.
 */
object ArkanoidFeature {
    const val route = "arkanoid"
    const val title = "Brick Breaker"
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArkanoidRoute(onBack: () -> Unit) {
    // viewModel() returns the instance held by the current ViewModelStoreOwner, so the game state
    // outlives recomposition and configuration changes.
    val viewModel: ArkanoidViewModel = viewModel()
    // Each emission of uiState triggers a recomposition with the new GameState.
    val state by viewModel.uiState.collectAsState()
    // Records the end status the player already closed the dialog for, so the dialog stays hidden
    // while the status keeps that value.
    var dialogDismissedForStatus by remember { mutableStateOf<GameStatus?>(null) }
    var showHelp by remember { mutableStateOf(false) }
    // Becomes true only once the two-second delay for an end status has run out.
    var showEndDialog by remember { mutableStateOf(false) }
    // Keyed on status, so every status change cancels a pending delay and starts over; e.g. WON
    // followed by a restart after one second relaunches with READY, and the dialog never shows.
    LaunchedEffect(state.status) {
        if (state.status == GameStatus.GAME_OVER || state.status == GameStatus.WON) {
            // Hiding first means a direct switch from one end status to the other also waits the
            // full delay.
            showEndDialog = false
            delay(2000)
            // Checked again after the delay; reading state goes through the State delegate, so it
            // sees the latest value, not the one at launch.
            if (state.status == GameStatus.GAME_OVER || state.status == GameStatus.WON) {
                showEndDialog = true
            }
        } else {
            // Leaving an end status clears the dismissal, so the next game over or win shows the
            // dialog again.
            dialogDismissedForStatus = null
            showEndDialog = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Brick Breaker") },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("Exit") }
                },
                actions = {
                    TextButton(onClick = { showHelp = true }) { Text("Help") }
                    Text("Score ${state.score}", modifier = Modifier.padding(end = 12.dp), style = MaterialTheme.typography.labelLarge)
                    Text("L${state.currentLevel}/${state.totalLevels}", modifier = Modifier.padding(end = 12.dp), style = MaterialTheme.typography.labelLarge)
                    Text("Lives ${state.lives}", modifier = Modifier.padding(end = 8.dp), style = MaterialTheme.typography.labelLarge)
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Start/pause and restart buttons above the board; both call the view model directly.
            ControlRow(
                state = state,
                onStartPause = viewModel::onStartPause,
                onRestart = viewModel::onRestart
            )

            // The board takes the same onStartPause handler for its overlay buttons and maps
            // touches to paddle positions.
            ArkanoidBoard(
                state = state,
                onPaddleMove = viewModel::onPaddleMove,
                onTapStart = viewModel::onStartPause,
                modifier = Modifier.fillMaxWidth()
            )

        }
    }

    // Help is local UI state only; opening it does not pause the game here.
    if (showHelp) {
        GameHelpDialog(
            gameTitle = "Brick Breaker",
            goal = "Clear all bricks on the current level.",
            howToPlay = listOf(
                "Drag left or right to move the paddle.",
                "Bounce the ball to break bricks and earn score.",
                "You lose a life if the ball falls below the paddle."
            ),
            onDismiss = { showHelp = false }
        )
    }

    // Three conditions: the status is an end status, the player has not dismissed it, and the
    // delay has passed. After a WON that the player dismissed, dialogDismissedForStatus equals WON
    // and the dialog stays hidden until the status changes.
    if ((state.status == GameStatus.GAME_OVER || state.status == GameStatus.WON) && dialogDismissedForStatus != state.status && showEndDialog) {
        val isWon = state.status == GameStatus.WON
        // At level 3 of 3 this is false, so a win shows "Start Over", yet the button still calls
        // onNextLevel and the view model decides what happens.
        val hasNextLevel = state.currentLevel < state.totalLevels
        AlertDialog(
            onDismissRequest = { dialogDismissedForStatus = state.status },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // The dismissal is recorded before the view model call, so if the status does
                    // not change the dialog does not come back.
                    Button(
                        onClick = {
                            dialogDismissedForStatus = state.status
                            if (isWon) viewModel.onNextLevel() else viewModel.onRestart()
                        }
                    ) {
                        Text(
                            when {
                                // The label depends on the outcome and on whether more levels
                                // remain; a loss always reads "Restart".
                                isWon && hasNextLevel -> "Next Level"
                                isWon -> "Start Over"
                                else -> "Restart"
                            }
                        )
                    }
                }
            },
            dismissButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Exit also marks the status dismissed before navigating away.
                    TextButton(
                        onClick = {
                            dialogDismissedForStatus = state.status
                            onBack()
                        }
                    ) {
                        Text("Exit")
                    }
                }
            },
            title = {
                Text(
                    text = if (isWon) "Level Complete!" else "Game Over",
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )
            },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The mascot drawable depends on the outcome: one image for a win, another for
                    // game over.
                    Image(
                        painter = painterResource(
                            id = if (isWon) R.drawable.abekadd else R.drawable.abekaddsur
                        ),
                        contentDescription = "End game mascot",
                        modifier = Modifier.size(120.dp),
                        contentScale = ContentScale.Fit
                    )
                    Text(
                        text = if (isWon) {
                            // For a mid-game win the text names the level just cleared; after the
                            // last level it names the total level count.
                            if (hasNextLevel) "You cleared level ${state.currentLevel}! Score: ${state.score}"
                            else "You cleared all ${state.totalLevels} levels! Score: ${state.score}"
                        } else {
                            "Out of lives. Final score: ${state.score}"
                        },
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                }
            }
        )
    }
}

/**
 * Gives the start/pause button a label from the status and places it beside a restart button.
 */
@Composable
private fun ControlRow(
    state: GameState,
    onStartPause: () -> Unit,
    onRestart: () -> Unit
) {
    // Used as an expression, so a new GameStatus value without a branch here fails to compile.
    val startPauseLabel = when (state.status) {
        GameStatus.READY -> "Start"
        GameStatus.RUNNING -> "Pause"
        GameStatus.PAUSED -> "Resume"
        GameStatus.GAME_OVER, GameStatus.WON -> "Play Again"
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Equal weights split the row width evenly between the two buttons.
        FilledTonalButton(onClick = onStartPause, modifier = Modifier.weight(1f)) {
            Text(startPauseLabel)
        }
        FilledTonalButton(onClick = onRestart, modifier = Modifier.weight(1f)) {
            Text("Restart")
        }
    }
}

/**
 * Scales the game world to the available width and draws it, taking drags and taps as paddle
 * positions.
 */
@Composable
private fun ArkanoidBoard(
    state: GameState,
    onPaddleMove: (Float) -> Unit,
    onTapStart: () -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    Card(modifier = modifier) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black)
        ) {
            // maxWidth comes from the incoming constraints, so the pixel scale follows the card's
            // actual width.
            val boardWidthPx = with(density) { maxWidth.toPx() }
            // The height is derived from the width; e.g. 360 dp wide gives 576 dp tall. The x axis
            // and the y axis each scale by their own factor.
            val boardHeightDp = maxWidth * 1.6f
            val boardHeightPx = with(density) { boardHeightDp.toPx() }
            // Keyed on status, the pointerInput block restarts its gesture detector whenever the
            // game status changes.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(boardHeightDp)
                    .pointerInput(state.status) {
                        // Pointer x is mapped to field units (field is 1000 wide)
                        detectHorizontalDragGestures { change, _ ->
                            onPaddleMove(change.position.x / boardWidthPx * WORLD_WIDTH)
                        }
                    }
            ) {
                // A tap on the canvas moves the paddle to the tapped x but does not start the
                // game; the overlay button does that.
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(state.status) {
                            detectTapGestures { offset ->
                                onPaddleMove(offset.x / boardWidthPx * WORLD_WIDTH)
                            }
                        }
                ) {
                    // Fills the canvas before the bricks are drawn, so earlier frames never show
                    // through.
                    drawRect(Color.Black)
                    state.bricks.forEach { brick ->
                        drawBrick(brick, boardWidthPx, boardHeightPx)
                    }
                    // Paddle
                    val paddle = state.paddle
                    // paddle.centerX and paddle.y are the centre, so topLeft subtracts half the
                    // scaled size. On an 800 px board, a paddle centred at half the world width
                    // with a width of one fifth gives 400 − 80 = 320 px.
                    drawRoundRect(
                        color = Color(0xFFECEFF4),
                        topLeft = Offset(
                            x = (paddle.centerX / WORLD_WIDTH) * boardWidthPx - ((paddle.width / WORLD_WIDTH) * boardWidthPx / 2f),
                            y = (paddle.y / WORLD_HEIGHT) * boardHeightPx - ((paddle.height / WORLD_HEIGHT) * boardHeightPx / 2f)
                        ),
                        size = Size(
                            width = (paddle.width / WORLD_WIDTH) * boardWidthPx,
                            height = (paddle.height / WORLD_HEIGHT) * boardHeightPx
                        ),
                        cornerRadius = CornerRadius(16f, 16f)
                    )

                    // Ball
                    val ball = state.ball
                    // The radius scales with width only, so the ball stays round even though x and
                    // y scale differently.
                    drawCircle(
                        color = Color(0xFFFFD166),
                        radius = (ball.radius / WORLD_WIDTH) * boardWidthPx,
                        center = Offset(
                            x = (ball.position.x / WORLD_WIDTH) * boardWidthPx,
                            y = (ball.position.y / WORLD_HEIGHT) * boardHeightPx
                        )
                    )
                }

                // The overlay is placed after the Canvas in the same Box, so it draws above the
                // board and catches touches over its card.
                if (state.status == GameStatus.READY) {
                    OverlayMessage(
                        title = "Tap to Start",
                        subtitle = "Drag to move the paddle",
                        onPrimary = onTapStart,
                        primaryLabel = "Start"
                    )
                } else if (state.status == GameStatus.PAUSED) {
                    OverlayMessage(
                        title = "Paused",
                        subtitle = "Resume when ready",
                        onPrimary = onTapStart,
                        primaryLabel = "Resume"
                    )
                }
            }
        }
    }
}

/**
 * Centred card with a title, a subtitle and one action button.
 */
@Composable
private fun OverlayMessage(
    title: String,
    subtitle: String,
    onPrimary: () -> Unit,
    primaryLabel: String
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Card(
            shape = RoundedCornerShape(18.dp)
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = title,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(12.dp))
                Button(onClick = onPrimary) {
                    Text(primaryLabel)
                }
            }
        }
    }
}
/**
 * Each edge is converted on its own axis, so brick gaps scale with the board.
 */
private fun DrawScope.drawBrick(brick: Brick, boardWidthPx: Float, boardHeightPx: Float) {
    val left = (brick.rectLeft / WORLD_WIDTH) * boardWidthPx
    val right = (brick.rectRight / WORLD_WIDTH) * boardWidthPx
    val top = (brick.rectTop / WORLD_HEIGHT) * boardHeightPx
    val bottom = (brick.rectBottom / WORLD_HEIGHT) * boardHeightPx
    // A brick that still needs more than one hit gets the first colour and the second on its last
    // hit, so it changes colour once it is one hit from breaking.
    val color = Color(if (brick.hitsRemaining > 1) 0xFFEF476F else 0xFF06D6A0)
    drawRoundRect(
        color = color,
        topLeft = Offset(left, top),
        size = Size(right - left, bottom - top),
        cornerRadius = CornerRadius(8f, 8f)
    )
}

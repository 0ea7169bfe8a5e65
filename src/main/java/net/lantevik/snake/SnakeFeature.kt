/*
 * Builds the Compose snake screen on top of SnakeViewModel. The screen reads the view model's
 * uiState flow and draws three parts from it: a top bar with help and score, a control row, and a
 * board canvas sized to the grid. User input goes back only through view model callbacks. Swipes
 * on the board call onTurn, taps call onPlayPause, and the buttons call play/pause and restart.
 * Dialogs depend on uiState.message. The "Game Over" text gets a delayed result dialog, and any
 * other message gets a notice with a restart button.
 */
package net.lantevik.snake

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.math.abs
import kotlinx.coroutines.delay
import net.lantevik.core.ui.components.GameHelpDialog
import net.lantevik.core.ui.components.GameResultDialog
import net.lantevik.snake.game.Direction
import net.lantevik.snake.game.GameStatus
import net.lantevik.snake.ui.SnakeUiState
import net.lantevik.snake.ui.SnakeViewModel

/**
 * Holds this screen's route and title strings as compile-time constants.
 */
object SnakeFeature {
    const val route = "snake"
    const val title = "Snake"
}

@Composable
fun SnakeRoute(onBack: () -> Unit) {
    SnakeScreen(onBack = onBack)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SnakeScreen(onBack: () -> Unit, viewModel: SnakeViewModel = viewModel()) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // board stops updating in the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // These flags use plain remember, not rememberSaveable, so an open help or end dialog is lost
    // when the activity is recreated.
    var showHelp by remember { mutableStateOf(false) }
    var showEndDialog by remember { mutableStateOf(false) }
    // The game-over dialog appears only after a short pause, if the game is still over by then.
    LaunchedEffect(uiState.message) {
        if (uiState.message == "Game Over") {
            // The flag is cleared first, so a new game-over message never reuses a dialog left
            // open from an earlier one. If the message changes during the delay, the effect is
            // cancelled and restarted.
            showEndDialog = false
            delay(2000)
            if (uiState.message == "Game Over") showEndDialog = true
        } else {
            showEndDialog = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Snake") },
                navigationIcon = { TextButton(onClick = onBack) { Text("Back") } },
                actions = {
                    TextButton(onClick = { showHelp = true }) { Text("Help") }
                    Text(
                        text = "Score ${uiState.score}",
                        modifier = Modifier.padding(end = 16.dp),
                        style = MaterialTheme.typography.titleMedium,
                    )
                },
            )
        },
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The control row receives only status and tick time, not the whole state, so it
            // recomposes independently of snake movement.
            ControlRow(
                status = uiState.status,
                tickMs = uiState.tickMs,
                onPlayPause = viewModel::onPlayPause,
                onRestart = viewModel::onRestart,
            )
            // A tap on the board goes to the same play/pause handler as the button. The tap
            // detector itself only forwards taps in READY or PAUSED.
            SnakeBoard(state = uiState, onTurn = viewModel::onTurn, onTapStartPause = viewModel::onPlayPause, modifier = Modifier.fillMaxWidth())
        }
    }

    if (showHelp) {
        GameHelpDialog(
            gameTitle = "Snake",
            goal = "Score as high as possible by eating food without crashing.",
            howToPlay = listOf(
                "Swipe in one direction to steer the snake.",
                "The snake cannot reverse directly into itself.",
                "Game ends if you hit a wall or your own body.",
            ),
            onDismiss = { showHelp = false },
        )
    }

    // Any other non-null message is shown as a notice. Its Restart button starts a new game and
    // closes it; dismissing it clears the message.
    if (uiState.message != null) {
        // A delegated property cannot be smart-cast, so the elvis operator is needed even after
        // the null check above.
        val msg = uiState.message ?: ""
        val isGameOver = msg == "Game Over"
        // While the game-over delay is still running, nothing is drawn for the message. The return
        // leaves the composable before either dialog.
        if (isGameOver && !showEndDialog) return

        if (isGameOver) {
            // OK here only calls onDismissMessage and does not restart the game, unlike the notice
            // dialog's Restart button.
            GameResultDialog(
                title = "Game Over",
                message = "Try again?",
                mascotRes = net.lantevik.core.R.drawable.abekaddsur,
                onPrimary = viewModel::onDismissMessage,
                primaryLabel = "OK",
            )
        } else {
            // Tapping outside this dialog or pressing back dismisses the message without
            // restarting.
            AlertDialog(
                onDismissRequest = viewModel::onDismissMessage,
                confirmButton = {
                    Button(onClick = { viewModel.onRestart(); viewModel.onDismissMessage() }) {
                        Text("Restart")
                    }
                },
                title = { Text("Notice") },
                text = { Text(msg) },
            )
        }
    }
}

@Composable
private fun ControlRow(
    status: GameStatus,
    tickMs: Long,
    onPlayPause: () -> Unit,
    onRestart: () -> Unit,
) {
    // The when is used as an expression and has no else branch, so adding a GameStatus value will
    // not compile until it has a label here.
    val playLabel = when (status) {
        GameStatus.READY -> "Play"
        GameStatus.RUNNING -> "Pause"
        GameStatus.PAUSED -> "Resume"
        GameStatus.GAME_OVER -> "Play"
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FilledTonalButton(onClick = onPlayPause, modifier = Modifier.weight(1f)) { Text(playLabel) }
            OutlinedButton(onClick = onRestart, modifier = Modifier.weight(1f)) { Text("Restart") }
            // Shows the current tick interval as reported in uiState, for example "150ms".
            Text("${tickMs}ms", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun SnakeBoard(
    state: SnakeUiState,
    onTurn: (Direction) -> Unit,
    onTapStartPause: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val surfaceColor = MaterialTheme.colorScheme.surfaceContainerLow
    val gridColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f)
    val headColor = Color(0xFF00C853)
    val bodyColor = Color(0xFF26A69A)
    val foodColor = Color(0xFFFF7043)

    BoxWithConstraints(modifier = modifier) {
        val boardWidth = maxWidth
        // The height keeps the grid's aspect ratio. For example, a width of 360dp on a 20×30 grid
        // gives 360 × 30 / 20 = 540dp.
        val boardHeight = maxWidth * state.height / state.width
        val cellSize = boardWidth / state.width

        // Swipe detection: a drag turns the snake towards its dominant axis.
        val swipeModifier = remember(state.width, state.height) {
            Modifier.pointerInput(Unit) {
                // The totals add up the whole drag and are reset at each drag start. The direction
                // is decided once, at drag end, not on every move.
                var dragX = 0f
                var dragY = 0f
                detectDragGestures(
                    onDragStart = {
                        dragX = 0f
                        dragY = 0f
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        dragX += dragAmount.x
                        dragY += dragAmount.y
                    },
                    onDragEnd = {
                        val turn = when {
                            // A worked case: dragX 30 and dragY 10 gives RIGHT, and dragX 10 and
                            // dragY −40 gives UP. Equal magnitudes fall to the vertical branches.
                            // A drag that stays within 24px on its dominant axis, such as 20px
                            // both ways, gives null and no turn.
                            abs(dragX) > abs(dragY) && dragX > 24f -> Direction.RIGHT
                            abs(dragX) > abs(dragY) && dragX < -24f -> Direction.LEFT
                            abs(dragY) >= abs(dragX) && dragY > 24f -> Direction.DOWN
                            abs(dragY) >= abs(dragX) && dragY < -24f -> Direction.UP
                            else -> null
                        }
                        turn?.let(onTurn)
                    },
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(boardHeight)
                .pointerInput(state.status) { tapStartPause(state, onTapStartPause) }
                .then(swipeModifier)
                .background(surfaceColor, RoundedCornerShape(18.dp))
                .padding(6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Cell sizes come from the canvas's pixel size. For example, a 600px wide canvas
                // with 20 columns gives cells 30px wide.
                val cellWidth = size.width / state.width
                val cellHeight = size.height / state.height

                // Only interior lines are drawn, from 1 up to width − 1, so there are width − 1
                // vertical lines and the rounded background forms the border.
                for (x in 1 until state.width) {
                    drawLine(
                        color = gridColor,
                        start = Offset(x * cellWidth, 0f),
                        end = Offset(x * cellWidth, size.height),
                        strokeWidth = 1f,
                    )
                }
                for (y in 1 until state.height) {
                    drawLine(
                        color = gridColor,
                        start = Offset(0f, y * cellHeight),
                        end = Offset(size.width, y * cellHeight),
                        strokeWidth = 1f,
                    )
                }

                val foodInset = cellWidth * 0.15f
                // The radius uses the smaller cell side, so the food circle fits the cell even if
                // cells are not square. A 30×30px cell gives a radius of 10.5px, centred in the
                // cell.
                drawCircle(
                    color = foodColor,
                    radius = cellWidth.coerceAtMost(cellHeight) * 0.35f,
                    center = Offset(state.food.x * cellWidth + cellWidth / 2f, state.food.y * cellHeight + cellHeight / 2f),
                )

                // Index 0 is drawn as the head. Segments are drawn in list order, so later ones
                // paint over earlier ones where they overlap.
                state.snake.forEachIndexed { index, point ->
                    val inset = if (index == 0) cellWidth * 0.08f else cellWidth * 0.12f
                    // The inset is taken from cellWidth on both axes. In a 30px cell, the head is
                    // 30 − 2 × 2.4 = 25.2px wide and a body segment is 30 − 2 × 3.6 = 22.8px.
                    drawRoundRect(
                        color = if (index == 0) headColor else bodyColor,
                        topLeft = Offset(point.x * cellWidth + inset, point.y * cellHeight + inset),
                        size = androidx.compose.ui.geometry.Size(cellWidth - inset * 2, cellHeight - inset * 2),
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(cellWidth * 0.22f, cellWidth * 0.22f),
                    )
                }
            }

            // The overlay text is placed after the canvas, so it draws on top of the board in
            // READY and PAUSED.
            if (state.status == GameStatus.READY || state.status == GameStatus.PAUSED) {
                Text(
                    text = if (state.status == GameStatus.READY) "Tap Play" else "Paused",
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
    }
}

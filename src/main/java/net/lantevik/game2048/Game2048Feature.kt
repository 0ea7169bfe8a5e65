/*
 * Builds the Compose screen for the game. Game2048Route opens Game2048Screen, which collects the
 * view model's UiState and lays out a header with score, best, restart and mode chips above a
 * square board. Drags on the board add up until resolveSwipeDirection yields a Direction, which
 * goes to the view model's onSwipe. Any state message becomes a dialog. "Game Over" and the win
 * text wait two seconds, through a flag set by a LaunchedEffect, before their result dialog shows.
 * Other messages appear at once.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package net.lantevik.game2048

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.math.abs
import kotlinx.coroutines.delay
import net.lantevik.core.ui.components.GameHelpDialog
import net.lantevik.core.ui.components.GameResultDialog
import net.lantevik.game2048.game.Direction
import net.lantevik.game2048.game.GameMode
import net.lantevik.game2048.ui.Game2048ViewModel
import net.lantevik.game2048.ui.UiState

/**
 * Navigation route and screen title; the title also heads the top bar and the plain message
 * dialog.
 */
public object Game2048Feature {
    public const val route: String = "game2048"
    public const val title: String = "2048"
}

/**
 * Pixel distance that the summed drag must reach on at least one axis before a direction is
 * reported; shared by the board's drag handler and detectSwipes.
 */
internal const val SWIPE_THRESHOLD_PX = 36f

/**
 * Only forwards onBack; the view model comes from the default argument of Game2048Screen.
 */
@Composable
fun Game2048Route(onBack: () -> Unit) {
    Game2048Screen(onBack = onBack)
}

@Composable
private fun Game2048Screen(
    onBack: () -> Unit,
    viewModel: Game2048ViewModel = viewModel(),
) {
    // Read through the delegate, so each new emission recomposes the screen and later reads see
    // the latest value.
    val state by viewModel.uiState.collectAsState()
    // Both flags live in remember, so they survive recomposition but are lost when the composition
    // is recreated, such as on a configuration change.
    var showHelp by remember { mutableStateOf(false) }
    var showEndDialog by remember { mutableStateOf(false) }

    // Keyed on message: each change restarts the effect and cancels a pending delay, so an end
    // message that is replaced or dismissed within two seconds never opens its dialog.
    LaunchedEffect(state.message) {
        val message = state.message
        val winMessage = if (state.targetTile > 0) "You reached ${state.targetTile}!" else ""

        // End messages first hide the result dialog, wait two seconds and then reveal it, so the
        // final board stays visible without a dialog during the wait.
        if (message == "Game Over" || message == winMessage) {
            showEndDialog = false
            delay(2000)
            // Show the end dialog only if the message is still the same after the delay
            if (state.message == message) {
                showEndDialog = true
            }
        } else {
            // Any other message, or null, clears the flag so the next end message starts hidden
            // again.
            showEndDialog = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(Game2048Feature.title) },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("Back") }
                },
                actions = {
                    TextButton(onClick = { showHelp = true }) { Text("Help") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            HeaderRow(
                state = state,
                score = state.score,
                best = state.best,
                onRestart = viewModel::onRestart,
                onModeSelected = viewModel::onModeSelected,
            )
            Board2048(
                state = state,
                onSwipe = viewModel::onSwipe,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    if (showHelp) {
        GameHelpDialog(
            gameTitle = "2048",
            goal = "Reach the target tile by merging equal tiles.",
            howToPlay = listOf(
                "Swipe to move all tiles in one direction.",
                "When two equal tiles collide, they merge.",
                "Game ends when no valid moves remain.",
            ),
            onDismiss = { showHelp = false },
        )
    }

    // Each message shows at most one dialog: other messages appear at once as an AlertDialog,
    // while end messages wait until showEndDialog turns true.
    if (state.message != null) {
        val message = state.message ?: ""
        val winMessage = "You reached ${state.targetTile}!"
        val isEndPopup = message == "Game Over" || message == winMessage
        if (!isEndPopup || showEndDialog) {
            if (isEndPopup) {
                val isWin = message == winMessage
                // Win or loss picks the body text and mascot drawable; OK calls onDismissMessage.
                GameResultDialog(
                    title = message,
                    message = if (isWin) "Nice work. Keep going or restart anytime." else "Try again?",
                    mascotRes = if (isWin) net.lantevik.core.R.drawable.abekadd else net.lantevik.core.R.drawable.abekaddsur,
                    onPrimary = viewModel::onDismissMessage,
                    primaryLabel = "OK",
                )
            } else {
                // Tapping outside the dialog and pressing OK both call onDismissMessage.
                AlertDialog(
                    onDismissRequest = viewModel::onDismissMessage,
                    confirmButton = {
                        Button(onClick = viewModel::onDismissMessage) { Text("OK") }
                    },
                    title = { Text(Game2048Feature.title) },
                    text = { Text(message) },
                )
            }
        }
    }
}

/**
 * Top row holds two equal-width score cards and a restart button; the second row holds the mode
 * chips.
 */
@Composable
private fun HeaderRow(
    state: UiState,
    score: Int,
    best: Int,
    onRestart: () -> Unit,
    onModeSelected: (GameMode) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ScoreCard(label = "Score", value = score, modifier = Modifier.weight(1f))
            ScoreCard(label = "Best", value = best, modifier = Modifier.weight(1f))
            FilledTonalButton(
                onClick = onRestart,
                modifier = Modifier.heightIn(min = 56.dp),
            ) { Text("Restart") }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per GameMode entry, in declaration order; a chip is selected when it equals
            // state.mode, and clicking even the selected chip calls onModeSelected again.
            GameMode.entries.forEach { mode ->
                FilterChip(
                    selected = state.mode == mode,
                    onClick = { onModeSelected(mode) },
                    label = { Text(mode.label) },
                )
            }
        }
    }
}

@Composable
private fun ScoreCard(label: String, value: Int, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = value.toString(),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Draws the board in two stacked layers: a Canvas paints the 4x4 cell backgrounds and tile
 * colours, and a Column of weighted rows above it prints the numbers. The layers space cells on
 * their own terms (a gap of 2.5% of the width against 6dp), so the labels are placed by their own
 * layout, not by the canvas geometry.
 */
@Composable
private fun Board2048(
    state: UiState,
    onSwipe: (Direction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val boardBg = Color(0xFFBBAA9C)
    val empty = Color(0xFFD6CDC4)
    BoxWithConstraints(modifier = modifier) {
        // The width bounds both sides, which makes the board square.
        val boardSize = maxWidth
        // Keyed on onSwipe, so a new callback restarts the gesture coroutine and its totals.
        // Totals reset when a drag starts or is cancelled and after each reported swipe, so one
        // long drag can fire several swipes: 40px right and then 40px down gives RIGHT, then DOWN.
        val swipeModifier = Modifier.pointerInput(onSwipe) {
            var totalX = 0f
            var totalY = 0f
            detectDragGestures(
                onDragStart = {
                    totalX = 0f
                    totalY = 0f
                },
                onDragCancel = {
                    totalX = 0f
                    totalY = 0f
                },
            ) { change, dragAmount ->
                change.consume()
                totalX += dragAmount.x
                totalY += dragAmount.y
                resolveSwipeDirection(totalX, totalY, SWIPE_THRESHOLD_PX)?.let { direction ->
                    onSwipe(direction)
                    totalX = 0f
                    totalY = 0f
                }
            }
        }

        // The swipe modifier comes before background and padding, so drags anywhere on the square,
        // including the 10dp border, reach it.
        Box(
            modifier = Modifier
                .size(boardSize)
                .then(swipeModifier)
                .background(boardBg, RoundedCornerShape(18.dp))
                .padding(10.dp)
                .align(Alignment.Center),
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val gridSize = 4
                // Example: a 300px canvas gives a gap of 7.5px and tileSize (300 - 3 * 7.5) / 4 =
                // 69.375px, so four tiles and three gaps fill the width exactly.
                val gap = size.width * 0.025f
                val tileSize = (size.width - (gridSize - 1) * gap) / gridSize

                for (row in 0 until gridSize) {
                    for (col in 0 until gridSize) {
                        val left = col * (tileSize + gap)
                        val top = row * (tileSize + gap)
                        val value = state.board[row][col]
                        // A zero cell gets the empty colour; other values map through tileColor.
                        drawRoundRect(
                            color = if (value == 0) empty else tileColor(value),
                            topLeft = Offset(left, top),
                            size = Size(tileSize, tileSize),
                            cornerRadius = CornerRadius(tileSize * 0.08f, tileSize * 0.08f),
                        )
                    }
                }
            }

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One equally weighted row per board row and one equally weighted cell per value,
                // so the text grid follows the board's own dimensions.
                state.board.forEach { row ->
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { value ->
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (value > 0) {
                                    Text(
                                        text = value.toString(),
                                        style = numberTextStyle(value),
                                        fontWeight = FontWeight.Bold,
                                        color = if (value <= 4) Color(0xFF5D5146) else Color.White,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns null while both axes stay under the threshold. Otherwise the axis with the larger
 * magnitude decides, and a tie goes to the vertical axis. Screen y grows downward, so a positive
 * dy is DOWN. Examples with threshold 36: (50, -20) gives RIGHT; (30, 30) gives null; (-40, 40)
 * ties and gives DOWN.
 */
fun resolveSwipeDirection(dx: Float, dy: Float, threshold: Float): Direction? {
    if (abs(dx) < threshold && abs(dy) < threshold) return null
    return if (abs(dx) > abs(dy)) {
        if (dx > 0f) Direction.RIGHT else Direction.LEFT
    } else {
        if (dy > 0f) Direction.DOWN else Direction.UP
    }
}

/**
 * Shrinks the style as digits grow: 1024 and up use headlineSmall, 128 to 1023 use headlineMedium,
 * and smaller values use headlineLarge.
 */
@Composable
private fun numberTextStyle(value: Int): TextStyle {
    return when {
        value >= 1024 -> MaterialTheme.typography.headlineSmall
        value >= 128 -> MaterialTheme.typography.headlineMedium
        else -> MaterialTheme.typography.headlineLarge
    }
}

/**
 * Fixed colours for 2 through 2048; any other value, including 4096 and beyond, falls back to one
 * dark colour.
 */
private fun tileColor(value: Int): Color {
    return when (value) {
        2 -> Color(0xFFEFE4DA)
        4 -> Color(0xFFEDE0C8)
        8 -> Color(0xFFF2B179)
        16 -> Color(0xFFF59563)
        32 -> Color(0xFFF67C5F)
        64 -> Color(0xFFF65E3B)
        128 -> Color(0xFFEDCF72)
        256 -> Color(0xFFEDCC61)
        512 -> Color(0xFFEDC850)
        1024 -> Color(0xFFEDC53F)
        2048 -> Color(0xFFEDC22E)
        else -> Color(0xFF3C3A32)
    }
}

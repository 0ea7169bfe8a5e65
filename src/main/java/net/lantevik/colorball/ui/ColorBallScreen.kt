/*
 * Renders the color-ball sorting game from the GameViewModel's state: a header with level info and
 * Reset, then the tubes in rows of four, each tube drawn as a column of circular slots sized to
 * fit it. Taps on tubes, Reset, Help Tube and the win dialog's OK go to the view model, and the
 * new state flows back through collectAsState to recompose the screen. Snackbar messages and the
 * delayed win dialog come from LaunchedEffects keyed on state fields. Help and win dialogs are
 * local remembered flags layered over the Scaffold.
 */
package net.lantevik.colorball.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import net.lantevik.colorball.ColorBallFeature
import net.lantevik.colorball.game.BallColor
import net.lantevik.core.ui.components.GameHelpDialog

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColorBallScreen(
    onBack: () -> Unit,
    viewModel: GameViewModel = viewModel()
) {
    // Each new state emitted by the view model triggers recomposition; all reads below use this
    // snapshot.
    val uiState by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    var solvedDialogDismissed by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    var showEndDialog by remember { mutableStateOf(false) }

    // Restarts whenever the message changes; showSnackbar suspends until the snackbar is gone, and
    // only then is the message cleared, so a null message does nothing.
    LaunchedEffect(uiState.message) {
        val msg = uiState.message ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(msg)
        viewModel.clearMessage()
    }

    // The end dialog appears only after a short pause, and only if the board is still solved.
    LaunchedEffect(uiState.isSolved) {
        if (uiState.isSolved) {
            // Resets the dismissal flag so each newly solved level can show its dialog again, and
            // hides any dialog until the pause ends.
            solvedDialogDismissed = false
            showEndDialog = false
            // If isSolved changes during this pause, the effect's key changes and this coroutine
            // is cancelled; the check on the next line covers the state read after waking.
            delay(2000)
            if (uiState.isSolved) showEndDialog = true
        } else {
            showEndDialog = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(ColorBallFeature.title) },
                navigationIcon = {
                    TextButton(onClick = onBack, content = { Text("Back") })
                },
                actions = {
                    TextButton(onClick = { showHelp = true }, content = { Text("Help") })
                    TextButton(onClick = viewModel::onAddHelperTubeClicked, content = { Text("Help Tube") })
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        val rows = uiState.tubes.indices.toList().chunked(4)
        // The rows value splits tube indices into chunks of at most four, e.g. 10 tubes give
        // [0..3], [4..7], [8, 9], and each chunk becomes one lazy item.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Header item: level and tube height, the goal text, and Reset.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = "Level ${uiState.levelNumber}  •  Tube height ${uiState.tubeCapacity}",
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = "Sort balls into tubes so each tube has one color",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        FilledTonalButton(
                            onClick = viewModel::onReset,
                            content = { Text("Reset") }
                        )
                    }
                }
            }

            rows.forEach { row ->
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Every tube gets weight 1, so tubes in a full row share its width
                        // equally.
                        row.forEach { index ->
                            TubeView(
                                balls = uiState.tubes[index],
                                visibleSlots = uiState.tubeCapacities[index],
                                boardCapacity = uiState.tubeCapacity,
                                isSelected = uiState.selectedTube == index,
                                onClick = { viewModel.onTubeTapped(index) },
                                modifier = Modifier.weight(1f)
                            )
                        }
                        // Pads a short last row with weighted spacers so its tubes stay a quarter
                        // of the width; a row of 2 gets 2 spacers.
                        repeat(4 - row.size) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }

    if (showHelp) {
        GameHelpDialog(
            gameTitle = "Color Ball Puzzle",
            goal = "Sort balls so each tube contains one color only.",
            howToPlay = listOf(
                "Tap a source tube, then a destination tube to pour.",
                "Pour into an empty tube or onto the same top color.",
                "Use Help Tube when you need extra space."
            ),
            onDismiss = { showHelp = false }
        )
    }

    // All three must hold: solved, not yet dismissed, and the two-second pause finished.
    if (uiState.isSolved && !solvedDialogDismissed && showEndDialog) {
        AlertDialog(
            onDismissRequest = { solvedDialogDismissed = true },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Marks the dialog dismissed before notifying the view model, so it hides even
                    // while isSolved is still true.
                    Button(onClick = {
                        solvedDialogDismissed = true
                        viewModel.onWinDialogOk()
                    }) {
                        Text("OK")
                    }
                }
            },
            title = { Text("Level solved!") },
            text = { Text("You solved level ${uiState.levelNumber}.") }
        )
    }
}

@Composable
private fun TubeView(
    balls: List<BallColor>,
    visibleSlots: Int,
    boardCapacity: Int,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Clamps the tube's own slot count into 1..boardCapacity; with capacity 4, a value of 6
    // becomes 4 and 0 becomes 1.
    val safeVisibleSlots = visibleSlots.coerceIn(1, boardCapacity)
    val borderColor = if (isSelected) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.outline
    }
    val borderWidth = if (isSelected) 3.dp else 1.5.dp
    // Width over height is 2 / capacity; capacity 4 gives 0.5, a tube twice as tall as it is wide.
    val tubeAspectRatio = 2f / boardCapacity.toFloat()
    val baseSlotGap = preferredSlotGapForBoard(boardCapacity)
    val inactiveSlotAlpha = 0.22f

    Box(
        modifier = modifier
            .aspectRatio(tubeAspectRatio)
            .clip(RoundedCornerShape(20.dp))
            .border(width = borderWidth, color = borderColor, shape = RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .clickable(onClick = onClick)
            .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomCenter
        ) {
            // Ball size is the smaller of 84% of the width and the height share left after the
            // preferred gaps. Example: maxHeight 200dp, width 60dp, capacity 4, gap 2dp: total gap
            // 6dp, 194dp left, byHeight 48.5dp, byWidth 50.4dp, so balls are 48.5dp, never below
            // 10dp.
            val slots = boardCapacity.coerceAtLeast(1)
            val byWidth = maxWidth * 0.84f
            val desiredTotalGap = baseSlotGap * (slots - 1)
            val availableForBalls = (maxHeight - desiredTotalGap).coerceAtLeast(0.dp)
            val byHeight = if (slots == 1) {
                maxHeight * 0.92f
            } else {
                availableForBalls / slots
            }
            val ballSize = minOf(byWidth, byHeight).coerceAtLeast(10.dp)

            // The gap is recomputed from the height actually left after the balls, capped at 22%
            // of ball size; in the example (200 − 194) / 3 = 2dp, under the 10.67dp cap. When the
            // 10dp floor makes balls overflow, the remainder is 0 and the gap is 0.
            val slotGap = if (slots <= 1) {
                0.dp
            } else {
                val remaining = (maxHeight - ballSize * slots).coerceAtLeast(0.dp)
                (remaining / (slots - 1)).coerceIn(0.dp, ballSize * 0.22f)
            }

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(slotGap, Alignment.Bottom),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Draws the top slot first, and the column is bottom-aligned, so slotIndex 0 and
                // the first entry of balls sit at the bottom.
                repeat(boardCapacity) { reverseIndex ->
                    val slotIndex = boardCapacity - 1 - reverseIndex
                    // Slots at or above the tube's own height are drawn empty and faint, even if
                    // balls holds an entry there; active slots without a ball show only the
                    // outline.
                    val isActiveSlot = slotIndex < safeVisibleSlots
                    val ball = if (isActiveSlot) balls.getOrNull(slotIndex) else null
                    val placeholderAlpha = if (isActiveSlot) 0.80f else inactiveSlotAlpha
                    Box(
                        modifier = Modifier
                            .size(ballSize)
                            .clip(CircleShape)
                            .background(
                                color = ball?.toUiColor() ?: Color.Transparent,
                                shape = CircleShape
                            )
                            .border(
                                width = 1.dp,
                                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = placeholderAlpha),
                                shape = CircleShape
                            )
                    )
                }
            }
        }
    }
}

/**
 * Preferred gap between slots for each board height; taller boards get smaller gaps, and any
 * unlisted height gets 2dp.
 */
private fun preferredSlotGapForBoard(boardCapacity: Int): Dp = when (boardCapacity) {
    5 -> 1.5.dp
    6 -> 1.dp
    else -> 2.dp
}

/**
 * The when has no else branch, so any new BallColor value needs a matching entry here for the code
 * to compile.
 */
private fun BallColor.toUiColor(): Color = when (this) {
    BallColor.RED -> Color(0xFFE74C3C)
    BallColor.BLUE -> Color(0xFF3498DB)
    BallColor.GREEN -> Color(0xFF2ECC71)
    BallColor.YELLOW -> Color(0xFFF1C40F)
    BallColor.PURPLE -> Color(0xFF9B59B6)
    BallColor.ORANGE -> Color(0xFFE67E22)
}

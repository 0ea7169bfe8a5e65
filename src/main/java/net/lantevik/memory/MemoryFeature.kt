/*
 * Draws the Memory screen in Compose from the view model's observable state: a top bar with Back
 * and Help, a header with the move and match counts, a row of difficulty chips and a grid of cards
 * that flip with an animation. User actions go straight to view model callbacks, and the screen
 * recomposes from the new state. Any message appears as an alert dialog. The exact text "Solved!"
 * gets a centred dialog with a mascot that appears only after a two-second wait, while other
 * messages show at once.
 */
package net.lantevik.memory

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import net.lantevik.core.R
import net.lantevik.core.ui.components.GameHelpDialog
import net.lantevik.memory.game.Difficulty
import net.lantevik.memory.ui.MemoryUiState
import net.lantevik.memory.ui.MemoryViewModel
import net.lantevik.memory.ui.UiCard

/**
 * Holds the constant route key and display title for this game.
 */
object MemoryFeature {
    const val route = "memory"
    const val title = "Memory"
}

/**
 * This entry point only forwards onBack, so the view model comes from MemoryScreen's default
 * parameter.
 */
@Composable
fun MemoryRoute(onBack: () -> Unit) {
    MemoryScreen(onBack = onBack)
}

/**
 * The default viewModel() returns the instance scoped to the current ViewModelStoreOwner, so the
 * game survives recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MemoryScreen(
    onBack: () -> Unit,
    viewModel: MemoryViewModel = viewModel()
) {
    // Because state is delegated, each read fetches the current value, so the coroutine below sees
    // changes made during its delay.
    val state by viewModel.uiState
    var showHelp by remember { mutableStateOf(false) }
    // This flag gates only the solved dialog; other messages ignore it.
    var showEndDialog by remember { mutableStateOf(false) }

    // The effect is keyed on the message, so each new message restarts this block and cancels any
    // two-second wait still pending.
    LaunchedEffect(state.message) {
        if (state.message == "Solved!") {
            // Hiding the dialog first keeps a solved message from showing before the wait ends.
            showEndDialog = false
            // The board stays visible for two seconds before the dialog covers it.
            delay(2_000)
            // Only show the end dialog if the board is still solved after the wait.
            if (state.message == "Solved!") {
                showEndDialog = true
            }
        } else {
            // Any other message, or none, clears the solved-dialog flag.
            showEndDialog = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Memory") },
                navigationIcon = { TextButton(onClick = onBack) { Text("Back") } },
                actions = { TextButton(onClick = { showHelp = true }) { Text("Help") } }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Restart goes to the view model, which owns the game; this screen keeps only dialog
            // flags.
            MemoryHeader(state = state, onRestart = viewModel::onRestart)
            DifficultySelector(
                selected = state.difficulty,
                onSelect = viewModel::onDifficultySelected
            )
            // The grid passes only card ids upward; it never changes cards itself.
            MemoryBoard(
                state = state,
                onCardTapped = viewModel::onCardTapped,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }

    // Help is local UI state and does not touch the game.
    if (showHelp) {
        GameHelpDialog(
            gameTitle = "Memory",
            goal = "Match all card pairs on the board.",
            howToPlay = listOf(
                "Tap a card to flip it.",
                "Flip two cards to check for a pair.",
                "Clear all pairs to finish the board."
            ),
            onDismiss = { showHelp = false }
        )
    }

    // A null message shows no dialog. For any message other than "Solved!", the dialog shows its
    // raw text.
    state.message?.let { message ->
        val isSolvedPopup = message == "Solved!"
        // Other messages show immediately; "Solved!" waits until the delayed flag turns on.
        if (!isSolvedPopup || showEndDialog) {
            // Tapping outside calls onDismissMessage; the dialog stays until the message in state
            // changes.
            AlertDialog(
                onDismissRequest = viewModel::onDismissMessage,
                confirmButton = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = if (isSolvedPopup) {
                            Arrangement.Center
                        } else {
                            Arrangement.End
                        },
                        verticalAlignment = Alignment.Top
                    ) {
                        // The only button restarts the game, for both kinds of message.
                        Button(onClick = viewModel::onRestart) { Text("Play again") }
                    }
                },
                title = {
                    Text(
                        text = if (isSolvedPopup) message else "Memory",
                        textAlign = if (isSolvedPopup) TextAlign.Center else TextAlign.Start,
                        modifier = Modifier.fillMaxWidth()
                    )
                },
                text = {
                    if (isSolvedPopup) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Draws the mascot from the shared core resources.
                            Image(
                                painter = painterResource(R.drawable.abekadd),
                                contentDescription = "Solved mascot",
                                modifier = Modifier.size(120.dp),
                                contentScale = ContentScale.Fit
                            )
                            Text(
                                "Board cleared.",
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center
                            )
                        }
                    } else {
                        Text(message)
                    }
                }
            )
        }
    }
}

@Composable
private fun MemoryHeader(state: MemoryUiState, onRestart: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Equal weights split the row between the two stat cards, leaving the Restart button at
        // its natural width.
        HeaderStatCard(label = "Moves", value = state.moves.toString(), modifier = Modifier.weight(1f))
        HeaderStatCard(
            label = "Matches",
            value = "${state.matches}/${state.difficulty.pairs}",
            modifier = Modifier.weight(1f)
        )
        FilledTonalButton(onClick = onRestart) { Text("Restart") }
    }
}

@Composable
private fun HeaderStatCard(label: String, value: String, modifier: Modifier = Modifier) {
    // Shows a small label over a bold value for each header counter.
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
        )
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                value,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
        }
    }
}

@Composable
private fun DifficultySelector(selected: Difficulty, onSelect: (Difficulty) -> Unit) {
    // The row scrolls sideways, so every difficulty stays reachable on narrow screens.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Adds one chip per enum entry, in declaration order: EASY, MEDIUM, HARD.
        items(Difficulty.entries) { difficulty ->
            FilterChip(
                selected = difficulty == selected,
                onClick = { onSelect(difficulty) },
                label = { Text(difficulty.name) }
            )
        }
    }
}

@Composable
private fun MemoryBoard(
    state: MemoryUiState,
    onCardTapped: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        )
    ) {
        // The column count follows the difficulty; MEDIUM's 24 cards in 6 columns make 4 rows.
        LazyVerticalGrid(
            columns = GridCells.Fixed(state.difficulty.cols),
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keying by card id lets Compose keep each card's animation state when the list
            // changes.
            items(state.cards, key = { it.id }) { card ->
                MemoryCard(card = card, onTap = { onCardTapped(card.id) })
            }
        }
    }
}

@Composable
private fun MemoryCard(card: UiCard, onTap: () -> Unit) {
    // Matched cards always show their front, whatever isFaceUp holds.
    val showFront = card.isFaceUp || card.isMatched
    // Animates between 0 and 180 degrees whenever showFront changes, which produces the flip.
    val rotation by animateFloatAsState(
        targetValue = if (showFront) 180f else 0f,
        label = "memory_card_flip"
    )
    val density = LocalDensity.current.density
    val shape = RoundedCornerShape(14.dp)
    // The faces swap at the half-turn: below 90 degrees the back shows, and from 90 degrees on the
    // front shows.
    val frontVisible = rotation >= 90f

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .graphicsLayer {
                rotationY = rotation
                // Multiplying the camera distance by screen density keeps the perspective alike
                // across densities.
                cameraDistance = 12f * density
            }
            .clip(shape)
            .clickable(enabled = !card.isMatched, onClick = onTap),
        contentAlignment = Alignment.Center
    ) {
        CardBack(
            modifier = Modifier
                .fillMaxSize()
                .alpha(if (frontVisible) 0f else 1f)
        )
        // The front face is pre-rotated so it reads correctly once the card has flipped.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { rotationY = 180f }
                .alpha(if (frontVisible) 1f else 0f)
                .background(
                    color = if (card.isMatched) {
                        // A translucent secondary tint sets matched cards apart from cards that
                        // are only turned up.
                        MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.65f)
                    } else {
                        MaterialTheme.colorScheme.surfaceBright
                    },
                    shape = shape
                ),
            contentAlignment = Alignment.Center
        ) {
            // The icon comes from the card's resource id; it has no content description.
            Image(
                painter = painterResource(card.iconResId),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(10.dp),
                contentScale = ContentScale.Fit
            )
            // A check mark in the top-end corner marks a completed pair.
            if (card.isMatched) {
                Text(
                    "✓",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp),
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}

@Composable
private fun CardBack(modifier: Modifier = Modifier) {
    // Builds the gradient from primaryContainer to tertiaryContainer that is the base of every
    // card back.
    val backgroundBrush = Brush.linearGradient(
        listOf(
            MaterialTheme.colorScheme.primaryContainer,
            MaterialTheme.colorScheme.tertiaryContainer
        )
    )
    Box(
        modifier = modifier.background(backgroundBrush, RoundedCornerShape(14.dp)),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val stroke = Color.White.copy(alpha = 0.14f)
            // The stripe gap is a fifth of the shorter side, so a 100 by 100 px card gets 20 px
            // gaps.
            val spacing = size.minDimension / 5f
            // Starting one height to the left makes the first line run from (-h, 0) to (0, h), so
            // the bottom-left corner is striped too.
            var x = -size.height
            // Each line runs down-right at 45 degrees. On a 100 by 100 px card, x steps from -100
            // to 180 and draws 15 lines.
            while (x < size.width + size.height) {
                drawLine(
                    color = stroke,
                    start = Offset(x, 0f),
                    end = Offset(size.height + x, size.height),
                    strokeWidth = 6f
                )
                x += spacing
            }
        }
        // The huge corner radius turns the 28 dp box into a circle behind the question mark.
        Box(
            modifier = Modifier
                .size(28.dp)
                .background(
                    MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.18f),
                    RoundedCornerShape(999.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "?",
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

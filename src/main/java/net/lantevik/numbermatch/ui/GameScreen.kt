/*
 * Draws the Number Match game from the state that GameViewModel publishes, and passes taps back to
 * it as calls. The screen itself keeps only the help-dialog flag and the snackbar host. A message
 * in the state is shown once as a snackbar and then cleared on the model. The board is drawn row
 * by row through BoardRow. Rows the state marks as being removed are animated out, and the win
 * dialog shows whenever the state reports a win.
 */
package net.lantevik.numbermatch.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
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
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import net.lantevik.core.ui.components.GameHelpDialog
import net.lantevik.core.ui.components.GameResultDialog
import net.lantevik.numbermatch.game.GameDifficulty
import net.lantevik.numbermatch.game.Position

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GameScreen(
    onBack: () -> Unit,
    viewModel: GameViewModel = viewModel()
) {
    // collectAsState recomposes the screen on each new state value; every read below goes through
    // this one snapshot.
    val uiState by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Plain remember, so an open help dialog is not restored after the activity is recreated.
    var showHelp by remember { mutableStateOf(false) }

    // Keyed on the message, so a new text cancels the effect still showing the old one and starts
    // over; clearMessage runs only after a snackbar has finished. A null message ends the effect
    // at once without clearing anything.
    LaunchedEffect(uiState.message) {
        val msg = uiState.message ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(msg)
        // Clearing to null means a later message with the same text is still a change of key, so
        // it is shown again.
        viewModel.clearMessage()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Number Match") },
                navigationIcon = { TextButton(onClick = onBack) { Text("Back") } },
                actions = { TextButton(onClick = { showHelp = true }) { Text("Help") } }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                "Score: ${uiState.score}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per GameDifficulty entry, in declaration order; only the chip equal to
                // the current difficulty shows as selected.
                GameDifficulty.entries.forEach { difficulty ->
                    FilterChip(
                        selected = difficulty == uiState.difficulty,
                        onClick = { viewModel.onDifficultySelected(difficulty) },
                        label = { Text(difficulty.title) }
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilledTonalButton(onClick = viewModel::onHintClicked) { Text("Hint") }
                // Filled while a hint found no pair, to point at "+".
                if (uiState.plusHintActive) {
                    // A filled Button marked selected in semantics, so tests and accessibility can
                    // tell the highlighted form apart; both forms call onPlusClicked.
                    Button(
                        onClick = viewModel::onPlusClicked,
                        modifier = Modifier.semantics { selected = true }
                    ) { Text("+") }
                } else {
                    FilledTonalButton(onClick = viewModel::onPlusClicked) { Text("+") }
                }
                FilledTonalButton(onClick = viewModel::onRestartClicked) { Text("Restart") }
            }
            // weight(1f) gives the board all the height left under the controls, and the scroll
            // lets a taller board still be reached.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                uiState.board.forEachIndexed { row, values ->
                    val removing = uiState.isBoardTransitioning && row in uiState.removingRows
                    // A collapsing row gets its own key, so its animation ends with it.
                    key(row, removing) {
                        // A row counts as removing only while isBoardTransitioning is true and the
                        // row is in removingRows; otherwise it is drawn plainly.
                        if (removing) {
                            // Starts visible and is set to hidden in the same composition, so
                            // AnimatedVisibility plays the exit at once: a 1000 ms shrink combined
                            // with a 1000 ms fade.
                            val visibleState = remember { MutableTransitionState(true) }
                            visibleState.targetState = false
                            AnimatedVisibility(
                                visibleState = visibleState,
                                exit = shrinkVertically(tween(1000)) + fadeOut(tween(1000))
                            ) {
                                BoardRow(row, values, uiState, viewModel::onCellClicked)
                            }
                        } else {
                            BoardRow(row, values, uiState, viewModel::onCellClicked)
                        }
                    }
                }
            }
        }
    }

    // Drawn after the Scaffold so it sits on top; dismissing it only clears the local flag.
    if (showHelp) {
        GameHelpDialog(
            gameTitle = "Number Match",
            goal = "Clear the board by matching pairs of numbers.",
            howToPlay = listOf(
                "Tap two equal numbers, or two that sum to 10, to match them.",
                "Only empty cells may lie between them: in reading order or along a row, column or diagonal.",
                "Hint shows a pair; \"+\" adds the remaining numbers to the end of the board.",
                "Empty rows disappear; clear the whole board to win."
            ),
            onDismiss = { showHelp = false }
        )
    }

    // Shown for as long as the state says won; Restart goes to the view model and Back leaves
    // through onBack.
    if (uiState.won) {
        GameResultDialog(
            title = "You won!",
            message = "Board cleared with ${uiState.score} points.",
            onPrimary = viewModel::onRestartClicked,
            primaryLabel = "Restart",
            onSecondary = onBack,
            secondaryLabel = "Back"
        )
    }
}

/**
 * Draws one board row as equal square cells, each tinted and labelled by its role in the current
 * state.
 */
@Composable
private fun BoardRow(
    row: Int,
    values: List<Int?>,
    uiState: BoardUiState,
    onCellClicked: (Position) -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth()) {
        values.forEachIndexed { col, value ->
            val pos = Position(row, col)
            // The first matching case wins, so a selected cell that is also part of the hint shows
            // as Selected. The same string sets the colour below and the accessibility state, and
            // it is empty for a plain cell.
            val state = when {
                pos == uiState.selected -> "Selected"
                // hint and lastMatch are pairs of positions; let gives null when there is none,
                // and == true turns that null into false.
                uiState.hint?.let { pos == it.first || pos == it.second } == true -> "Hint"
                uiState.lastMatch?.let { pos == it.first || pos == it.second } == true -> "Matched"
                else -> ""
            }
            val background = when (state) {
                "Selected" -> MaterialTheme.colorScheme.primaryContainer
                "Hint" -> MaterialTheme.colorScheme.tertiaryContainer
                "Matched" -> MaterialTheme.colorScheme.secondaryContainer
                else -> Color.Transparent
            }
            // weight(1f) shares the row width evenly and aspectRatio(1f) makes each cell as tall
            // as it is wide; the tag lets tests find a cell, e.g. cell_2_5 for row 2, column 5.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant)
                    .background(background)
                    .clickable { onCellClicked(pos) }
                    .semantics { stateDescription = state }
                    .testTag("cell_${row}_$col"),
                contentAlignment = Alignment.Center
            ) {
                // A null value is an empty cell, so it shows no text but stays clickable.
                Text(
                    value?.toString() ?: "",
                    style = MaterialTheme.typography.titleLarge
                )
            }
        }
    }
}

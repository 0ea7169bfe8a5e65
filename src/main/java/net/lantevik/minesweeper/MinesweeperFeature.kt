/*
 * Draws the Minesweeper screen with Jetpack Compose and sends every player action to
 * MinesweeperViewModel. MinesweeperScreen collects the view model's UiState and passes pieces of
 * it down to a header, a difficulty selector and the board, whose cells report taps and long
 * presses as (column, row) pairs. All game logic stays in the view model, and the UI only reads
 * its state and calls its handlers. Dialogs are driven by the same state: a pending difficulty
 * change, help, and status messages, with "Game Over" and "You Win!" held back two seconds. Cells
 * and icons are drawn from colours and fractions of their own size.
 */
package net.lantevik.minesweeper

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import net.lantevik.core.R
import net.lantevik.core.ui.components.GameHelpDialog
import net.lantevik.minesweeper.game.Cell
import net.lantevik.minesweeper.game.CellState
import net.lantevik.minesweeper.ui.Difficulty
import net.lantevik.minesweeper.ui.MinesweeperViewModel
import net.lantevik.minesweeper.ui.UiState

/**
 * Public entry point for navigation, which only forwards the back callback to the screen.
 */
@Composable
fun MinesweeperRoute(onBack: () -> Unit) {
    MinesweeperScreen(onBack = onBack)
}

/**
 * The view model parameter defaults to viewModel(), so the instance comes from the nearest
 * ViewModelStoreOwner and outlives recomposition. The remembered flags are local UI state only.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MinesweeperScreen(
    onBack: () -> Unit,
    viewModel: MinesweeperViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    var showHelp by remember { mutableStateOf(false) }
    var showEndGamePopup by remember { mutableStateOf(false) }

    // The effect is keyed on the message, so a new message cancels a running delay and starts
    // over. After the delay the check reads the current state again, so the popup opens only if an
    // end-game message is still set. Any other message, or null, clears the flag at once.
    LaunchedEffect(uiState.message) {
        if (uiState.message == "Game Over" || uiState.message == "You Win!") {
            // Hide the end-game popup and show it only after a two second delay.
            showEndGamePopup = false
            delay(2000)
            if (uiState.message == "Game Over" || uiState.message == "You Win!") {
                showEndGamePopup = true
            }
        } else {
            showEndGamePopup = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Minesweeper") },
                navigationIcon = { TextButton(onClick = onBack) { Text("Back") } },
                actions = { TextButton(onClick = { showHelp = true }) { Text("Help") } }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The header, selector and board all read one uiState snapshot. Their callbacks are
            // method references, so the view model handles each action directly.
            HeaderRow(
                remainingMines = uiState.remainingMines,
                onRestart = viewModel::onRestart
            )

            DifficultySelector(
                selected = uiState.difficulty,
                onSelect = viewModel::onDifficultySelected
            )

            // weight(1f) gives the board all height left under the header and selector, and
            // MinesweeperBoard sizes its cells from that space.
            MinesweeperBoard(
                state = uiState,
                onCellTap = viewModel::onCellTap,
                onCellLongPress = viewModel::onCellLongPress,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            )
        }
    }
    // The help dialog depends only on the local flag, so it can show on top of any game state.
    if (showHelp) {
        GameHelpDialog(
            gameTitle = "Minesweeper",
            goal = "Reveal every safe cell and avoid mines.",
            howToPlay = listOf(
                "Tap to reveal a cell.",
                "Long-press to place or remove a flag.",
                "Numbers show how many adjacent cells contain mines."
            ),
            onDismiss = { showHelp = false }
        )
    }
    // While a difficulty change waits for confirmation, the early return skips the message dialog
    // below, so the two dialogs never show together. Both Cancel and dismissing the dialog go to
    // onCancelDifficultyChange.
    if (uiState.pendingDifficulty != null) {
        AlertDialog(
            onDismissRequest = viewModel::onCancelDifficultyChange,
            confirmButton = {
                Button(onClick = viewModel::onConfirmDifficultyChange) {
                    Text("Confirm")
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::onCancelDifficultyChange) {
                    Text("Cancel")
                }
            },
            title = { Text("Minesweeper") },
            text = { Text("Changing difficulty starts a new game.") }
        )
        return@MinesweeperScreen
    }

    // Plain messages show at once under the title "Minesweeper". The two end-game messages wait
    // for showEndGamePopup and then use the message as a centred title. In both cases the only
    // button restarts the game, and dismissing calls onDismissMessage.
    uiState.message?.let { message ->
        val isEndGamePopup = message == "Game Over" || message == "You Win!"
        if (!isEndGamePopup || showEndGamePopup) {
            AlertDialog(
                onDismissRequest = viewModel::onDismissMessage,
                confirmButton = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = if (isEndGamePopup) Arrangement.Center else Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        Button(onClick = viewModel::onRestart) {
                            Text("Play again")
                        }
                    }
                },
                title = {
                    Text(
                        text = if (isEndGamePopup) message else "Minesweeper",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = if (isEndGamePopup) TextAlign.Center else TextAlign.Start
                    )
                },
                text = {
                    if (isEndGamePopup) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // The win message picks one drawable and every other end-game message
                            // picks the other. The text below follows the same rule.
                            Image(
                                painter = painterResource(
                                    if (message == "You Win!") R.drawable.abekadd else R.drawable.abekaddsur
                                ),
                                contentDescription = "End game mascot",
                                modifier = Modifier.size(120.dp),
                                contentScale = ContentScale.Fit
                            )
                            Text(
                                text = if (message == "You Win!") "Board cleared." else "You hit a mine.",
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

/**
 * Shows the remaining-mine count from the state as is, next to a restart button that calls the
 * handler passed in.
 */
@Composable
private fun HeaderRow(
    remainingMines: Int,
    onRestart: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the counter card take the width the button leaves. The button's 56dp
        // minimum height roughly matches the card's height.
        Card(
            modifier = Modifier.weight(1f),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Mines Left",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
                Text(
                    text = remainingMines.toString(),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
            }
        }
        FilledTonalButton(
            onClick = onRestart,
            modifier = Modifier.heightIn(min = 56.dp)
        ) {
            Text("Restart")
        }
    }
}

/**
 * Every chip, including the one already selected, passes its Difficulty to onSelect. The view
 * model decides what follows, for example setting pendingDifficulty.
 */
@Composable
private fun DifficultySelector(
    selected: Difficulty,
    onSelect: (Difficulty) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = "Difficulty",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per enum entry, in declaration order, each labelled with the
            // entry's name.
            items(Difficulty.entries) { difficulty ->
                FilterChip(
                    selected = difficulty == selected,
                    onClick = { onSelect(difficulty) },
                    label = { Text(difficulty.name) }
                )
            }
        }
    }
}

/**
 * Lays out square cells as large as the space allows and centres the grid. Each cell's position is
 * turned back into (column, row) for the callbacks.
 */
@Composable
private fun MinesweeperBoard(
    state: UiState,
    onCellTap: (Int, Int) -> Unit,
    onCellLongPress: (Int, Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // The column count comes from the first row, so the index maths below assumes every row has
    // the same length. An empty board or empty first row draws nothing.
    val rows = state.board.size
    val cols = state.board.firstOrNull()?.size ?: 0
    if (rows == 0 || cols == 0) {
        return
    }

    val boardPadding = 6.dp
    val spacing = 2.dp
    val boardColor = Color(0xFFB9C3CE)

    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = boardColor)
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(boardPadding)
        ) {
            val maxBoardWidth = maxWidth
            val maxBoardHeight = maxHeight
            // The smaller of the width-bound and height-bound sizes keeps cells square. With
            // 300×400dp available, 9×9 cells and 2dp gaps: (300−16)/9 ≈ 31.6dp and (400−16)/9 ≈
            // 42.7dp, so cells are 31.6dp. The 1dp floor stops the size going to zero or below
            // when the gaps alone fill the space.
            val widthBoundCell = ((maxBoardWidth - spacing * (cols - 1)) / cols).coerceAtLeast(1.dp)
            val heightBoundCell = ((maxBoardHeight - spacing * (rows - 1)) / rows).coerceAtLeast(1.dp)
            val cellSide = minOf(widthBoundCell, heightBoundCell)

            // From the example above, the board is 31.6×9+16 ≈ 300dp wide and 300dp high. Its
            // width fraction is 1, and the extra height is left empty around the centred grid.
            val boardWidth = cellSide * cols + spacing * (cols - 1)
            val boardHeight = cellSide * rows + spacing * (rows - 1)
            // Dividing Dp by Dp gives a Float. The clamp caps the fraction at 1 when the 1dp floor
            // makes the board wider than the space.
            val boardWidthFraction = (boardWidth / maxBoardWidth).coerceIn(0f, 1f)

            // The grid gets its width as a fraction and its height in Dp. Cells size themselves by
            // width with aspectRatio(1f), so these two values keep whole rows of square cells
            // inside the grid.
            val boardModifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(boardWidthFraction)
                .height(boardHeight)

            LazyVerticalGrid(
                columns = GridCells.Fixed(cols),
                modifier = boardModifier,
                verticalArrangement = Arrangement.spacedBy(spacing),
                horizontalArrangement = Arrangement.spacedBy(spacing)
            ) {
                // The board is flattened row by row, so with 9 columns index 23 gives r = 2 and c
                // = 5. The callbacks then get (5, 2), with the column first.
                itemsIndexed(state.board.flatten()) { index, cell ->
                    val r = index / cols
                    val c = index % cols
                    CellView(
                        cell = cell,
                        revealMines = false,
                        onTap = { onCellTap(c, r) },
                        onLongPress = { onCellLongPress(c, r) }
                    )
                }
            }
        }
    }
}

/**
 * combinedClickable needs the ExperimentalFoundationApi opt-in. Taps and long presses are
 * forwarded in every cell state, and the view model decides whether they do anything.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CellView(
    cell: Cell,
    revealMines: Boolean,
    onTap: () -> Unit,
    onLongPress: () -> Unit
) {
    // When revealMines is true, a mine that is hidden or flagged is drawn as revealed. The board
    // passes false, so each cell shows its own state.
    val displayState = if (revealMines && cell.isMine && cell.state != CellState.REVEALED) {
        CellState.REVEALED
    } else {
        cell.state
    }

    // Hidden and flagged cells share one background, and only the flag drawn on top tells them
    // apart. Revealed cells are red for a mine and light for a safe cell.
    val backgroundColor = when (displayState) {
        CellState.HIDDEN -> Color(0xFF8E9BA9)
        CellState.FLAGGED -> Color(0xFF8E9BA9)
        CellState.REVEALED -> if (cell.isMine) Color(0xFFD64D4D) else Color(0xFFE9EEF2)
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .background(backgroundColor, RoundedCornerShape(6.dp))
            .combinedClickable(
                onClick = onTap,
                onLongClick = onLongPress
            ),
        contentAlignment = Alignment.Center
    ) {
        when (displayState) {
            CellState.HIDDEN -> Unit
            CellState.FLAGGED -> BoxWithConstraints(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
                content = ComposableSingletons.flagIcon
            )
            CellState.REVEALED -> {
                if (cell.isMine) {
                    BoxWithConstraints(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                        content = ComposableSingletons.mineIcon
                    )
                } else if (cell.adjacentMines > 0) {
                    Text(
                        text = cell.adjacentMines.toString(),
                        modifier = Modifier
                            .fillMaxSize()
                            .wrapContentSize(Alignment.Center),
                        color = adjacentColor(cell.adjacentMines),
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleSmall
                    )
                } else {
                    Spacer(modifier = Modifier)
                }
            }
        }
    }
}

/**
 * Every coordinate is a fraction of the canvas size, so the drawing scales with the cell. In a
 * 40px cell the pole runs at x = 14.4 from y = 32 up to 6.4 with a 2.4px stroke. The triangle
 * starts just right of the pole at x = 15.2 and reaches x = 31.2.
 */
@Composable
private fun FlagIcon() {
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.matchParentSize()) {
            val w = size.width
            val h = size.height

            drawLine(
                color = Color(0xFF3D2A1B),
                start = Offset(w * 0.36f, h * 0.80f),
                end = Offset(w * 0.36f, h * 0.16f),
                strokeWidth = w * 0.06f
            )

            val flagPath = Path().apply {
                moveTo(w * 0.38f, h * 0.16f)
                lineTo(w * 0.78f, h * 0.32f)
                lineTo(w * 0.38f, h * 0.48f)
                close()
            }
            drawPath(path = flagPath, color = Color(0xFFD63E3E))
        }
    }
}

@Composable
private fun BombIcon() {
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // All three radii scale with width only, so the circles stay round in a canvas that is not
        // square. They overlap and are drawn in order, so later circles cover earlier ones.
        Canvas(modifier = Modifier.matchParentSize()) {
            val w = size.width
            val h = size.height

            drawCircle(
                color = Color(0xFFE04D4D),
                radius = w * 0.2f,
                center = Offset(w * 0.34f, h * 0.28f)
            )
            drawCircle(
                color = Color(0xFFCC3737),
                radius = w * 0.28f,
                center = Offset(w * 0.53f, h * 0.53f)
            )
            drawCircle(
                color = Color(0xFFCC3737),
                radius = w * 0.24f,
                center = Offset(w * 0.72f, h * 0.38f)
            )
        }

        // maxWidth and maxHeight come from BoxWithConstraints. The small rounded box is laid out
        // after the Canvas, so it sits on top. It is top-centred, pushed down 22% of the height,
        // and sized to 12% by 16% of the box.
        val boxWidth = maxWidth
        val boxHeight = maxHeight
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = boxHeight * 0.22f)
                .size(width = boxWidth * 0.12f, height = boxHeight * 0.16f)
                .background(Color(0xFF8E5B3C), RoundedCornerShape(3.dp))
        )
    }
}

/**
 * Counts 1 to 8 each get their own colour, and any other value falls back to the last colour.
 */
private fun adjacentColor(value: Int): Color {
    return when (value) {
        1 -> Color(0xFF1565C0)
        2 -> Color(0xFF2E7D32)
        3 -> Color(0xFFC62828)
        4 -> Color(0xFF6A1B9A)
        5 -> Color(0xFFEF6C00)
        6 -> Color(0xFF00838F)
        7 -> Color(0xFF37474F)
        8 -> Color(0xFF5D4037)
        else -> Color(0xFF263238)
    }
}

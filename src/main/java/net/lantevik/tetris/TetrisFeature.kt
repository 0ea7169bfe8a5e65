/*
 * Builds the game screen. TetrisScreen collects the view model's state and passes each snapshot
 * down through MainGameRow to the board and side panel, while buttons, taps and drags call back
 * into the view model. The board canvas paints the locked cells from a flat array, then the
 * optional ghost outline, then the active piece, so later layers cover earlier ones. Ghost
 * visibility and the help and end dialogs are local saveable UI flags kept out of the game state.
 * The game-over dialog appears only after the status has stayed GAME_OVER for two seconds.
 */
package net.lantevik.tetris

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import net.lantevik.core.ui.components.GameHelpDialog
import net.lantevik.tetris.game.ActivePiece
import net.lantevik.tetris.game.GameStatus
import net.lantevik.tetris.game.PieceType
import net.lantevik.tetris.game.TetrisState
import net.lantevik.tetris.game.tetrisPieceBlocks
import net.lantevik.tetris.ui.TetrisViewModel
import kotlin.math.min
import kotlin.ranges.coerceIn
import kotlin.ranges.coerceAtLeast

/**
 * Navigation key and display title; the screen below repeats the same title as literal strings
 * rather than reading this constant.
 */
public object TetrisFeature {
    public const val route: String = "tetris"
    public const val title: String = "Block Stack"
}

/**
 * Entry point used by navigation; the view model comes from TetrisScreen's default argument,
 * scoped to the nearest ViewModelStoreOwner.
 */
@Composable
fun TetrisRoute(onBack: () -> Unit) {
    TetrisScreen(onBack = onBack)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TetrisScreen(onBack: () -> Unit, viewModel: TetrisViewModel = viewModel()) {
    // Each new state emitted by the view model recomposes this screen, and the fresh snapshot is
    // passed to every child.
    val uiState by viewModel.uiState.collectAsState()
    // These flags survive configuration changes through rememberSaveable but live outside the view
    // model, so the ghost toggle belongs to this screen instance.
    var showGhost by rememberSaveable { mutableStateOf(false) }
    var showHelp by rememberSaveable { mutableStateOf(false) }
    var showEndDialog by rememberSaveable { mutableStateOf(false) }

    // Keyed on status, so any status change cancels a pending delay and restarts the effect;
    // restarting within two seconds of game over therefore never shows the dialog.
    LaunchedEffect(uiState.status) {
        if (uiState.status == GameStatus.GAME_OVER) {
            // Clears a flag that rememberSaveable restored as true, so after recreation during
            // game over the dialog again waits the full two seconds.
            showEndDialog = false
            delay(2_000L)
            // Reads the current status after the wait, before showing the dialog.
            if (uiState.status == GameStatus.GAME_OVER) {
                showEndDialog = true
            }
        } else {
            showEndDialog = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Block Stack") },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("Back") }
                },
                actions = {
                    TextButton(onClick = { showHelp = true }) { Text("Help") }
                    Text("S ${uiState.score}", modifier = Modifier.padding(end = 8.dp), style = MaterialTheme.typography.labelMedium)
                    Text("L ${uiState.level}", modifier = Modifier.padding(end = 8.dp), style = MaterialTheme.typography.labelMedium)
                    Text("Lines ${uiState.lines}", modifier = Modifier.padding(end = 8.dp), style = MaterialTheme.typography.labelMedium)
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives the game row all the height left after the bottom button and the 12
            // dp gaps.
            MainGameRow(
                state = uiState,
                onStartPause = viewModel::onStartPause,
                onLeft = viewModel::onLeft,
                onRight = viewModel::onRight,
                onRotate = viewModel::onRotate,
                onDown = viewModel::onDownTap,
                onRestart = viewModel::onRestart,
                showGhost = showGhost,
                onShowGhostChanged = { showGhost = it },
                modifier = Modifier.weight(1f),
            )

            // Shares onStartPause with board taps, but unlike a tap it also fires in RUNNING and
            // GAME_OVER; only the label follows the status.
            FilledTonalButton(onClick = viewModel::onStartPause, modifier = Modifier.fillMaxWidth()) {
                Text(
                    when (uiState.status) {
                        GameStatus.READY -> "Play"
                        GameStatus.RUNNING -> "Pause"
                        GameStatus.PAUSED -> "Resume"
                        GameStatus.GAME_OVER -> "Play Again"
                    },
                )
            }
        }
    }

    if (showHelp) {
        GameHelpDialog(
            gameTitle = "Block Stack",
            goal = "Clear lines and prevent the stack from reaching the top.",
            howToPlay = listOf(
                "Swipe left/right to move, tap to rotate.",
                "Swipe down to soft-drop faster.",
                "Each 10 cleared lines increases level and speed.",
            ),
            onDismiss = { showHelp = false },
        )
    }

    // The status check hides the dialog in the same composition where status leaves GAME_OVER,
    // before the effect above has run to clear the flag.
    if (uiState.status == GameStatus.GAME_OVER && showEndDialog) {
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    Button(onClick = viewModel::onRestart) { Text("Play Again") }
                }
            },
            dismissButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    TextButton(onClick = onBack) { Text("Back") }
                }
            },
            title = { Text("Game Over") },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Image(
                        painter = painterResource(net.lantevik.core.R.drawable.abekaddsur),
                        contentDescription = "Game over mascot",
                        modifier = Modifier.size(120.dp),
                        contentScale = ContentScale.Fit,
                    )
                    Text(
                        "Score ${uiState.score} • Level ${uiState.level} • Lines ${uiState.lines}",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                    )
                }
            },
        )
    }
}

@Composable
private fun MainGameRow(
    state: TetrisState,
    onStartPause: () -> Unit,
    onLeft: () -> Unit,
    onRight: () -> Unit,
    onRotate: () -> Unit,
    onDown: () -> Unit,
    onRestart: () -> Unit,
    showGhost: Boolean,
    onShowGhostChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Takes all the width left after the 108 dp panel and the 12 dp gap.
        TetrisBoard(
            state = state,
            onStartPause = onStartPause,
            onLeft = onLeft,
            onRight = onRight,
            onRotate = onRotate,
            onDown = onDown,
            showGhost = showGhost,
            modifier = Modifier.weight(1f),
        )

        // width comes before fillMaxSize, so the panel stays 108 dp wide and only its height fills
        // the row.
        SidePanel(
            state = state,
            onRestart = onRestart,
            showGhost = showGhost,
            onShowGhostChanged = onShowGhostChanged,
            modifier = Modifier
                .width(108.dp)
                .fillMaxSize(),
        )
    }
}

/**
 * Sizes the board to the largest rectangle with the board's row-to-column ratio that fits, centres
 * it, and attaches the tap and drag detectors to that rectangle only, not to the dark margin.
 */
@Composable
private fun TetrisBoard(
    state: TetrisState,
    onStartPause: () -> Unit,
    onLeft: () -> Unit,
    onRight: () -> Unit,
    onRotate: () -> Unit,
    onDown: () -> Unit,
    showGhost: Boolean,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier,
    ) {
        BoxWithConstraints(modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF11151C))) {
            // Ratio of rows to columns. Example: a 10 by 20 board has ratio 2; in a 300 by 500 dp
            // box, widthByHeight is 250, so the board is 250 by 500 dp.
            val boardAspect = state.height.toFloat() / state.width
            val widthByHeight = maxHeight.value / boardAspect
            // .value drops the Dp unit for the arithmetic; minOf keeps the board inside both the
            // width and height limits.
            val availableWidth = minOf(maxWidth.value, widthByHeight).dp
            val boardModifier = Modifier.width(availableWidth).height(availableWidth * boardAspect)

            Box(
                modifier = boardModifier.align(Alignment.Center)
                    .then(
                        Modifier.pointerInput(state.status) {
                            // Keyed on status, so the detector restarts with the current state
                            // object whenever status changes; the tap handler reads only status
                            // from it.
                            detectBoardTaps(state = state, onStartPause = onStartPause, onRotate = onRotate)
                        },
                    )
                    .then(
                        Modifier.pointerInput(state.status) {
                            // Drags are not filtered by status here, so move callbacks reach the
                            // view model in every status; the status key also restarts this
                            // detector, which drops any partial drag.
                            detectBoardDrags(onRight = onRight, onLeft = onLeft, onDown = onDown)
                        },
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // Drawn first, so the overlay, a later Box child, sits on top of it.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawBoard(state = state, showGhost = showGhost)
                }
                // READY and PAUSED cover the board with a message; RUNNING and GAME_OVER leave it
                // uncovered.
                if (state.status == GameStatus.READY || state.status == GameStatus.PAUSED) {
                    BoardOverlay(
                        title = if (state.status == GameStatus.READY) "Tap Play" else "Paused",
                        subtitle = if (state.status == GameStatus.READY) "Tap board to rotate. Swipe to move/drop." else "Resume to continue.",
                    )
                }
            }
        }
    }
}

/**
 * Cells are square, sized by the tighter axis, and the grid is centred. Example: a 260 by 500 px
 * canvas with 10 by 20 cells gives cell 25, board 250 by 500, left 5 and top 0.
 */
private fun DrawScope.drawBoard(state: TetrisState, showGhost: Boolean) {
    val cellWidth = size.width / state.width
    val cellHeight = size.height / state.height
    val cell = minOf(cellWidth, cellHeight)
    val boardWidth = state.width * cell
    val boardHeight = state.height * cell
    val left = (size.width - boardWidth) / 2f
    val top = (size.height - boardHeight) / 2f

    drawRoundRect(
        color = Color(0xFF1B2430),
        topLeft = Offset(left, top),
        size = Size(boardWidth, boardHeight),
        cornerRadius = CornerRadius(14f, 14f),
    )

    repeat(state.height) { row ->
        repeat(state.width) { col ->
            val value = state.board[row * state.width + col]
            val color = if (value == 0) Color(0xFF222B38) else tetrisColor(value)
            drawRoundRect(
                color = color,
                topLeft = Offset(left + col * cell + 1f, top + row * cell + 1f),
                size = Size(cell - 2f, cell - 2f),
                cornerRadius = CornerRadius(cell * 0.12f, cell * 0.12f),
            )
        }
    }

    // The ghost is drawn before the active piece, so the solid piece covers the outline where they
    // overlap.
    if (showGhost) {
        drawGhostPiece(state.ghost, state.active, left, top, cell)
    }
    drawActivePiece(state.active, left, top, cell)
}

/**
 * Draws the falling piece from its rotation's block offsets; piece coordinates start two rows
 * above the first drawn row.
 */
private fun DrawScope.drawActivePiece(
    active: ActivePiece?,
    left: Float,
    top: Float,
    cell: Float,
) {
    if (active == null) return
    // Rows above this index are not drawn.
    val visibleStartY = 2
    // Adds one because value 0 draws as empty, so ordinal 0 gets color 1.
    val color = tetrisColor(active.type.ordinal + 1)

    for ((dx, dy) in tetrisPieceBlocks(active.type, active.rotation)) {
        val x = active.x + dx
        val y = active.y + dy
        // Example: a block at y = 2 lands on drawn row 0, while y = 1 gives -1 and is skipped.
        val visibleY = y - visibleStartY
        // The bounds of columns 0 to 9 and drawn rows 0 to 19 are fixed here, independent of
        // state.width and state.height.
        if (x !in 0 until 10 || visibleY !in 0 until 20) continue
        drawRoundRect(
            color = color,
            topLeft = Offset(left + x * cell + 1f, top + visibleY * cell + 1f),
            size = Size(cell - 2f, cell - 2f),
            cornerRadius = CornerRadius(cell * 0.12f, cell * 0.12f),
        )
    }
}

/**
 * Draws where the active piece would land as a translucent outline; it is skipped when either
 * piece is missing or the two compare equal, since the outline would then sit exactly under the
 * piece.
 */
private fun DrawScope.drawGhostPiece(
    ghost: ActivePiece?,
    active: ActivePiece?,
    left: Float,
    top: Float,
    cell: Float,
) {
    if (ghost == null || active == null || ghost == active) return
    // Rows above this index are not drawn.
    val visibleStartY = 2
    val base = tetrisColor(ghost.type.ordinal + 1)
    val color = base.copy(alpha = 0.45f)

    for ((dx, dy) in tetrisPieceBlocks(ghost.type, ghost.rotation)) {
        val x = ghost.x + dx
        val y = ghost.y + dy
        val visibleY = y - visibleStartY
        if (x !in 0 until 10 || visibleY !in 0 until 20) continue

        // Inset 3 px per side; the stroke is 10% of the cell, clamped to 1.5 to 4 px, so cell 25
        // gives 2.5 px and cell 50 gives 4 px.
        drawRoundRect(
            color = color,
            topLeft = Offset(left + x * cell + 3f, top + visibleY * cell + 3f),
            size = Size(cell - 6f, cell - 6f),
            cornerRadius = CornerRadius(cell * 0.12f, cell * 0.12f),
            style = Stroke(width = (cell * 0.1f).coerceIn(1.5f, 4f)),
        )
    }
}

/**
 * Shows the upcoming pieces, level details, the ghost switch and a restart button in a fixed-width
 * column.
 */
@Composable
private fun SidePanel(
    state: TetrisState,
    onRestart: () -> Unit,
    showGhost: Boolean,
    onShowGhostChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Card(
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            ),
        ) {
            Column(
                modifier = Modifier.padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Next", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                // Shows at most three previews, and fewer if the queue is shorter.
                state.next.take(3).forEach { next ->
                    NextPiecePreview(next)
                }
            }
        }

        Card(
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            ),
        ) {
            Column(
                modifier = Modifier.padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Level ${state.level}", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                // Speed is derived here from level, not read from state: 800 ms minus 60 ms per
                // level above 1, with a floor of 80. Level 5 shows 560 ms; level 13 and above show
                // 80 ms.
                Text("Speed ${(800L - (state.level - 1L) * 60L).coerceAtLeast(80L)}ms", style = MaterialTheme.typography.bodySmall)
                Text("Lines ${state.lines}", style = MaterialTheme.typography.bodySmall)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("Ghost", style = MaterialTheme.typography.bodySmall)
                    // Toggles the flag hoisted in TetrisScreen; the board reads it on the next
                    // recomposition.
                    Switch(checked = showGhost, onCheckedChange = onShowGhostChanged)
                }
            }
        }

        // Calls onRestart directly in any status, without going through the game-over dialog.
        FilledTonalButton(onClick = onRestart, modifier = Modifier.fillMaxWidth()) {
            Text("Restart")
        }
    }
}

/**
 * A card drawing one upcoming piece in its unrotated orientation.
 */
@Composable
private fun NextPiecePreview(type: PieceType) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        // The canvas draws in an area 56 dp tall inside 6 dp padding.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .padding(6.dp)
                .height(56.dp),
        ) {
            drawNextPiece(type)
        }
    }
}

/**
 * Lays the piece on a centred 4 by 4 grid whose cell is a quarter of the shorter side. Example: a
 * 96 by 56 px canvas gives cell 14, a 56 px square grid, left 20 and top 0.
 */
private fun DrawScope.drawNextPiece(type: PieceType) {
    val cols = 4
    val rows = 4
    val cell = min(size.width, size.height) / cols
    val left = (size.width - cols * cell) / 2f
    val top = (size.height - rows * cell) / 2f

    // Fills the whole canvas, including the margins outside the grid.
    drawRect(color = Color(0xFF1B2430))

    // Rotation 0 block offsets are used directly as grid column and row.
    tetrisPieceBlocks(type, 0).forEach { (cx, cy) ->
        drawRoundRect(
            color = tetrisColor(type.ordinal + 1),
            topLeft = Offset(left + cx * cell + 1f, top + cy * cell + 1f),
            size = Size(cell - 2f, cell - 2f),
            cornerRadius = CornerRadius(cell * 0.15f, cell * 0.15f),
        )
    }
}

/**
 * A centred card over the board showing a title and hint text.
 */
@Composable
private fun BoardOverlay(title: String, subtitle: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Card(shape = RoundedCornerShape(16.dp)) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    subtitle,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Maps cell values 1 to 7 to piece colors, and every other value to the dark fallback; drawBoard
 * never passes 0 here and draws empty cells in its own color.
 */
private fun tetrisColor(value: Int): Color = when (value) {
    1 -> Color(0xFF4FC3F7)
    2 -> Color(0xFFFFEE58)
    3 -> Color(0xFFBA68C8)
    4 -> Color(0xFF66BB6A)
    5 -> Color(0xFFEF5350)
    6 -> Color(0xFF5C6BC0)
    7 -> Color(0xFFFFA726)
    else -> Color(0xFF2A3442)
}

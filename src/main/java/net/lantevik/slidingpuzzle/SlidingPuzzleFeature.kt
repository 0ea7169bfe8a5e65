/*
 * Compose screen for the sliding puzzle: the public route delegates to a screen that collects the
 * view model's UiState and wires a header, grid-size chips, a canvas board and a New Game button
 * to the view model's handlers. The board is a flat row-major list where 0 is the empty cell and
 * tile value v belongs at index v - 1, so each tile is drawn as the matching slice of the selected
 * image. Taps are mapped from pixels to a cell index and the tile value found there is sent back
 * to the view model. Any non-null message opens a dialog, except that the "Solved!" message waits
 * two seconds before its dialog appears.
 */
package net.lantevik.slidingpuzzle

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.math.min
import kotlinx.coroutines.delay
import net.lantevik.core.R
import net.lantevik.core.ui.components.GameHelpDialog
import net.lantevik.slidingpuzzle.game.GameStatus
import net.lantevik.slidingpuzzle.game.GridSize
import net.lantevik.slidingpuzzle.ui.SlidingPuzzleViewModel
import net.lantevik.slidingpuzzle.ui.UiState

/**
 * Compile-time constants identifying this feature: a string route key and a display title.
 */
object SlidingPuzzleFeature {
    const val route = "slidingpuzzle"
    const val title = "Sliding Puzzle"
}

/**
 * Public entry point; it only forwards onBack, so the screen obtains its view model through the
 * default viewModel() argument.
 */
@Composable
fun SlidingPuzzleRoute(
    onBack: () -> Unit
) {
    SlidingPuzzleScreen(onBack = onBack)
}

@OptIn(ExperimentalMaterial3Api::class)
@Suppress("SpellCheckingInspection")
@Composable
private fun SlidingPuzzleScreen(
    onBack: () -> Unit,
    viewModel: SlidingPuzzleViewModel = viewModel()
) {
    // Delegated property: every read of state goes through the State object, so code running
    // later, such as after the delay below, sees the latest UiState rather than a copy.
    val state by viewModel.uiState.collectAsState()
    // Both flags are held with remember, so they survive recomposition but are reset to false when
    // the composition is recreated.
    var showHelp by remember { mutableStateOf(false) }
    var showEndDialog by remember { mutableStateOf(false) }

    // Keyed on the message, the effect is cancelled and restarted whenever the message changes, so
    // a pending two-second wait is dropped if the message changes first.
    LaunchedEffect(state.message) {
        if (state.status == GameStatus.SOLVED && state.message == "Solved!") {
            // Hidden first so that a freshly arrived "Solved!" message shows nothing during the
            // wait.
            showEndDialog = false
            delay(2_000L)

            // Checked again after the delay because the status can change while the message text
            // stays the same; state here reads the current value.
            if (state.status == GameStatus.SOLVED && state.message == "Solved!") {
                showEndDialog = true
            }
        } else {
            // Any other message, including null, clears the flag so that the next solve again
            // waits before showing its dialog.
            showEndDialog = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Sliding Puzzle") },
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
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Moves counter plus Shuffle and Next Image buttons, bound directly to view model
            // methods.
            HeaderRow(
                moves = state.moves,
                onShuffle = viewModel::onShuffle,
                onNextImage = viewModel::onNextImage
            )

            // Chip row marking the current grid size and reporting a new choice to
            // onChangeGridSize.
            GridSizeSelector(selected = state.gridSize, onSelect = viewModel::onChangeGridSize)

            // The board draws from the whole UiState and reports taps as tile values, not
            // positions.
            SlidingPuzzleBoard(
                state = state,
                onTileTapped = viewModel::onTileTapped,
                modifier = Modifier.fillMaxWidth()
            )

            // Same handler as the dialog's Play Again button.
            FilledTonalButton(onClick = viewModel::onRestart, modifier = Modifier.fillMaxWidth()) {
                Text("New Game")
            }
        }
    }

    // Help content is fixed text; closing the dialog only resets the local flag.
    if (showHelp) {
        GameHelpDialog(
            gameTitle = "Sliding Puzzle",
            goal = "Reconstruct the image in the correct order.",
            howToPlay = listOf(
                "Tap a tile next to the empty space to move it.",
                "Only adjacent tiles can move into the empty space.",
                "Solve in fewer moves for a better result."
            ),
            onDismiss = { showHelp = false }
        )
    }

    // A dialog exists only while the state carries a message; isEndPopup picks the centred
    // "Solved!" layout over the plain one.
    state.message?.let { msg ->
        val isEndPopup = state.status == GameStatus.SOLVED && msg == "Solved!"
        // Other messages show at once, while the end popup waits for showEndDialog: with status
        // SOLVED and message "Solved!", nothing is shown for the first two seconds, then the
        // dialog appears.
        if (!isEndPopup || showEndDialog) {
            // Dismissing by tapping outside or pressing back goes to onDismissMessage, which
            // leaves the message handling to the view model.
            AlertDialog(
                onDismissRequest = viewModel::onDismissMessage,
                confirmButton = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = if (isEndPopup) Arrangement.Center else Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Both message kinds confirm through onRestart, while dismissing outside
                        // the dialog goes to onDismissMessage instead.
                        Button(onClick = viewModel::onRestart) {
                            Text("Play Again!")
                        }
                    }
                },
                title = {
                    Text(
                        text = if (isEndPopup) msg else "Sliding Puzzle",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = if (isEndPopup) TextAlign.Center else TextAlign.Start
                    )
                },
                text = {
                    if (isEndPopup) {
                        // End popup body: mascot image above a centred line with the final move
                        // count.
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.abekadd),
                                contentDescription = "Winning mascot",
                                modifier = Modifier.size(120.dp),
                                contentScale = ContentScale.Fit
                            )
                            Text(
                                "Puzzle solved in ${state.moves} moves.",
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center
                            )
                        }
                    } else {
                        // Any other message appears as plain text under the generic "Sliding
                        // Puzzle" title.
                        Text(msg)
                    }
                }
            )
        }
    }
}

/**
 * Offers exactly two sizes, THREE and FOUR; a chip appears selected when it equals the current
 * size, and tapping an already selected chip still calls onSelect.
 */
@Composable
private fun GridSizeSelector(
    selected: GridSize,
    onSelect: (GridSize) -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        FilterChip(
            selected = selected == GridSize.THREE,
            onClick = { onSelect(GridSize.THREE) },
            label = { Text("3x3") }
        )
        FilterChip(
            selected = selected == GridSize.FOUR,
            onClick = { onSelect(GridSize.FOUR) },
            label = { Text("4x4") }
        )
    }
}

@Composable
private fun HeaderRow(
    moves: Int,
    onShuffle: () -> Unit,
    onNextImage: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the moves card take whatever width the two buttons leave in the row.
        Card(
            modifier = Modifier.weight(1f),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Moves", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(
                    moves.toString(),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        FilledTonalButton(
            onClick = onShuffle,
            modifier = Modifier.heightIn(min = 56.dp)
        ) {
            Text("Shuffle")
        }

        FilledTonalButton(
            onClick = onNextImage,
            modifier = Modifier.heightIn(min = 56.dp)
        ) {
            Text("Next Image")
        }
    }
}

/**
 * Renders the board on one Canvas and turns taps into tile values; it expects board to hold n * n
 * entries in row-major order.
 */
@Composable
private fun SlidingPuzzleBoard(
    state: UiState,
    onTileTapped: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Decoding is repeated only when selectedImageResId changes, not on every recomposition or
    // board update.
    val imageBitmap = remember(state.selectedImageResId) {
        BitmapFactory.decodeResource(context.resources, state.selectedImageResId).asImageBitmap()
    }

    // n is the side length of the grid, so a 4x4 board has n = 4 and 16 entries.
    val n = state.gridSize.n
    val board = state.board

    // aspectRatio(1f) keeps the board square, capped at 640dp wide, with 8dp of padding inside the
    // rounded background.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .sizeIn(maxWidth = 640.dp)
            .background(Color(0xFFD9DEE4), RoundedCornerShape(18.dp))
            .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(board, n) {
                    detectTapGestures { tap ->
                        val cell = size.width / n
                        // A width below n pixels makes cell 0, so taps are ignored rather than
                        // divided by zero.
                        if (cell <= 0f) return@detectTapGestures

                        val col = (tap.x / cell).toInt()
                        val row = (tap.y / cell).toInt()
                        // Rejects taps past the last whole cell: width 901 with n = 4 gives cell
                        // 225, so a tap at x = 900 yields col 4 and is dropped.
                        if (col !in 0 until n || row !in 0 until n) return@detectTapGestures

                        val index = row * n + col
                        // Sends the value at the tapped cell, including 0 for the empty cell; the
                        // view model decides whether it can move.
                        onTileTapped(state.board[index])
                    }
                }
        ) {
            // Layout math uses the shorter side so tiles stay square even if the canvas is not.
            val boardPx = min(size.width, size.height)
            // The gap is 1.5% of the board and there are n - 1 gaps per row: boardPx 600 with n =
            // 3 gives gap 9 and cell 194, so column 2 starts at 2 * 203 = 406 and ends at 600.
            val gap = boardPx * 0.015f
            val cell = (boardPx - gap * (n - 1)) / n

            // Integer division drops the remainder, so for a 1000px-wide image with n = 3 each
            // slice is 333px and the last pixel column is never drawn.
            val srcTileW = imageBitmap.width / n
            val srcTileH = imageBitmap.height / n

            // pos is row-major: row = pos / n and col = pos % n.
            for (pos in state.board.indices) {
                val row = pos / n
                val col = pos % n

                val left = col * (cell + gap)
                val top = row * (cell + gap)
                val tileValue = state.board[pos]

                // The empty cell is drawn as a filled rounded rectangle with a darker 2px outline
                // instead of an image slice.
                if (tileValue == 0) {
                    drawRoundRect(
                        color = Color(0xFFBAC4CF),
                        topLeft = Offset(left, top),
                        size = Size(cell, cell),
                        cornerRadius = CornerRadius(14f, 14f)
                    )
                    drawRoundRect(
                        color = Color(0xFF9BA7B5),
                        topLeft = Offset(left, top),
                        size = Size(cell, cell),
                        cornerRadius = CornerRadius(14f, 14f),
                        style = Stroke(width = 2f)
                    )
                } else {
                    // A tile's solved index is its value minus one: with n = 4, value 7 gives
                    // index 6, which is row 1, col 2, so the slice at column 2, row 1 of the image
                    // is drawn.
                    val correctIndex = tileValue - 1
                    val correctRow = correctIndex / n
                    val correctCol = correctIndex % n

                    // Destination offset and size are truncated to whole pixels, so a tile can
                    // come out up to one pixel smaller than cell.
                    drawImage(
                        image = imageBitmap,
                        srcOffset = IntOffset(correctCol * srcTileW, correctRow * srcTileH),
                        srcSize = IntSize(srcTileW, srcTileH),
                        dstOffset = IntOffset(left.toInt(), top.toInt()),
                        dstSize = IntSize(cell.toInt(), cell.toInt())
                    )

                    // A translucent white rounded outline is drawn over each image tile to
                    // separate neighbouring slices; the image itself keeps square corners.
                    drawRoundRect(
                        color = Color.White.copy(alpha = 0.35f),
                        topLeft = Offset(left, top),
                        size = Size(cell, cell),
                        cornerRadius = CornerRadius(14f, 14f),
                        style = Stroke(width = 2f)
                    )
                }
            }
        }
    }
}

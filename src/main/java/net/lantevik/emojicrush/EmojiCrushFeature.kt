/*
 * Compose screen for the Emoji Crush match-three game. It collects the view model's UI state and
 * draws the score, moves and level cards, the goal counters, the difficulty chips and the board.
 * Every tap, double tap, drag and button press is passed back to the view model as a call, and
 * what is drawn changes only when new state arrives. The board places each tile by hand at
 * animated cell coordinates. A new animation tick moves tiles to their cells, and a new combo tick
 * runs the combined shake and flash. The win and loss dialogs appear only once `isResolving` is
 * false.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package net.lantevik.emojicrush

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import net.lantevik.core.ui.components.GameHelpDialog
import net.lantevik.core.ui.components.GameResultDialog
import net.lantevik.emojicrush.game.Difficulty
import net.lantevik.emojicrush.game.GameStatus
import net.lantevik.emojicrush.game.Power
import net.lantevik.emojicrush.ui.EmojiCrushUiState
import net.lantevik.emojicrush.ui.EmojiCrushViewModel
import net.lantevik.emojicrush.ui.EmojiIcons
import net.lantevik.emojicrush.ui.VisualTileUi
import kotlin.math.abs
import kotlin.math.roundToInt

/** Route and title of the Emoji Crush feature. */
object EmojiCrushFeature {
    const val route = "emojicrush"
    /**
     * Used both as the top bar title and as the help dialog's game title.
     */
    const val title = "Emoji Crush"
}

/**
 * Public entry point that only forwards `onBack`. The view model comes from the default
 * `viewModel()` argument of the private screen, so it is scoped to the current
 * ViewModelStoreOwner.
 */
@Composable
fun EmojiCrushRoute(onBack: () -> Unit) {
    EmojiCrushScreen(onBack = onBack)
}

@Composable
private fun EmojiCrushScreen(
    onBack: () -> Unit,
    viewModel: EmojiCrushViewModel = viewModel(),
) {
    // `collectAsState` recomposes the screen on each `uiState` emission, and every child below
    // reads this one `state` value.
    val state by viewModel.uiState.collectAsState()
    // Help visibility is local UI state held by `remember`, not view model state, so it is reset
    // whenever the screen leaves composition.
    var showHelp by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(EmojiCrushFeature.title) },
                navigationIcon = { TextButton(onClick = onBack) { Text("Back") } },
                actions = { TextButton(onClick = { showHelp = true }) { Text("Help") } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The three stat cards share the row width equally through `weight(1f)`, and the
            // Restart button keeps its natural width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StatCard(label = "Score", value = state.game.score.toString(), modifier = Modifier.weight(1f))
                StatCard(label = "Moves", value = state.game.movesLeft.toString(), modifier = Modifier.weight(1f))
                StatCard(label = "Level", value = state.game.level.toString(), modifier = Modifier.weight(1f))
                // Calls the same `onRestart` handler as the loss dialog's "Try again" button.
                FilledTonalButton(onClick = viewModel::onRestart) { Text("Restart") }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // `goal.type` is used as the index into `EmojiIcons.icons`, so it must be valid
                // there; the counter reads collected over required, for example "3/10".
                state.game.goals.forEach { goal ->
                    Image(
                        painter = painterResource(EmojiIcons.icons[goal.type]),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                    )
                    Text("${goal.collected}/${goal.required}", style = MaterialTheme.typography.labelLarge)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per enum entry, in declaration order. The label is derived from the
                // name, so "MEDIUM" becomes "medium" and then "Medium".
                Difficulty.entries.forEach { difficulty ->
                    FilterChip(
                        selected = state.difficulty == difficulty,
                        onClick = { viewModel.onDifficultySelected(difficulty) },
                        label = { Text(difficulty.name.lowercase().replaceFirstChar { it.uppercase() }) },
                    )
                }
            }
            // `weight(1f)` gives the board all the height left after the rows above it. Only
            // `onTap` is wrapped to use named arguments; the other handlers are method references
            // with matching signatures.
            EmojiCrushBoard(
                state = state,
                onTap = { x, y -> viewModel.onTileTapped(x = x, y = y) },
                onDoubleTap = viewModel::onTileDoubleTapped,
                onSwap = viewModel::onSwapGesture,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            )
        }
    }

    if (showHelp) {
        GameHelpDialog(
            gameTitle = EmojiCrushFeature.title,
            goal = "Collect the goal emojis before you run out of moves.",
            howToPlay = listOf(
                "Tap two neighbouring emojis, or swipe one, to swap them.",
                "Line up 3 or more of the same emoji to clear them.",
                "4 in a row makes a line power, 5 a colour clear, an L or T a bomb.",
                "Double tap a power or swap it to fire it; swap two powers for a combo.",
            ),
            onDismiss = { showHelp = false },
        )
    }

    // The end dialogs wait until the last frame of the turn has been shown.
    if (!state.isResolving && state.game.status == GameStatus.WON) {
        // A win offers only the next level; a loss below also offers Back through `onBack`.
        GameResultDialog(
            title = "Level complete!",
            message = "Score ${state.game.score}",
            onPrimary = viewModel::onNextLevel,
            primaryLabel = "Next level",
        )
    }
    if (!state.isResolving && state.game.status == GameStatus.LOST) {
        GameResultDialog(
            title = "Out of moves",
            message = "The goals were not reached. Score ${state.game.score}",
            mascotRes = net.lantevik.core.R.drawable.abekaddsur,
            onPrimary = viewModel::onRestart,
            primaryLabel = "Try again",
            onSecondary = onBack,
            secondaryLabel = "Back",
        )
    }
}

/**
 * Card showing a small muted label above a bold value, both centred horizontally.
 */
@Composable
private fun StatCard(label: String, value: String, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Draws a square board holding every visual tile plus a white overlay on top. Both layers are
 * shaken and flashed by the combo effect.
 */
@Composable
private fun EmojiCrushBoard(
    state: EmojiCrushUiState,
    onTap: (Int, Int) -> Unit,
    onDoubleTap: (Int, Int) -> Unit,
    onSwap: (Int, Int, Int, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // `flashAlpha` is the overlay's opacity, where 0 means invisible, and `shakeX` is the board's
    // horizontal translation in pixels.
    val flashAlpha = remember { Animatable(0f) }
    val shakeX = remember { Animatable(0f) }
    // The 8dp limit is converted to pixels at the current density before it is handed to the combo
    // animation.
    val maxShakePx = with(LocalDensity.current) { 8.dp.toPx() }
    // Runs on first composition and again whenever `comboFxTick` changes. A new tick cancels any
    // combo animation still running and starts a fresh one.
    LaunchedEffect(state.comboFxTick) {
        comboShakeAnimation(state, maxShakePx, flashAlpha, shakeX)
    }
    // A refused swap pushes its pair a quarter cell along the swap direction and back.
    val nudge by animateFloatAsState(
        targetValue = if (state.swapRejected) 0.25f else 0f,
        animationSpec = tween(durationMillis = 110),
        label = "emojicrush_nudge",
    )

    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.TopCenter) {
        // The board is square, with its side set to the smaller constraint; for example, 360dp
        // wide by 500dp tall gives a 360dp board.
        val boardSize = min(maxWidth, maxHeight)
        // Only the width is used. With 8 columns a 360dp board gives 45dp cells, and the rows fit
        // because every difficulty has height equal to width.
        val cellSize = boardSize / state.difficulty.width
        Box(
            modifier = Modifier
                .size(boardSize)
                .graphicsLayer { translationX = shakeX.value }
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerLow),
        ) {
            // The two tiles of a refused pair are pushed in opposite directions along
            // `state.direction`. For example, with direction (1, 0) and nudge 0.25, the first tile
            // shifts a quarter cell right and the second a quarter cell left.
            state.visuals.forEach { tile ->
                val pair = state.invalidSwapPair
                // A null direction becomes (0, 0), which leaves every tile unpushed.
                val direction = state.direction ?: (0 to 0)
                val push = when {
                    pair?.first == (tile.col to tile.row) -> nudge
                    pair?.second == (tile.col to tile.row) -> -nudge
                    else -> 0f
                }
                // Keying by tile id keeps each tile's remembered position animations with the same
                // tile when tiles move, appear or disappear. Without it, the animations would
                // belong to list positions.
                key(tile.id) {
                    EmojiTile(
                        tile = tile,
                        cellSize = cellSize,
                        animationTick = state.animationTick,
                        selected = state.selected == (tile.col to tile.row),
                        nudgeX = direction.first * push,
                        nudgeY = direction.second * push,
                        onTap = onTap,
                        onDoubleTap = onDoubleTap,
                        onSwap = onSwap,
                    )
                }
            }
            // Drawn after the tiles so the white flash covers the whole board. It is invisible
            // while `flashAlpha` is 0.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = flashAlpha.value }
                    .background(Color.White),
            )
        }
    }
}

/**
 * Draws one tile. Its position is kept in cell units and converted to pixels only at placement.
 * Taps, double taps and drags report the tile's current column and row.
 */
@Composable
private fun EmojiTile(
    tile: VisualTileUi,
    cellSize: Dp,
    animationTick: Int,
    selected: Boolean,
    nudgeX: Float,
    nudgeY: Float,
    onTap: (Int, Int) -> Unit,
    onDoubleTap: (Int, Int) -> Unit,
    onSwap: (Int, Int, Int, Int) -> Unit,
) {
    // Position in cells; each new frame moves the tile from its from cell to its own cell.
    val x = remember { Animatable((tile.fromCol ?: tile.col).toFloat()) }
    // Starting at the from cell means a newly composed tile begins its first move there instead of
    // jumping.
    val y = remember { Animatable((tile.fromRow ?: tile.row).toFloat()) }
    // Restarts on every new animation tick or cell change, which cancels any move still in
    // progress. For example, with `fromRow` 2, row 5 and a null `fromCol`, y runs from 2 to 5 over
    // 180 ms while x stays on the column.
    LaunchedEffect(animationTick, tile.col, tile.row) {
        // A tile with no from cell snaps straight to its own cell. This also clears any position
        // left part way through an earlier animation.
        if (tile.fromCol == null && tile.fromRow == null) {
            x.snapTo(tile.col.toFloat())
            y.snapTo(tile.row.toFloat())
        } else {
            // Snapping first makes every frame replay from its from cell, even if the previous
            // move had not finished.
            x.snapTo((tile.fromCol ?: tile.col).toFloat())
            y.snapTo((tile.fromRow ?: tile.row).toFloat())
            // x runs in a child coroutine so both axes move together, while the effect waits on y.
            launch { x.animateTo(tile.col.toFloat(), tween(durationMillis = 180)) }
            y.animateTo(tile.row.toFloat(), tween(durationMillis = 180))
        }
    }
    // Clearing tiles fade out over 180 ms, the same duration as the moves.
    val alpha by animateFloatAsState(
        targetValue = if (tile.isClearing) 0f else 1f,
        animationSpec = tween(durationMillis = 180),
        label = "emojicrush_fade",
    )
    // Pixels per cell, used to turn the fractional cell position into a pixel offset.
    val cellPx = with(LocalDensity.current) { cellSize.toPx() }
    val shape = RoundedCornerShape(10.dp)

    // The lambda form of `offset` reads the animated values during placement, so animation frames
    // do not recompose the tile. For example, x = 3, nudge 0.25 and 120px cells give 390px.
    Box(
        modifier = Modifier
            .offset { IntOffset(((x.value + nudgeX) * cellPx).roundToInt(), ((y.value + nudgeY) * cellPx).roundToInt()) }
            .size(cellSize)
            .padding(2.dp)
            .alpha(alpha)
            .background(
                if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceBright,
                shape,
            )
            .border(if (selected) 2.dp else 0.dp, if (selected) MaterialTheme.colorScheme.primary else Color.Transparent, shape)
            .semantics { this.selected = selected }
            .testTag("tile_${tile.col}_${tile.row}")
            .pointerInput(tile.col, tile.row) {
                // Because `onDoubleTap` is set, a single tap is reported only after the double-tap
                // timeout has passed without a second tap.
                detectTapGestures(
                    onTap = { onTap(tile.col, tile.row) },
                    onDoubleTap = { onDoubleTap(tile.col, tile.row) },
                )
            }
            .pointerInput(tile.col, tile.row) {
                // These totals and the `fired` flag persist across drags inside this pointer
                // coroutine, so `onDragStart` resets them. Keying on column and row restarts the
                // detector after the tile moves, so later reports use its new cell.
                var totalX = 0f
                var totalY = 0f
                var fired = false
                detectDragGestures(
                    onDragStart = {
                        totalX = 0f
                        totalY = 0f
                        fired = false
                    },
                ) { change, dragAmount ->
                    change.consume()
                    // The totals hold the distance dragged since the drag started, not the
                    // per-event movement.
                    totalX += dragAmount.x
                    totalY += dragAmount.y
                    // One swap per drag, towards the neighbour on the longer axis.
                    if (!fired && maxOf(abs(totalX), abs(totalY)) > size.width * 0.3f) {
                        // Reached once the longer axis passes 30% of the tile width, for example
                        // 36px on a 120px tile. `fired` then stays true, so further movement in
                        // the same drag sends nothing.
                        fired = true
                        // Horizontal wins only when strictly longer, so a tie swaps vertically.
                        // For example, totalX = -40 and totalY = 20 target column minus one. The
                        // target cell is not range-checked here before being passed on.
                        if (abs(totalX) > abs(totalY)) {
                            onSwap(tile.col, tile.row, tile.col + if (totalX > 0f) 1 else -1, tile.row)
                        } else {
                            onSwap(tile.col, tile.row, tile.col, tile.row + if (totalY > 0f) 1 else -1)
                        }
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The emoji image is picked by indexing `EmojiIcons.icons` with `tile.type`, the same
        // lookup the goal row uses.
        Image(
            painter = painterResource(EmojiIcons.icons[tile.type]),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .padding(3.dp),
            contentScale = ContentScale.Fit,
        )
        // Both line powers share the lightning badge, and only the vertical one is rotated 90
        // degrees below.
        val badge = when (tile.power) {
            Power.LINE_HORIZONTAL, Power.LINE_VERTICAL -> EmojiIcons.lightning
            Power.BOMB -> EmojiIcons.bomb
            Power.COLOR_CLEAR -> EmojiIcons.star
            null -> null
        }
        if (badge != null) {
            // The badge sits in the bottom-end corner at 45% of the cell, about 20dp on a 45dp
            // cell. It carries the only content description on the tile.
            Image(
                painter = painterResource(badge),
                contentDescription = when (tile.power) {
                    Power.BOMB -> "Bomb"
                    Power.COLOR_CLEAR -> "Colour clear"
                    else -> "Line power"
                },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(cellSize * 0.45f)
                    .rotate(if (tile.power == Power.LINE_VERTICAL) 90f else 0f),
            )
        }
    }
}

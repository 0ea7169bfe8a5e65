/*
 * Turns taps, double taps, swipes and menu actions into calls on one EmojiCrushEngine and
 * publishes the result as a single EmojiCrushUiState flow. After an accepted swap or power
 * activation, the engine's final state is stored at once, while a coroutine steps the displayed
 * board through each resolve frame, pausing per phase, and then settles on the final board.
 * boardToVisualTiles compares consecutive boards by tile id to give each tile a start position to
 * animate from. Rejected swaps set a short two-step shake state instead, and the reset actions
 * cancel any playback and rebuild the state from scratch.
 */
package net.lantevik.emojicrush.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.lantevik.emojicrush.game.CellPos
import net.lantevik.emojicrush.game.Difficulty
import net.lantevik.emojicrush.game.EmojiCrushEngine
import net.lantevik.emojicrush.game.GameStatus
import net.lantevik.emojicrush.game.ResolveFrame
import net.lantevik.emojicrush.game.ResolvePhase
import net.lantevik.emojicrush.game.Tile
import kotlin.math.abs

/**
 * Converts engine cell positions to (x, y) pairs for the UI state; equal positions collapse into
 * one entry.
 */
internal fun Set<CellPos>.toUiSet(): Set<Pair<Int, Int>> =
    mapTo(mutableSetOf()) { it.x to it.y }

class EmojiCrushViewModel : ViewModel() {

    private var difficulty: Difficulty = Difficulty.EASY
    /**
     * Each ViewModel creates its engine with the same seed. This one engine instance is reset in
     * place by the menu actions.
     */
    private var engine = EmojiCrushEngine(difficulty = difficulty, seed = 1234L)
    /**
     * Only the frame-playback coroutine is kept here; the rejection-shake coroutine is not
     * tracked.
     */
    private var resolveJob: Job? = null

    /**
     * The first state has no previous board, so no tile gets a start position and the board simply
     * appears.
     */
    private val _uiState = MutableStateFlow(
        EmojiCrushUiState(
            game = engine.state(),
            difficulty = difficulty,
            displayedBoard = engine.state().board,
            visuals = boardToVisualTiles(
                previous = null,
                current = engine.state().board,
                phase = null,
                affected = emptySet()
            )
        )
    )
    val uiState: StateFlow<EmojiCrushUiState> = _uiState.asStateFlow()

    fun onTileTapped(x: Int, y: Int) {
        val state = _uiState.value
        // Input is ignored while frames play, so the engine cannot move ahead of the board on
        // screen.
        if (state.isResolving) return
        if (state.game.status == GameStatus.WON || state.game.status == GameStatus.LOST) return

        val firstSelection = state.selected
        if (firstSelection == null) {
            // A first tap only selects the cell and clears any leftover rejection marker.
            _uiState.update { it.copy(selected = x to y, invalidSwapPair = null) }
            return
        }

        // Tapping the selected cell again deselects it.
        if (firstSelection == (x to y)) {
            _uiState.update { it.copy(selected = null, invalidSwapPair = null) }
            return
        }

        val (sx, sy) = firstSelection
        // Manhattan distance 1 means the cells share an edge: (2,3) and (3,3) give 1, but the
        // diagonal (2,3) and (3,4) give 2.
        val areAdjacent = abs(sx - x) + abs(sy - y) == 1
        if (!areAdjacent) {
            // A tap on a non-neighbour moves the selection there instead of trying a swap.
            _uiState.update { it.copy(selected = x to y, invalidSwapPair = null) }
            return
        }

        attemptSwap(sx, sy, x, y)
    }

    fun onTileDoubleTapped(x: Int, y: Int) {
        val state = _uiState.value
        if (state.isResolving) return
        if (state.game.status == GameStatus.WON || state.game.status == GameStatus.LOST) return

        _uiState.update {
            it.copy(
                selected = null,
                invalidSwapPair = null
            )
        }

        // False means the engine made no change, so there is nothing to animate.
        val moved = engine.activatePower(x, y)
        if (!moved) return

        val after = engine.state()
        // The frames are taken right after the move so they match this move's result.
        val frames = engine.consumeResolveFrames()

        // A newer playback replaces any older one still running.
        resolveJob?.cancel()
        resolveJob = viewModelScope.launch {
            _uiState.update { current ->
                current.copy(game = after, isResolving = true)
            }

            // Starting from the board on screen, the first frame animates from what the player
            // sees.
            var previousDisplayed = _uiState.value.displayedBoard
            for (frame in frames) {
                val targetVisuals = boardToVisualTiles(
                    previous = previousDisplayed,
                    current = frame.board,
                    phase = frame.phase,
                    affected = frame.affectedCells
                )
                // affectedCells is filled only in the CLEAR phase. comboFxTick rises only for a
                // pulse that has strength, and otherwise the last strength is kept.
                _uiState.update { current ->
                    val pulseStrength = clearFxStrength(frame)
                    current.copy(
                        game = after,
                        displayedBoard = frame.board,
                        visuals = targetVisuals,
                        animationTick = current.animationTick + 1,
                        phase = frame.phase,
                        affectedCells = if (frame.phase == ResolvePhase.CLEAR) frame.affectedCells.toUiSet() else emptySet(),
                        comboFxTick = if (pulseStrength > 0f) current.comboFxTick + 1 else current.comboFxTick,
                        comboFxStrength = if (pulseStrength > 0f) pulseStrength else current.comboFxStrength
                    )
                }
                // The wait lets the UI finish this frame's animation before the next frame
                // replaces it.
                delay(phaseDurationMillis(frame.phase, targetVisuals))
                // This frame becomes the source of the next frame's start positions.
                previousDisplayed = frame.board
            }

            // A null phase gives tiles no start positions, so they rest in place; turning
            // isResolving off reopens input.
            _uiState.update { current ->
                current.copy(
                    game = after,
                    displayedBoard = after.board,
                    visuals = boardToVisualTiles(previousDisplayed, after.board, null, emptySet()),
                    animationTick = current.animationTick + 1,
                    isResolving = false,
                    phase = null,
                    affectedCells = emptySet()
                )
            }
        }
    }

    fun onSwapGesture(x1: Int, y1: Int, x2: Int, y2: Int) {
        if (_uiState.value.isResolving) return
        // Gestures between cells that do not share an edge are dropped without touching the
        // selection.
        if (abs(x1 - x2) + abs(y1 - y2) != 1) return

        _uiState.update { it.copy(selected = null) }

        attemptSwap(x1, y1, x2, y2)
    }

    fun onDifficultySelected(newDifficulty: Difficulty) {
        // Choosing the current difficulty again does not restart the game.
        if (newDifficulty == difficulty) return
        resolveJob?.cancel()
        difficulty = newDifficulty
        engine.reset(newDifficulty)
        publish(selected = null, invalidSwapPair = null, bumpAnimation = true)
    }

    fun onRestart() {
        resolveJob?.cancel()
        engine.reset(difficulty)
        publish(selected = null, invalidSwapPair = null, bumpAnimation = true)
    }

    /**
     * If the engine reports no next level, playback is still cancelled but the state is not
     * rebuilt.
     */
    fun onNextLevel() {
        resolveJob?.cancel()
        if (engine.nextLevel()) {
            publish(selected = null, invalidSwapPair = null, bumpAnimation = true)
        }
    }

    /**
     * Replaces the whole state from the engine, so isResolving, phase, affectedCells and the combo
     * fields go back to their defaults. Because invalidSwapPair is replaced here, a pending shake
     * coroutine's equality check fails and it leaves this state alone.
     */
    private fun publish(
        selected: Pair<Int, Int>?,
        invalidSwapPair: Pair<Pair<Int, Int>, Pair<Int, Int>>?,
        bumpAnimation: Boolean
    ) {
        val game = engine.state()
        _uiState.value = EmojiCrushUiState(
            game = game,
            difficulty = difficulty,
            displayedBoard = game.board,
            visuals = boardToVisualTiles(
                previous = null,
                current = game.board,
                phase = null,
                affected = emptySet()
            ),
            selected = selected,
            invalidSwapPair = invalidSwapPair,
            direction = null,
            swapRejected = false,
            animationTick = if (bumpAnimation) _uiState.value.animationTick + 1 else _uiState.value.animationTick
        )
    }

    /**
     * Asks the engine to swap two cells. A refusal shows the rejection shake; an acceptance plays
     * the engine's resolve frames in the same way as onTileDoubleTapped.
     */
    private fun attemptSwap(x1: Int, y1: Int, x2: Int, y2: Int) {
        val accepted = engine.swap(x1, y1, x2, y2)
        if (!accepted) {
            // Direction of the attempted move as (dx, dy), for example (1, 0) for (2,3) to (3,3).
            val direction = (x2 - x1) to (y2 - y1)
            _uiState.update {
                it.copy(
                    invalidSwapPair = (x1 to y1) to (x2 to y2),
                    direction = direction,
                    swapRejected = true,
                    selected = null,
                    animationTick = it.animationTick + 1
                )
            }

            // Play the rejection shake, then clear it unless another swap replaced it meanwhile.
            viewModelScope.launch {
                delay(120)
                _uiState.update {
                    // The pair check stops an older timer from clearing a newer rejection.
                    if (it.invalidSwapPair == ((x1 to y1) to (x2 to y2))) {
                        it.copy(swapRejected = false, animationTick = it.animationTick + 1)
                    } else {
                        it
                    }
                }
                // After a second 120 ms step, 240 ms in total, the rejection markers are removed.
                delay(120)
                _uiState.update {
                    if (it.invalidSwapPair == ((x1 to y1) to (x2 to y2))) {
                        it.copy(
                            invalidSwapPair = null,
                            direction = null,
                            swapRejected = false,
                            animationTick = it.animationTick + 1
                        )
                    } else {
                        it
                    }
                }
            }
            return
        }

        val after = engine.state()
        // The frames are read before the coroutine starts, while they still belong to this swap.
        val frames = engine.consumeResolveFrames()

        resolveJob?.cancel()
        resolveJob = viewModelScope.launch {
            _uiState.update { current ->
                current.copy(
                    game = after,
                    selected = null,
                    invalidSwapPair = null,
                    direction = null,
                    swapRejected = false,
                    isResolving = true
                )
            }

            var previousDisplayed = _uiState.value.displayedBoard
            for (frame in frames) {
                val targetVisuals = boardToVisualTiles(
                    previous = previousDisplayed,
                    current = frame.board,
                    phase = frame.phase,
                    affected = frame.affectedCells
                )
                _uiState.update { current ->
                    val pulseStrength = clearFxStrength(frame)
                    current.copy(
                        game = after,
                        displayedBoard = frame.board,
                        visuals = targetVisuals,
                        animationTick = current.animationTick + 1,
                        phase = frame.phase,
                        affectedCells = if (frame.phase == ResolvePhase.CLEAR) frame.affectedCells.toUiSet() else emptySet(),
                        comboFxTick = if (pulseStrength > 0f) current.comboFxTick + 1 else current.comboFxTick,
                        comboFxStrength = if (pulseStrength > 0f) pulseStrength else current.comboFxStrength
                    )
                }
                delay(phaseDurationMillis(frame.phase, targetVisuals))
                previousDisplayed = frame.board
            }

            _uiState.update { current ->
                current.copy(
                    game = after,
                    displayedBoard = after.board,
                    visuals = boardToVisualTiles(previousDisplayed, after.board, null, emptySet()),
                    animationTick = current.animationTick + 1,
                    isResolving = false,
                    phase = null,
                    affectedCells = emptySet()
                )
            }
        }
    }

    /**
     * Pulse strength grows with the number of cleared cells: 10 cells give 0.14, 14 give 0.22, 22
     * or more give 0.30, and fewer than 8 give no pulse.
     */
    private fun clearFxStrength(frame: ResolveFrame): Float {
        if (frame.phase != ResolvePhase.CLEAR) return 0f

        val count = frame.affectedCells.size
        return when {
            count >= 22 -> 0.30f
            count >= 14 -> 0.22f
            count >= 8 -> 0.14f
            else -> 0f
        }
    }

    /**
     * Fall and refill pauses grow 35 ms per row of the longest move within 220 to 320 ms: a 1-row
     * move gives 255 ms, and a 3-row move gives 325, which is capped to 320.
     */
    private fun phaseDurationMillis(phase: ResolvePhase, visuals: List<VisualTileUi>): Long = when (phase) {
        ResolvePhase.SWAP -> 180L
        ResolvePhase.CLEAR -> 200L
        ResolvePhase.FALL, ResolvePhase.REFILL -> {
            val maxDistance = visuals.maxOfOrNull { tile ->
                val from = tile.fromRow ?: tile.row
                abs(tile.row - from)
            } ?: 0
            (220L + maxDistance * 35L).coerceIn(220L, 320L)
        }
    }

    /**
     * Builds one visual per non-null cell of current, in row-major order. Boards are indexed
     * [y][x]. For SWAP, FALL and REFILL, a tile whose id sat elsewhere in previous gets that cell
     * as its start position.
     */
    private fun boardToVisualTiles(
        previous: Array<Array<Tile?>>?,
        current: Array<Array<Tile?>>,
        phase: ResolvePhase?,
        affected: Set<CellPos>
    ): List<VisualTileUi> {
        // An empty board returns early so first() below does not throw.
        if (current.isEmpty()) return emptyList()

        val height = current.size
        val width = current.first().size
        // Maps tile id to its (x, y) cell in the previous board.
        val previousPositions = HashMap<Long, Pair<Int, Int>>()

        previous?.let { oldBoard ->
            for (y in oldBoard.indices) {
                for (x in oldBoard[y].indices) {
                    val tile = oldBoard[y][x] ?: continue
                    previousPositions[tile.id] = x to y
                }
            }
        }

        // Number of empty cells at the top of each column in the previous board; new tiles spawn above them.
        val topNullCountByColumn = IntArray(width)
        if (previous != null) {
            for (x in 0 until width) {
                var startY = 0
                // Counts the leading nulls in the column: with rows 0 and 1 empty and row 2
                // filled, the count is 2.
                while (startY < height && previous[startY][x] == null) {
                    startY++
                }
                topNullCountByColumn[x] = startY
            }
        }

        // The positions are turned into (x, y) pairs so they can be looked up like the cells
        // below.
        val affectedKeys = affected.mapTo(HashSet()) { it.x to it.y }
        val result = ArrayList<VisualTileUi>(width * height)

        for (y in 0 until height) {
            for (x in 0 until width) {
                val tile = current[y][x] ?: continue
                val fromPos = previousPositions[tile.id]
                // Fading is only marked during CLEAR, and only on the affected cells.
                val fading = phase == ResolvePhase.CLEAR && (x to y) in affectedKeys
                var fromRow: Int? = null
                var fromCol: Int? = null
                var spawning = false

                when (phase) {
                    ResolvePhase.SWAP -> {
                        // Tiles that stayed in place get no start position and are drawn at rest.
                        if (fromPos != null && (fromPos.first != x || fromPos.second != y)) {
                            fromCol = fromPos.first
                            fromRow = fromPos.second
                        }
                    }
                    ResolvePhase.FALL, ResolvePhase.REFILL -> {
                        if (fromPos != null && (fromPos.first != x || fromPos.second != y)) {
                            fromCol = fromPos.first
                            fromRow = fromPos.second
                        } else if (fromPos == null) {
                            // A new tile starts just above the previous empty run: with 2 empty
                            // top cells, a tile at y = 0 starts at row -3, and without a previous
                            // board it starts one row up.
                            val drop = (topNullCountByColumn[x] + 1).coerceAtLeast(1)
                            fromCol = x
                            fromRow = y - drop
                            spawning = true
                        }
                    }
                    else -> Unit
                }

                result += VisualTileUi(
                    id = tile.id,
                    type = tile.type,
                    power = tile.power,
                    row = y,
                    col = x,
                    fromRow = fromRow,
                    fromCol = fromCol,
                    isClearing = fading,
                    isSpawning = spawning
                )
            }
        }

        return result
    }

}

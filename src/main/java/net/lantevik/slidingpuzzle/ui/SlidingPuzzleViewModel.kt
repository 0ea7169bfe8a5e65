/*
 * Holds one SlidingPuzzleEngine, forwards each user action to it, then publishes a fresh UiState
 * snapshot through a StateFlow. Restart and grid-size changes replace the engine with a new seeded
 * one rather than reusing it, so each layout is reproducible. Image choice is tracked separately
 * from the engine and only read when a snapshot is built.
 */
package net.lantevik.slidingpuzzle.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import net.lantevik.core.R
import net.lantevik.slidingpuzzle.game.GameStatus
import net.lantevik.slidingpuzzle.game.GridSize
import net.lantevik.slidingpuzzle.game.SlidingPuzzleEngine
import kotlin.random.Random

class SlidingPuzzleViewModel : ViewModel() {
    /**
     * The fixed seed makes the sequence of image picks repeat for every new instance.
     */
    private val imageRandom = Random(9876L)

    private val images = listOf(
        R.drawable.puzzle_01,
        R.drawable.puzzle_02,
        R.drawable.puzzle_03,
        R.drawable.puzzle_04,
        R.drawable.puzzle_05,
        R.drawable.puzzle_06,
        R.drawable.puzzle_07,
        R.drawable.puzzle_08,
        R.drawable.puzzle_09,
        R.drawable.puzzle_10,
        R.drawable.puzzle_11,
        R.drawable.puzzle_12,
        R.drawable.puzzle_13,
        R.drawable.puzzle_14,
        R.drawable.puzzle_15,
        R.drawable.puzzle_16,
        R.drawable.puzzle_17,
        R.drawable.puzzle_18,
        R.drawable.puzzle_19,
        R.drawable.puzzle_20,
        R.drawable.puzzle_21,
        R.drawable.puzzle_22,
        R.drawable.puzzle_23,
        R.drawable.puzzle_24,
        R.drawable.puzzle_25
    )

    /**
     * This first draw is replaced when init calls onRestart, so the first image shown comes from
     * the second draw.
     */
    private var imageIndex = imageRandom.nextInt(images.size)
    private var engine = SlidingPuzzleEngine(gridSize = GridSize.FOUR, seed = 1234L)

    /**
     * The solved board and first image here last only until init runs onRestart.
     */
    private val _uiState = MutableStateFlow(
        UiState(
            gridSize = GridSize.FOUR,
            board = engine.board.toList(),
            moves = 0,
            status = engine.status,
            selectedImageResId = images.first()
        )
    )
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * Runs after the property initializers above, so engine and _uiState already exist when
     * onRestart reads the grid size.
     */
    init {
        onRestart()
    }

    fun onTileTapped(tileValue: Int) {
        // 0 is the empty cell and can never be moved.
        if (tileValue == 0) return
        val moved = engine.move(tileValue)
        // Invalid taps publish nothing, so any current message stays.
        if (!moved) return

        val solvedMessage = if (engine.status == GameStatus.SOLVED) "Solved!" else null
        _uiState.value = engine.toUiState(message = solvedMessage)
    }

    fun onShuffle() {
        engine.shuffle()
        _uiState.value = engine.toUiState()
    }

    fun onRestart() {
        // Перемещаем в стандартное состояние и перемешиваем по детерминированному seed.
        engine = SlidingPuzzleEngine(gridSize = _uiState.value.gridSize, seed = 1234L)
        engine.shuffle()
        imageIndex = imageRandom.nextInt(images.size)
        _uiState.value = engine.toUiState()
    }

    fun onChangeGridSize(newSize: GridSize) {
        if (newSize == _uiState.value.gridSize) return
        // Seed is 1234 plus ordinal, so THREE gets 1234 and FOUR gets 1235, and switching to FOUR
        // shuffles differently from restarting at FOUR.
        engine = SlidingPuzzleEngine(gridSize = newSize, seed = 1234L + newSize.ordinal)
        // После смены размера - тоже начать заново.
        engine.shuffle()
        _uiState.value = engine.toUiState()
    }

    fun onNextImage() {
        // Wraps around, for example 24 goes to 0 with 25 images; board and move count are
        // unchanged.
        imageIndex = (imageIndex + 1) % images.size
        _uiState.value = engine.toUiState()
    }

    fun onDismissMessage() {
        _uiState.update { it.copy(message = null) }
    }

    /**
     * The board is copied with toList, so later engine swaps do not change a published state;
     * calling without a message clears any pending one.
     */
    private fun SlidingPuzzleEngine.toUiState(message: String? = null): UiState {
        return UiState(
            gridSize = gridSize,
            board = board.toList(),
            moves = moves,
            status = status,
            selectedImageResId = images[imageIndex],
            message = message
        )
    }
}

/*
 * Connects MemoryEngine to Compose by forwarding each user action to the engine, then rebuilding a
 * MemoryUiState from engine.state() and storing it in a Compose state holder. Card pair IDs become
 * drawables through iconMap, which gets a fresh random icon selection on every reset. When a flip
 * leaves two mismatched cards pending, a coroutine waits 700 ms, has the engine resolve them and
 * republishes. Reset and onCleared cancel that job.
 */
package net.lantevik.memory.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.lantevik.memory.game.Difficulty
import net.lantevik.memory.game.MemoryEngine
import net.lantevik.memory.game.MemoryState
import kotlin.random.Random

class MemoryViewModel : ViewModel() {
    private var engine: MemoryEngine = MemoryEngine()
    private var iconMap: Map<Int, Int> = emptyMap()
    private var pendingResolveJob: Job? = null

    /**
     * Declared after engine and iconMap because createUiState reads both, and the empty iconMap
     * makes that first call build one.
     */
    private val _uiState: MutableState<MemoryUiState> = mutableStateOf(createUiState(message = null))
    val uiState: State<MemoryUiState> = _uiState

    fun onDifficultySelected(difficulty: Difficulty) {
        // Picking the current difficulty again keeps the running game and its icons.
        if (_uiState.value.difficulty == difficulty) return
        resetGame(difficulty)
    }

    fun onCardTapped(cardId: Int) {
        val changed = engine.flip(cardId)
        if (!changed) return

        val state = engine.state()
        // Any existing message is kept unless this flip solved the game.
        publish(if (state.isSolved) "Solved!" else _uiState.value.message)

        // Only a busy engine with exactly two mismatched cards waiting needs the delayed
        // flip-back.
        if (state.isBusy && state.pendingMismatchIds.size == 2) {
            scheduleMismatchResolution()
        }
    }

    fun onRestart() {
        resetGame(_uiState.value.difficulty)
    }

    fun onDismissMessage() {
        _uiState.value = _uiState.value.copy(message = null)
    }

    override fun onCleared() {
        pendingResolveJob?.cancel()
        super.onCleared()
    }

    private fun scheduleMismatchResolution() {
        // Cancelling first leaves at most one resolution job running.
        pendingResolveJob?.cancel()
        pendingResolveJob = viewModelScope.launch {
            delay(700)
            // Republishes only when the engine reports a change, and carries the current message
            // over.
            if (engine.resolveMismatch()) {
                publish(_uiState.value.message)
            }
        }
    }

    private fun resetGame(difficulty: Difficulty) {
        pendingResolveJob?.cancel()
        engine.reset(difficulty = difficulty)
        iconMap = buildIconMapFor(difficulty)
        publish(message = null)
    }

    private fun publish(message: String?) {
        _uiState.value = createUiState(message)
    }

    private fun createUiState(message: String?): MemoryUiState {
        val state = engine.state()
        // Covers the first call, while iconMap is still empty, and any difficulty needing more
        // pairs than the map has.
        if (iconMap.size < state.difficulty.pairs) {
            iconMap = buildIconMapFor(state.difficulty)
        }
        return state.toUi(iconMap = iconMap, message = message)
    }

    private fun MemoryState.toUi(
        iconMap: Map<Int, Int>,
        message: String?
    ): MemoryUiState {
        return MemoryUiState(
            difficulty = difficulty,
            cards = cards.map { card ->
                UiCard(
                    id = card.id,
                    pairId = card.pairId,
                    iconResId = iconMap.getValue(card.pairId),
                    isFaceUp = card.isFaceUp,
                    isMatched = card.isMatched
                )
            },
            moves = moves,
            matches = matches,
            isSolved = isSolved,
            message = message
        )
    }

    private fun buildIconMapFor(difficulty: Difficulty): Map<Int, Int> {
        // For example, with 6 pairs this picks 6 of the 18 icons at random and binds them to keys
        // 0 to 5.
        val selectedIcons = MemoryIcons.all
            .shuffled(Random)
            .take(difficulty.pairs)
            .shuffled(Random)

        return selectedIcons.mapIndexed { index, resId -> index to resId }.toMap()
    }
}

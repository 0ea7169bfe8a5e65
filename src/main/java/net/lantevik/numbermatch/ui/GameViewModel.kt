/*
 * Wraps a GameEngine and exposes its board and score as a StateFlow of BoardUiState, turning cell
 * taps, hint, plus, restart and difficulty choices into engine calls and state copies. Actions
 * that change the engine republish a fresh board snapshot through publishEngineState, while
 * selection and highlight changes go through setState alone. Timed coroutines clear the hint, the
 * plus hint, the last-match highlight and the row-collapse pause; each is kept in its own Job
 * field so a newer action can cancel it, and startNewGame cancels all four. While
 * isBoardTransitioning is true, taps, hints and plus are ignored.
 */
package net.lantevik.numbermatch.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.lantevik.numbermatch.game.GameDifficulty
import net.lantevik.numbermatch.game.GameEngine
import net.lantevik.numbermatch.game.HintResult
import net.lantevik.numbermatch.game.Position

class GameViewModel : ViewModel() {
    private var difficulty: GameDifficulty = GameDifficulty.Easy
    private var engine: GameEngine = GameEngine(difficulty = difficulty)

    /**
     * buildState reads engine and difficulty, so this must stay declared after both fields.
     */
    private val _uiState = MutableStateFlow(buildState())
    val uiState: StateFlow<BoardUiState> = _uiState.asStateFlow()

    /**
     * Each job field is cancelled before it is replaced, so only the newest timer of its kind can
     * touch the state.
     */
    private var hintJob: Job? = null
    private var plusHintJob: Job? = null
    private var lastMatchJob: Job? = null
    private var rowCollapseJob: Job? = null

    /**
     * The first tap selects a cell and a second tap on it deselects it. A tap on a different cell
     * tries a match, and if the match fails the selection moves to the new cell.
     */
    fun onCellClicked(pos: Position) {
        if (_uiState.value.isBoardTransitioning) return
        // Cells with no value cannot be selected.
        if (engine.getCell(pos) == null) return

        val selected = _uiState.value.selected
        if (selected == null) {
            setState { it.copy(selected = pos, message = null, hint = null, plusHintActive = false) }
            return
        }

        if (selected == pos) {
            // Toggle off
            setState { it.copy(selected = null, plusHintActive = false) }
            return
        }

        // Captured before applyMatch changes the engine, so the rows the match empties can still
        // be found and drawn.
        val prevBoard = _uiState.value.board

        val match = engine.applyMatch(selected, pos)
        
        if (match) {
            hintJob?.cancel()
            plusHintJob?.cancel()
            val matchedPair = selected to pos
            val isWon = engine.isBoardEmpty()
            val removedRows = findRowsRemovedByMatch(prevBoard, selected, pos)
            // The UI shows the animation board instead of the engine board until
            // scheduleCommitCollapsedBoard publishes the engine board. The score and the win flag
            // already come from the engine.
            if (removedRows.isNotEmpty()) {
                rowCollapseJob?.cancel()
                val animatedBoard = boardForRowRemovalAnimation(
                    preBoard = prevBoard,
                    first = selected,
                    second = pos,
                    removedRows = removedRows,
                )
                _uiState.value = _uiState.value.copy(
                    board = animatedBoard,
                    selected = null,
                    hint = null,
                    lastMatch = matchedPair,
                    removingRows = removedRows.toSet(),
                    isBoardTransitioning = true,
                    plusHintActive = false,
                    score = engine.score,
                    message = null,
                    won = isWon,
                )
                scheduleCommitCollapsedBoard(matchedPair)
            } else {
                publishEngineState {
                    it.copy(
                        selected = null,
                        hint = null,
                        lastMatch = matchedPair,
                        removingRows = emptySet(),
                        isBoardTransitioning = false,
                        plusHintActive = false,
                        message = null,
                        won = isWon,
                    )
                }
            }
            // The highlight clears after 3 seconds unless a newer match has replaced it.
            scheduleClearLastMatch(matchedPair)
        } else {
            setState { it.copy(selected = pos, message = null, hint = null, plusHintActive = false) }
        }
    }

    fun onHintClicked() {
        if (_uiState.value.isBoardTransitioning) return

        when (val hint = engine.findHint()) {
            is HintResult.Match -> {
                hintJob?.cancel()
                plusHintJob?.cancel()
                val hintPair = hint.a to hint.b
                publishEngineState { it.copy(hint = hintPair, plusHintActive = false, message = null) }
                hintJob = viewModelScope.launch {
                    delay(1000L)
                    // The hint is cleared only if it is still the same pair, so a newer hint keeps
                    // its full second.
                    if (_uiState.value.hint == hintPair) {
                        setState { it.copy(hint = null) }
                    }
                }
            }

            // With no pair left, plusHintActive points the player to the plus action for 1.2
            // seconds.
            HintResult.NoMoves -> {
                hintJob?.cancel()
                plusHintJob?.cancel()
                setState { it.copy(hint = null, plusHintActive = true, message = null) }
                plusHintJob = viewModelScope.launch {
                    delay(1200L)
                    if (_uiState.value.plusHintActive) {
                        setState { it.copy(plusHintActive = false) }
                    }
                }
            }
        }
    }

    fun onPlusClicked() {
        if (_uiState.value.isBoardTransitioning) return
        // The engine changes first, so the snapshot and the win flag below reflect the added
        // numbers.
        engine.addPlus()
        hintJob?.cancel()
        plusHintJob?.cancel()
        publishEngineState {
            it.copy(
                selected = null,
                hint = null,
                plusHintActive = false,
                removingRows = emptySet(),
                isBoardTransitioning = false,
                message = null,
                won = engine.isBoardEmpty(),
            )
        }
    }

    fun onRestartClicked() {
        startNewGame(difficulty)
    }

    fun onDifficultySelected(newDifficulty: GameDifficulty) {
        // Choosing the current difficulty does nothing; restarting at the same level goes through
        // onRestartClicked.
        if (newDifficulty == difficulty) return
        startNewGame(newDifficulty)
    }

    fun clearMessage() {
        setState { it.copy(message = null) }
    }

    private fun startNewGame(newDifficulty: GameDifficulty) {
        hintJob?.cancel()
        plusHintJob?.cancel()
        lastMatchJob?.cancel()
        rowCollapseJob?.cancel()
        difficulty = newDifficulty
        engine = GameEngine(difficulty = difficulty)
        _uiState.value = buildState()
    }

    private fun scheduleClearLastMatch(matchPair: Pair<Position, Position>) {
        lastMatchJob?.cancel()
        lastMatchJob = viewModelScope.launch {
            delay(3000L)
            if (_uiState.value.lastMatch == matchPair) {
                setState { it.copy(lastMatch = null) }
            }
        }
    }

    private fun buildState() = BoardUiState(
        board = snapshotBoard(),
        selected = null,
        hint = null,
        score = engine.score,
        message = null,
        won = engine.isBoardEmpty(),
        lastMatch = null,
        difficulty = difficulty,
        removingRows = emptySet(),
        isBoardTransitioning = false,
        plusHintActive = false,
    )

    /**
     * The transform runs first, and then board, score and difficulty are overwritten from the
     * engine, so callers cannot set those three.
     */
    private fun publishEngineState(transform: (BoardUiState) -> BoardUiState) {
        _uiState.update {
            transform(it).copy(
                board = snapshotBoard(),
                score = engine.score,
                difficulty = difficulty,
            )
        }
    }

    private fun setState(transform: (BoardUiState) -> BoardUiState) {
        _uiState.update(transform)
    }

    /**
     * Each row is copied with toList, so later engine changes do not reach a state that is already
     * published.
     */
    private fun snapshotBoard(): List<List<Int?>> = engine.board.map { it.toList() }

    private fun scheduleCommitCollapsedBoard(matchPair: Pair<Position, Position>) {
        rowCollapseJob?.cancel()
        rowCollapseJob = viewModelScope.launch {
            // Input stays paused until the collapse animation has had time to finish.
            delay(1280L)
            val current = _uiState.value
            // The commit is skipped only when lastMatch has changed and no transition is pending.
            // As long as either holds, the engine board is published and input resumes.
            if (current.lastMatch != matchPair && !current.isBoardTransitioning) return@launch
            publishEngineState {
                it.copy(
                    removingRows = emptySet(),
                    isBoardTransitioning = false,
                )
            }
        }
    }

    private fun findRowsRemovedByMatch(
        preBoard: List<List<Int?>>,
        first: Position,
        second: Position,
    ): List<Int> {
        if (preBoard.isEmpty()) return emptyList()
        val matchedPair = setOf(first, second)
        // A row counts as removed when it holds a matched cell and every other cell in it is
        // empty. For example, with row 2 = [null, 5, null, 5], matching (2,1) and (2,3) returns
        // [2]. An all-empty row the match does not touch is not returned.
        return preBoard.indices.filter { row ->
            val rowPositions = preBoard[row].indices.map { col -> Position(row, col) }
            // A row goes away when the match touches it and it holds nothing else.
            rowPositions.any { it in matchedPair } &&
                rowPositions.all { pos ->
                    preBoard[pos.row][pos.col] == null || pos in matchedPair
                }
        }
    }

    private fun boardForRowRemovalAnimation(
        preBoard: List<List<Int?>>,
        first: Position,
        second: Position,
        removedRows: List<Int>,
    ): List<List<Int?>> = preBoard.mapIndexed { row, rowValues ->
        if (row in removedRows) {
            // Removed rows keep their pre-match values, matched cells included, for the collapse
            // animation.
            rowValues.toList()
        } else {
            rowValues.mapIndexed { col, value ->
                val p = Position(row, col)
                // In rows that stay, only the two matched cells are blanked.
                if (p == first || p == second) null else value
            }
        }
    }

}

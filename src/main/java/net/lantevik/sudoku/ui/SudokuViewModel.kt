/*
 * Runs one Sudoku game for the screen by forwarding user actions to a single engine and publishing
 * an immutable snapshot of it through a StateFlow. The snapshot also carries the timer, hint text,
 * mode and stats. Each new puzzle comes from regenerate, which resets the engine off the main
 * thread and sets the generating flag meanwhile; most input handlers return early while that flag
 * is set. After each move, pushState rebuilds the snapshot, starts or stops the per-second timer
 * from the game status, and records a win once per puzzle. regenerate cancels the timer and any
 * pending generation before starting, because both paths write the same snapshot.
 */
package net.lantevik.sudoku.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.lantevik.sudoku.game.MoveOutcome
import net.lantevik.sudoku.game.SudokuDifficulty
import net.lantevik.sudoku.game.SudokuEngine
import net.lantevik.sudoku.game.SudokuGameState
import net.lantevik.sudoku.game.SudokuHint
import net.lantevik.sudoku.game.SudokuStatus

class SudokuViewModel(application: Application) : ViewModel() {
    private val engine = SudokuEngine()
    private val statsStore = SudokuStatsStore(application.applicationContext)
    /**
     * The first snapshot is built from stats loaded synchronously, and the init block then starts
     * generating an easy random puzzle right away.
     */
    private val _uiState = MutableStateFlow(SudokuUiState(stats = statsStore.load()))
    private var timerJob: Job? = null
    private var generateJob: Job? = null
    // Lets only one generation at a time reset the engine.
    private val generateLock = Mutex()
    /**
     * Holds the key of the last win written to stats, so repeated pushState calls on a won board
     * record it only once; regenerate clears it so the next puzzle can be recorded.
     */
    private var completionRecordedKey: String? = null

    init {
        regenerate(SudokuDifficulty.EASY, SudokuPuzzleMode.RANDOM)
    }

    val uiState: StateFlow<SudokuUiState> = _uiState.asStateFlow()

    fun onDifficultySelected(difficulty: SudokuDifficulty) {
        regenerate(difficulty, _uiState.value.puzzleMode)
    }

    fun onPuzzleModeSelected(mode: SudokuPuzzleMode) {
        // Falls back to EASY when no game exists yet, for example when the mode is switched before
        // the first generation finishes.
        val difficulty = _uiState.value.game?.difficulty ?: SudokuDifficulty.EASY
        regenerate(difficulty, mode)
    }

    fun onRestart() {
        val difficulty = _uiState.value.game?.difficulty ?: SudokuDifficulty.EASY
        regenerate(difficulty, _uiState.value.puzzleMode)
    }

    fun onSelectCell(row: Int, col: Int) {
        if (_uiState.value.isGenerating) return
        engine.selectCell(row, col)
        pushState()
    }

    fun onDigit(digit: Int) {
        if (_uiState.value.isGenerating) return
        // Each listed outcome, INVALID included, republishes the state, so a rejected input still
        // refreshes the snapshot.
        when (engine.inputDigit(digit)) {
            MoveOutcome.PLACED,
            MoveOutcome.CLEARED,
            MoveOutcome.NOTE_TOGGLED,
            MoveOutcome.WON,
            MoveOutcome.INVALID -> pushState()
        }
    }

    fun onClear() {
        if (_uiState.value.isGenerating) return
        engine.clearSelectedCell()
        pushState()
    }

    fun onToggleNotes() {
        if (_uiState.value.isGenerating) return
        engine.toggleNoteMode()
        pushState()
    }

    fun onToggleAutoNotes() {
        if (_uiState.value.isGenerating) return
        engine.toggleAutoNotes()
        pushState()
    }

    fun onToggleCheckMistakes() {
        // Only flips a display flag and never touches the engine, so it works during generation;
        // regenerate and pushState copy the value forward.
        _uiState.update { current -> current.copy(checkMistakes = !current.checkMistakes) }
    }

    fun onHint() {
        if (_uiState.value.isGenerating) return
        pushState(hint = engine.hint())
    }

    private fun regenerate(difficulty: SudokuDifficulty, puzzleMode: SudokuPuzzleMode) {
        timerJob?.cancel()
        timerJob = null
        completionRecordedKey = null
        // A newer choice cancels the older generation, so its puzzle is never shown.
        generateJob?.cancel()
        generateJob = viewModelScope.launch {
            _uiState.update { current ->
                current.copy(
                    isGenerating = true,
                    hint = null,
                    puzzleMode = puzzleMode,
                    elapsedSeconds = 0,
                    stats = statsStore.load()
                )
            }

            // The reset runs on the Default dispatcher so puzzle creation does not block the UI
            // thread.
            val nextState = withContext(Dispatchers.Default) {
                generateLock.withLock {
                    // The seed is always computed but passed only for DAILY; RANDOM gets a null
                    // override.
                    val seed = dailySeedFor(difficulty)
                    engine.reset(
                        difficulty = difficulty,
                        seedOverride = seed.takeIf { puzzleMode == SudokuPuzzleMode.DAILY }
                    )
                    engine.state()
                }
            }

            // A fresh state replaces the old one, so any earlier hint is dropped and only
            // checkMistakes carries over.
            _uiState.value = SudokuUiState(
                game = nextState,
                isGenerating = false,
                puzzleMode = puzzleMode,
                dailyLabel = currentDailyLabel(),
                elapsedSeconds = 0,
                checkMistakes = _uiState.value.checkMistakes,
                stats = statsStore.load()
            )
            // timerJob was nulled at the start of regenerate, so a RUNNING puzzle gets a fresh
            // timer here.
            startTimerIfNeeded(nextState.status)
        }
    }

    /**
     * A hint appears only in the snapshot from this call, and the next pushState clears it. Index
     * 23 reads as row 23/9+1 = 3, column 23%9+1 = 6.
     */
    private fun pushState(hint: SudokuHint? = null) {
        val game = engine.state()
        startTimerIfNeeded(game.status)
        // Runs before the new snapshot is published, so the solve is stored with the elapsed
        // seconds of the previous snapshot.
        maybeRecordCompletion(game)
        _uiState.value = SudokuUiState(
            game = game,
            isGenerating = false,
            hint = hint?.let {
                "Hint: row ${it.index / 9 + 1}, column ${it.index % 9 + 1} should be ${it.value}."
            },
            puzzleMode = _uiState.value.puzzleMode,
            dailyLabel = currentDailyLabel(),
            elapsedSeconds = _uiState.value.elapsedSeconds,
            checkMistakes = _uiState.value.checkMistakes,
            stats = statsStore.load()
        )
    }

    private fun startTimerIfNeeded(status: SudokuStatus) {
        if (status != SudokuStatus.RUNNING) {
            timerJob?.cancel()
            timerJob = null
            return
        }
        // Keeps a timer that is already running, so repeated moves never start a second ticker.
        if (timerJob != null) return

        timerJob = viewModelScope.launch {
            // Ticks once per second until the game is won or a new one is being generated
            while (true) {
                delay(1_000)
                // Reads the published snapshot rather than the engine, so the loop ends on the
                // first tick after a won or generating state has been published.
                if (_uiState.value.game?.status == SudokuStatus.WON || _uiState.value.isGenerating) {
                    timerJob = null
                    return@launch
                }
                _uiState.update { current ->
                    current.copy(elapsedSeconds = current.elapsedSeconds + 1)
                }
            }
        }
    }

    private fun maybeRecordCompletion(game: SudokuGameState) {
        if (game.status != SudokuStatus.WON) return
        // Combines mode, difficulty and a hash of the givens array to tell puzzles apart.
        val completionKey = buildCompletionKey(game)
        if (completionRecordedKey == completionKey) return

        completionRecordedKey = completionKey
        // The daily date label and the key, shaped like an ISO date then an underscore and a name
        // such as EASY, are passed for random puzzles too.
        statsStore.recordSolve(
            mode = _uiState.value.puzzleMode,
            difficulty = game.difficulty,
            elapsedSeconds = _uiState.value.elapsedSeconds,
            dailyDateLabel = LocalDate.now().toString(),
            dailyPuzzleKey = "${LocalDate.now()}_${game.difficulty.name}"
        )
    }

    private fun buildCompletionKey(game: SudokuGameState): String {
        return "${_uiState.value.puzzleMode}_${game.difficulty}_${game.givens.contentHashCode()}"
    }

    private fun currentDailyLabel(): String {
        val today = LocalDate.now()
        // Uses day.month.year without zero padding, so day 5 of month 3 starts with "5.3.".
        return "${today.dayOfMonth}.${today.monthValue}.${today.year}"
    }

    // Deterministic seed so every player gets the same daily puzzle per difficulty
    private fun dailySeedFor(difficulty: SudokuDifficulty): Long {
        val today = LocalDate.now().toEpochDay()
        // For epoch day 100 and ordinal 2 the result is 100*31 + 2*1009 = 3100 + 2018 = 5118.
        val difficultySalt = difficulty.ordinal * 1009L
        return today * 31L + difficultySalt
    }

    companion object {
        /**
         * The factory is needed because the constructor takes an Application. It ignores
         * modelClass and always builds a SudokuViewModel, so the unchecked cast holds only when
         * this class is requested.
         */
        fun factory(application: Application): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    @Suppress("UNCHECKED_CAST")
                    return SudokuViewModel(application) as T
                }
            }
        }
    }
}

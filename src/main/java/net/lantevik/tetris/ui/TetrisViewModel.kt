/*
 * Connects the UI to a TetrisEngine by copying the engine's state into a StateFlow after each
 * change and by running a gravity coroutine while the game is running. Each handler calls the
 * engine and publishes only when the engine reports a change. The loop and the Start/Pause logic
 * both read the status from the published state, so every engine change must be followed by
 * `publish()` before they can see it.
 */
package net.lantevik.tetris.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.lantevik.tetris.game.GameStatus
import net.lantevik.tetris.game.TetrisEngine
import net.lantevik.tetris.game.TetrisState

class TetrisViewModel : ViewModel() {
    private val engine = TetrisEngine(seed = 1234L)

    private val _uiState = MutableStateFlow(engine.state())
    val uiState: StateFlow<TetrisState> = _uiState.asStateFlow()

    private var loopJob: Job? = null

    // Start/Pause starts a ready game, pauses a running one, resumes a paused one
    // and starts a fresh game after game over.
    fun onStartPause() {
        // Goes by the last published status, not by the engine itself.
        when (_uiState.value.status) {
            GameStatus.READY -> {
                engine.start()
                publish()
                ensureLoop()
            }
            GameStatus.RUNNING -> {
                engine.pause()
                publish()
                stopLoop()
            }
            GameStatus.PAUSED -> {
                engine.resume()
                publish()
                ensureLoop()
            }
            GameStatus.GAME_OVER -> {
                // Stops the loop and resets the engine first, so the next `start()` begins from a
                // fresh game.
                onRestart()
                engine.start()
                publish()
                ensureLoop()
            }
        }
    }

    fun onRestart() {
        stopLoop()
        engine.reset()
        publish()
    }

    fun onLeft() {
        if (engine.moveLeft()) publish()
    }

    fun onRight() {
        if (engine.moveRight()) publish()
    }

    fun onRotate() {
        if (engine.rotateCW()) publish()
    }

    fun onDownTap() {
        // A negative result is taken to mean the piece did not move, so nothing is published.
        if (engine.softDrop() >= 0) publish()
    }

    fun onHardDrop() {
        if (engine.hardDrop() >= 0) publish()
    }

    override fun onCleared() {
        stopLoop()
        super.onCleared()
    }

    private fun ensureLoop() {
        // Without this guard a second loop could run alongside the first and apply gravity twice
        // per interval.
        if (loopJob?.isActive == true) return
        loopJob = viewModelScope.launch {
            // Publishing PAUSED or GAME_OVER ends the loop at the next check, and `stopLoop`
            // cancels it even while it is waiting in `delay`.
            while (_uiState.value.status == GameStatus.RUNNING) {
                // The interval is read on every tick, so a speed change in the engine takes effect
                // from the next drop.
                val delayMs = engine.dropIntervalMs()
                delay(delayMs)
                if (engine.stepGravity()) publish()
                if (_uiState.value.status != GameStatus.RUNNING) break
            }
            // Clears the reference when the loop exits on its own, so that a later `ensureLoop`
            // can start a new one.
            loopJob = null
        }
    }

    private fun stopLoop() {
        loopJob?.cancel()
        loopJob = null
    }

    private fun publish() {
        // A StateFlow does not emit a value equal to its current one, so an unchanged snapshot
        // reaches no collector.
        _uiState.value = engine.state()
    }
}

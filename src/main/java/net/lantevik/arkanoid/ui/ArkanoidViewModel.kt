/*
 * Connects the Arkanoid engine to the UI: each user action calls the engine and then publishes a
 * fresh `engine.state()` snapshot to `uiState`. Start, pause and the end-of-game "Play Again"
 * action all go through `onStartPause`, which branches on the last published status. While the
 * status is RUNNING, one coroutine ticks the engine with a fixed 0.016 s step about every 16 ms.
 * That coroutine stops by itself once the status leaves RUNNING, and pause, restart and next level
 * cancel it.
 */
package net.lantevik.arkanoid.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.lantevik.arkanoid.game.ArkanoidEngine
import net.lantevik.arkanoid.game.GameState
import net.lantevik.arkanoid.game.GameStatus

class ArkanoidViewModel : ViewModel() {
    private val engine = ArkanoidEngine(WORLD_WIDTH, WORLD_HEIGHT)
    private val _uiState = MutableStateFlow(engine.state())
    val uiState: StateFlow<GameState> = _uiState.asStateFlow()

    private var loopJob: Job? = null

    fun onStartPause() {
        // The branch reads the published snapshot, not the engine, so every engine change must be
        // followed by `publish()` or this choice goes stale.
        when (_uiState.value.status) {
            GameStatus.READY, GameStatus.PAUSED -> {
                engine.start()
                publish()
                ensureLoop()
            }

            GameStatus.RUNNING -> {
                engine.pause()
                loopJob?.cancel()
                loopJob = null
                publish()
            }

            // "Play Again": after game over play starts over, after a won level the next one loads.
            GameStatus.GAME_OVER -> onRestart()
            GameStatus.WON -> onNextLevel()
        }
    }

    fun onRestart() {
        loopJob?.cancel()
        loopJob = null
        engine.reset()
        publish()
    }

    fun onNextLevel() {
        loopJob?.cancel()
        loopJob = null
        // When `nextLevel()` returns false, play falls back to a full restart.
        if (engine.nextLevel()) {
            publish()
        } else {
            onRestart()
        }
    }

    fun onPaddleMove(x: Float) {
        engine.movePaddleTo(x)
        // Publishing here lets the paddle move on screen even while the loop is not running.
        publish()
    }

    override fun onCleared() {
        loopJob?.cancel()
        super.onCleared()
    }

    // Fixed-step game loop (~16 ms per tick) that runs while the game is in progress.
    private fun ensureLoop() {
        // This stops a second loop from starting, which would tick the engine twice per frame.
        if (loopJob?.isActive == true) return
        loopJob = viewModelScope.launch {
            while (_uiState.value.status == GameStatus.RUNNING) {
                delay(16)
                engine.update(0.016f)
                publish()
                if (_uiState.value.status != GameStatus.RUNNING) break
            }
            // Clearing the reference lets a later `ensureLoop` start a new loop.
            loopJob = null
        }
    }

    private fun publish() {
        _uiState.value = engine.state()
    }

    companion object {
        const val WORLD_WIDTH = 1000f
        const val WORLD_HEIGHT = 1600f
    }
}

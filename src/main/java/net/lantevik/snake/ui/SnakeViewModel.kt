/*
 * Drives a SnakeEngine from the UI: button handlers change its status, and a coroutine in
 * viewModelScope calls step once every currentTickMs. After each status change or step,
 * publishState pushes a fresh SnakeUiState into a StateFlow that the UI observes. The loop ends
 * itself once the engine leaves RUNNING, pause, restart and clearing cancel it, and
 * ensureLoopRunning skips launching while a loop is still active.
 */
package net.lantevik.snake.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.lantevik.snake.game.Direction
import net.lantevik.snake.game.GameStatus
import net.lantevik.snake.game.SnakeEngine

class SnakeViewModel : ViewModel() {

    private var loopJob: Job? = null

    /**
     * The fixed seed gives every new ViewModel the same food sequence; reset does not reseed, so
     * later games continue that sequence.
     */
    private val engine = SnakeEngine(seed = 1234)

    private val _uiState = MutableStateFlow(engine.toUiState(message = "Tap Play"))
    val uiState: StateFlow<SnakeUiState> = _uiState.asStateFlow()

    fun onPlayPause() {
        when (engine.status) {
            GameStatus.READY -> {
                engine.start()
                publishState(null)
                ensureLoopRunning()
            }

            GameStatus.RUNNING -> {
                engine.pause()
                // Cancelling stops a loop waiting in delay at once instead of after its next
                // status check.
                loopJob?.cancel()
                loopJob = null
                publishState(null)
            }

            GameStatus.PAUSED -> {
                engine.resume()
                publishState(null)
                ensureLoopRunning()
            }

            GameStatus.GAME_OVER -> {
                // onRestart leaves the engine READY and publishes Tap Play, then start moves it to
                // RUNNING, and the publish below replaces that message.
                onRestart()
                engine.start()
                publishState(null)
                ensureLoopRunning()
            }
        }
    }

    fun onRestart() {
        loopJob?.cancel()
        loopJob = null
        engine.reset()
        publishState(message = "Tap Play")
    }

    fun onTurn(direction: Direction) {
        // Nothing is published here; the turn becomes visible after the next step.
        engine.turn(direction)
    }

    fun onDismissMessage() {
        // Clears only the overlay text and leaves the game state untouched.
        _uiState.update { it.copy(message = null) }
    }

    override fun onCleared() {
        loopJob?.cancel()
        super.onCleared()
    }

    private fun ensureLoopRunning() {
        // Prevents a second loop from stepping the same engine, which would double the speed.
        if (loopJob?.isActive == true) return

        loopJob = viewModelScope.launch {
            while (true) {
                if (engine.status != GameStatus.RUNNING) {
                    loopJob = null
                    return@launch
                }

                // Read on every tick, so a speed-up earned by eating applies from the next wait.
                delay(engine.currentTickMs())

                // Status may change while the coroutine is waiting, so it is checked again before
                // stepping.
                if (engine.status != GameStatus.RUNNING) {
                    loopJob = null
                    return@launch
                }

                val result = engine.step()
                // The final state is published with Game Over and the loop stops; a new loop
                // starts only through onPlayPause.
                if (result.status == GameStatus.GAME_OVER) {
                    publishState(message = "Game Over")
                    loopJob = null
                    return@launch
                }

                publishState(null)
            }
        }
    }

    private fun publishState(message: String?) {
        _uiState.value = engine.toUiState(message)
    }

    private fun SnakeEngine.toUiState(message: String?): SnakeUiState {
        return SnakeUiState(
            width = width,
            height = height,
            status = status,
            score = score,
            tickMs = currentTickMs(),
            snake = snake.toList(),
            food = food,
            message = message,
        )
    }
}

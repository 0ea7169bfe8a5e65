/*
 * Runs one puzzle session in which colored balls are moved between tubes. Tap and button handlers
 * change a GameEngine, and each change is copied into an immutable UiState published through a
 * StateFlow. The level number, level spec, tube contents and per-tube capacities are written to
 * SharedPreferences each time publishState runs, so a restart resumes the same board. On
 * construction, saved progress is restored if it passes validation; otherwise a fresh random level
 * is built.
 */
package net.lantevik.colorball.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import net.lantevik.colorball.game.BallColor
import net.lantevik.colorball.game.GameEngine
import net.lantevik.colorball.game.LevelSpec
import net.lantevik.colorball.game.Levels

class GameViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val random = Random.Default
    private val minCapacity = 3
    private val maxCapacity = 6
    private val baseColorCount = 5
    /**
     * Equals the number of BallColor entries. It is the color count for capacity-6 levels and the
     * upper bound when checking a restored color count.
     */
    private val maxColorCount = BallColor.values().size
    /**
     * These three are assigned once in init, through either the restore branch or the fresh-level
     * branch. onReset and onWinDialogOk replace them later.
     */
    private var levelNumber: Int
    private var currentSpec: LevelSpec
    private var engine: GameEngine

    private val _uiState: MutableStateFlow<UiState>

    val uiState: StateFlow<UiState> get() = _uiState.asStateFlow()

    init {
        val restored = restoreProgress()
        if (restored != null) {
            levelNumber = restored.levelNumber
            currentSpec = restored.spec
            engine = restored.engine
        } else {
            levelNumber = prefs.getInt(KEY_LEVEL_NUMBER, 1).coerceAtLeast(1)
            currentSpec = randomSpec()
            engine = createEngineForSpec(currentSpec)
        }
        // Built only after engine, currentSpec and levelNumber are set, because buildUiState reads
        // all three.
        _uiState = MutableStateFlow(buildUiState(selectedTube = null, message = null))

        // Saving here stores a freshly generated level at once, so a restart before the first move
        // resumes this board instead of rolling a new one.
        persistProgress()
    }

    fun onTubeTapped(index: Int) {
        val current = _uiState.value
        val selected = current.selectedTube
        // An out-of-range index returns silently before any other check.
        val tube = engine.tubes.getOrNull(index) ?: return

        // Taps are ignored on a solved board until onWinDialogOk loads the next level.
        if (current.isSolved) return

        // Only a non-empty tube can become the source; tapping an empty tube with nothing selected
        // changes nothing.
        if (selected == null) {
            if (!tube.isEmpty()) {
                _uiState.update { it.copy(selectedTube = index, message = null) }
            }
            return
        }

        if (selected == index) {
            _uiState.update { it.copy(selectedTube = null, message = null) }
            return
        }

        val moved = engine.move(selected, index)
        if (moved) {
            publishState(selectedTube = null, message = null)
        } else {
            // After a rejected move, a non-empty target becomes the new selection so it can serve
            // as the next source. Tapping an empty tube keeps the old source selected.
            val keepSelection = if (!tube.isEmpty()) index else selected
            publishState(selectedTube = keepSelection, message = "Invalid move")
        }
    }

    fun onAddHelperTubeClicked() {
        if (_uiState.value.isSolved) return
        val helperTubeAdded = engine.addOrGrowHelperTube()
        if (helperTubeAdded) {
            // The message reads the last tube's capacity, and falls back to the level capacity if
            // the list is empty. For example, it may show "Helper tube: 2/4 slots".
            val newHelperCapacity = engine.tubeCapacities.lastOrNull() ?: engine.capacity
            // The selection is kept only while its index is still within the tube list.
            val keepSelection = _uiState.value.selectedTube?.takeIf { it < engine.tubes.size }
            publishState(
                selectedTube = keepSelection,
                message = "Helper tube: ${newHelperCapacity}/${engine.capacity} slots",
            )
        } else {
            publishState(
                selectedTube = _uiState.value.selectedTube,
                message = "Helper tube is already full height",
            )
        }
    }

    fun onReset() {
        // The level is regenerated from currentSpec with the shared random source. Because the
        // engine is replaced, any helper tube added earlier is gone.
        engine = createEngineForSpec(currentSpec)
        publishState(selectedTube = null, message = null)
    }

    fun onWinDialogOk() {
        // The level number is raised before publishState, so the saved progress already holds the
        // new level.
        levelNumber += 1
        currentSpec = randomSpec()
        engine = createEngineForSpec(currentSpec)
        publishState(selectedTube = null, message = "Level $levelNumber")
    }

    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }

    private fun randomSpec(): LevelSpec {
        // The upper bound of nextInt is exclusive, so capacity falls in 3..6. Only capacity 6 uses
        // every color; capacity 4, for example, gets 5 colors.
        val capacity = random.nextInt(minCapacity, maxCapacity + 1)
        val colorCount = if (capacity >= 6) maxColorCount else baseColorCount
        return LevelSpec(capacity = capacity, colorCount = colorCount)
    }

    private fun createEngineForSpec(spec: LevelSpec): GameEngine {
        var level = Levels.randomizedLevel(spec, random)
        var retries = 0
        // A level is regenerated at most 10 times (11 draws in all) while it is already solved.
        // After that, the last draw is used anyway.
        while (retries < 10 && isTriviallySolved(level, spec.capacity)) {
            level = Levels.randomizedLevel(spec, random)
            retries += 1
        }
        return GameEngine(level, capacity = spec.capacity)
    }

    private fun isTriviallySolved(level: List<List<BallColor>>, capacity: Int): Boolean {
        // A tube counts as done when it is empty or filled to capacity with a single color. A
        // partly filled single-color tube does not count.
        return level.all { tube ->
            tube.isEmpty() || (tube.size == capacity && tube.all { color -> color == tube.first() })
        }
    }

    /**
     * Every path that changes the engine goes through here, so the saved state matches the
     * published one.
     */
    private fun publishState(selectedTube: Int?, message: String?) {
        _uiState.value = buildUiState(selectedTube, message)
        persistProgress()
    }

    private fun buildUiState(selectedTube: Int?, message: String?): UiState {
        return UiState(
            tubes = engine.tubes.map { it.toList() },
            tubeCapacities = engine.tubeCapacities.toList(),
            selectedTube = selectedTube,
            isSolved = engine.isSolved(),
            levelNumber = levelNumber,
            moveCount = Int.MAX_VALUE,
            tubeCapacity = currentSpec.capacity,
            message = message,
        )
    }

    private data class RestoredProgress(
        val levelNumber: Int,
        val spec: LevelSpec,
        val engine: GameEngine,
    )

    private fun persistProgress() {
        /**
         * apply writes asynchronously. Tubes are stored as BallColor ordinals, and capacities as a
         * comma list.
         */
        prefs.edit()
            .putInt(KEY_LEVEL_NUMBER, levelNumber)
            .putInt(KEY_SPEC_CAPACITY, currentSpec.capacity)
            .putInt(KEY_SPEC_COLOR_COUNT, currentSpec.colorCount)
            .putInt(KEY_SPEC_EMPTY_TUBE_COUNT, currentSpec.emptyTubeCount)
            .putString(KEY_TUBES, encodeTubes(engine.tubes))
            .putString(KEY_TUBE_CAPACITIES, encodeInts(engine.tubeCapacities))
            .apply()
    }

    private fun restoreProgress(): RestoredProgress? {
        // A missing tubes key means nothing was saved; null makes init generate a fresh level.
        val encodedTubes = prefs.getString(KEY_TUBES, null) ?: return null
        val capacity = prefs.getInt(KEY_SPEC_CAPACITY, -1)
        val colorCount = prefs.getInt(KEY_SPEC_COLOR_COUNT, -1)
        val emptyTubeCount = prefs.getInt(KEY_SPEC_EMPTY_TUBE_COUNT, 2)
        val level = prefs.getInt(KEY_LEVEL_NUMBER, 1).coerceAtLeast(1)

        // An out-of-range capacity or color count rejects the whole save instead of clamping it.
        if (capacity !in minCapacity..maxCapacity) return null
        if (colorCount !in 1..maxColorCount) return null

        // toInt throws NumberFormatException, a subclass of IllegalArgumentException. An ordinal
        // past the colors array throws ArrayIndexOutOfBoundsException. Both end in null, and so
        // does any such exception from the GameEngine constructor.
        return try {
            val tubes = decodeTubes(encodedTubes)
            val capacities = decodeInts(prefs.getString(KEY_TUBE_CAPACITIES, null))
            if (tubes.isEmpty()) return null
            if (capacities == null || capacities.size != tubes.size) return null
            // Each stored capacity must lie between 1 and the spec capacity, and no tube may hold
            // more balls than its own capacity.
            if (capacities.any { it !in 1..capacity }) return null
            if (tubes.indices.any { tubes[it].size > capacities[it] }) return null
            RestoredProgress(
                levelNumber = level,
                spec = LevelSpec(
                    capacity = capacity,
                    colorCount = colorCount,
                    emptyTubeCount = emptyTubeCount,
                ),
                engine = GameEngine(
                    level = tubes,
                    capacity = capacity,
                    tubeCapacities = capacities,
                ),
            )
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: IndexOutOfBoundsException) {
            null
        }
    }

    private fun encodeTubes(tubes: List<List<BallColor>>): String {
        // For example, tubes with ordinals [0, 2] and [] encode to "0,2;", where the trailing
        // empty segment stands for the empty tube.
        return tubes.joinToString(TUBE_SEPARATOR) { tube ->
            tube.joinToString(BALL_SEPARATOR) { color -> color.ordinal.toString() }
        }
    }

    private fun decodeTubes(raw: String): List<List<BallColor>> {
        // An empty string decodes to no tubes, which restoreProgress then rejects.
        if (raw.isEmpty()) return emptyList()
        val colors = BallColor.values()
        // "0,2;" splits into "0,2" and "", giving [[colors[0], colors[2]], []].
        return raw.split(TUBE_SEPARATOR).map { encodedTube ->
            if (encodedTube.isEmpty()) {
                emptyList()
            } else {
                encodedTube.split(BALL_SEPARATOR).map { ordinal ->
                    colors[ordinal.toInt()]
                }
            }
        }
    }

    private fun encodeInts(values: List<Int>): String = values.joinToString(INT_SEPARATOR)

    private fun decodeInts(raw: String?): List<Int>? {
        // A null or blank value yields null, and restoreProgress rejects it as a missing capacity
        // list.
        if (raw.isNullOrBlank()) return null
        return raw.split(INT_SEPARATOR).map { it.toInt() }
    }

    companion object {
        private const val PREFS_NAME = "colorball_progress"
        private const val KEY_LEVEL_NUMBER = "level_number"
        private const val KEY_SPEC_CAPACITY = "spec_capacity"
        private const val KEY_SPEC_COLOR_COUNT = "spec_color_count"
        private const val KEY_SPEC_EMPTY_TUBE_COUNT = "spec_empty_tubes"
        private const val KEY_TUBES = "tubes"
        private const val KEY_TUBE_CAPACITIES = "tube_capacities"
        /**
         * The ball and int separators share "," without clashing, because tubes and capacities are
         * stored under separate keys and ";" splits tubes before balls are split.
         */
        private const val BALL_SEPARATOR = ","
        private const val TUBE_SEPARATOR = ";"
        private const val INT_SEPARATOR = ","
    }
}

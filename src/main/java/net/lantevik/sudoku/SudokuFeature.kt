/*
 * Shows the sudoku game as a Compose screen backed by SudokuViewModel. SudokuRoute builds the view
 * model through its factory with the Application. SudokuScreen collects its uiState and draws the
 * difficulty and puzzle-mode chips, the board or a progress spinner, the digit pad, the action
 * buttons, the toggles and the stats card. Every tap goes to a view model method, and the screen
 * itself keeps only whether the help dialog is open. SudokuBoard lays out 81 SudokuCell boxes from
 * one SudokuGameState snapshot, and formatTime renders seconds for the top bar, the result dialog
 * and the best times.
 */
package net.lantevik.sudoku

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import net.lantevik.core.ui.components.GameHelpDialog
import net.lantevik.core.ui.components.GameResultDialog
import net.lantevik.sudoku.game.SudokuDifficulty
import net.lantevik.sudoku.game.SudokuGameState
import net.lantevik.sudoku.game.SudokuStatus
import net.lantevik.sudoku.ui.SudokuPuzzleMode
import net.lantevik.sudoku.ui.SudokuStats
import net.lantevik.sudoku.ui.SudokuViewModel

/**
 * Compile-time constants; the title here is not used by the screen, which spells out the same text
 * in its top bar and help dialog, so a rename must touch all of them.
 */
object SudokuFeature {
    const val route: String = "sudoku"
    const val title: String = "Sudoku"
}

@Composable
fun SudokuRoute(onBack: () -> Unit) {
    // The factory takes an Application, so the application context is cast; the as cast throws
    // ClassCastException if that context is not an Application.
    val application = LocalContext.current.applicationContext as Application
    // viewModel keys the instance to the current ViewModelStoreOwner, so recomposition reuses the
    // same SudokuViewModel instead of building a new one each time.
    SudokuScreen(onBack = onBack, viewModel = viewModel(factory = SudokuViewModel.factory(application)))
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SudokuScreen(onBack: () -> Unit, viewModel: SudokuViewModel) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new uiState recomposes the screen.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Help visibility lives only here; remember, unlike rememberSaveable, lets it reset to closed
    // when the activity is recreated.
    var showHelp by remember { mutableStateOf(false) }
    // game is null until the view model holds a puzzle; every use below either checks for null or
    // compares through a safe call.
    val game = uiState.game

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Sudoku") },
                navigationIcon = { TextButton(onClick = onBack) { Text("Back") } },
                actions = {
                    TextButton(onClick = { showHelp = true }) { Text("Help") }
                    Text(
                        text = "Time ${formatTime(uiState.elapsedSeconds)}",
                        modifier = Modifier.padding(end = 16.dp),
                        style = MaterialTheme.typography.titleMedium,
                    )
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per difficulty in enum order; while there is no game, the EASY chip
                // shows as selected.
                SudokuDifficulty.entries.forEach { difficulty ->
                    FilterChip(
                        selected = difficulty == (game?.difficulty ?: SudokuDifficulty.EASY),
                        onClick = { viewModel.onDifficultySelected(difficulty) },
                        label = { Text(difficulty.displayName) },
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Selection here comes from uiState.puzzleMode rather than from the game.
                SudokuPuzzleMode.entries.forEach { mode ->
                    FilterChip(
                        selected = mode == uiState.puzzleMode,
                        onClick = { viewModel.onPuzzleModeSelected(mode) },
                        label = { Text(mode.displayName) },
                    )
                }
                // The date label appears only in DAILY mode, after the mode chips in the same row.
                if (uiState.puzzleMode == SudokuPuzzleMode.DAILY) Text("Puzzle of ${uiState.dailyLabel}")
            }

            // The generating flag wins over an existing game, so the old board is hidden while a
            // new one is made; the placeholder keeps the board's square size so the controls below
            // do not shift.
            if (uiState.isGenerating || game == null) {
                Column(
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Text("Generating puzzle…")
                }
            } else {
                // Conflicts reach the board inside the game state regardless of the setting;
                // SudokuCell marks them only when checkMistakes is true.
                SudokuBoard(
                    game = game,
                    checkMistakes = uiState.checkMistakes,
                    onSelectCell = viewModel::onSelectCell,
                )
            }

            // Hint text, when present, shows between the board and the digit pad.
            uiState.hint?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

            // weight(1f) gives each of the nine buttons an equal share of the row, and zero
            // content padding leaves room for the digit on narrow screens.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                (1..9).forEach { digit ->
                    FilledTonalButton(
                        onClick = { viewModel.onDigit(digit) },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Text(digit.toString(), style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = viewModel::onClear) { Text("Erase") }
                OutlinedButton(onClick = viewModel::onHint) { Text("Hint") }
                Button(onClick = viewModel::onRestart) { Text("New game") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // game?.noteMode == true treats a missing game as notes off, because selected
                // needs a non-null Boolean.
                FilterChip(
                    selected = game?.noteMode == true,
                    onClick = viewModel::onToggleNotes,
                    label = { Text("Notes") },
                )
                FilterChip(
                    selected = game?.autoNotesEnabled == true,
                    onClick = viewModel::onToggleAutoNotes,
                    label = { Text("Auto notes") },
                )
                FilterChip(
                    selected = uiState.checkMistakes,
                    onClick = viewModel::onToggleCheckMistakes,
                    label = { Text("Check mistakes") },
                )
            }
            // Stats come from uiState rather than the game, so they show even while a puzzle is
            // being generated.
            StatsCard(stats = uiState.stats)
        }
    }

    // Dismissing only flips the local flag; the view model is not involved.
    if (showHelp) {
        GameHelpDialog(
            gameTitle = "Sudoku",
            goal = "Fill the grid so every row, column and 3x3 box holds the digits 1 to 9 once.",
            howToPlay = listOf(
                "Tap a cell, then a digit to enter it; a digit that clashes in its row, column or box is refused.",
                "Notes writes small candidate digits; Auto notes fills in every candidate.",
                "Erase clears the cell; Hint fills a cell with its digit.",
                "Check mistakes marks digits that clash.",
                "Daily gives everyone the same puzzle for the day.",
            ),
            onDismiss = { showHelp = false },
        )
    }

    // The old won game stays in the state while the next puzzle is generated, so the dialog
    // waits for generation to end.
    if (game != null && !uiState.isGenerating && game.status == SudokuStatus.WON) {
        // The dialog has no dismiss flag of its own and stays while the guard above holds, so it
        // closes only once onRestart leads to generating or to a game that is not WON, or when
        // Back leaves the screen.
        GameResultDialog(
            title = "Solved!",
            message = "You solved the ${game.difficulty.displayName} puzzle in ${formatTime(uiState.elapsedSeconds)}.",
            onPrimary = viewModel::onRestart,
            primaryLabel = "New game",
            onSecondary = onBack,
            secondaryLabel = "Back",
        )
    }
}

/**
 * Builds the 9x9 grid as three rows of three boxes, each a 3x3 block of cells; weight(1f) at every
 * level splits the square evenly, with 2 dp gaps between boxes and 1 dp gaps between cells.
 */
@Composable
private fun SudokuBoard(
    game: SudokuGameState,
    checkMistakes: Boolean,
    onSelectCell: (Int, Int) -> Unit,
) {
    // Thin lines between cells and thick ones between the 3x3 boxes come from the dark background
    // showing through the gaps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .background(Color(0xFF37474F))
            .padding(2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        repeat(3) { boxRow ->
            Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                repeat(3) { boxCol ->
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        repeat(3) { r ->
                            Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                                // Board coordinates come from box and in-box position: boxRow 1
                                // and r 2 give row 5, boxCol 2 and c 0 give col 6, which
                                // SudokuCell turns into index 51.
                                repeat(3) { c ->
                                    SudokuCell(
                                        game = game,
                                        row = boxRow * 3 + r,
                                        col = boxCol * 3 + c,
                                        checkMistakes = checkMistakes,
                                        onClick = onSelectCell,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The RowScope receiver gives access to weight, so the cell can only be placed inside a Row, as
 * SudokuBoard does.
 */
@Composable
private fun RowScope.SudokuCell(
    game: SudokuGameState,
    row: Int,
    col: Int,
    checkMistakes: Boolean,
    onClick: (Int, Int) -> Unit,
) {
    // Row-major index into the 81-entry arrays; row 4, col 7 gives 43.
    val index = row * 9 + col
    val given = game.givens[index] != 0
    val selected = game.selectedIndex == index
    // A clashing cell is flagged only while checkMistakes is on, even though conflicts holds it
    // either way.
    val conflict = checkMistakes && index in game.conflicts
    // Accessibility text names each state that applies, comma-separated, e.g. Given, Selected; it
    // is empty when none applies.
    val state = listOfNotNull(
        "Given".takeIf { given },
        "Selected".takeIf { selected },
        "Conflict".takeIf { conflict },
    ).joinToString()
    // Only one colour can show, so conflict beats selection, which beats given: a selected given
    // cell looks selected.
    val background = when {
        conflict -> Color(0xFFFFCDD2)
        selected -> Color(0xFFBBDEFB)
        given -> Color(0xFFECEFF1)
        else -> Color.White
    }
    // The click reports board coordinates, not the index; the test tag for row 4, col 7 is
    // cell_4_7.
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .background(background)
            .clickable { onClick(row, col) }
            .semantics { stateDescription = state }
            .testTag("cell_${row}_$col"),
        contentAlignment = Alignment.Center,
    ) {
        // 0 marks an empty cell; a placed digit hides any notes the cell still holds.
        val value = game.values[index]
        if (value != 0) {
            Text(
                text = value.toString(),
                color = if (given) Color(0xFF212121) else Color(0xFF1565C0),
                fontWeight = if (given) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.titleLarge,
            )
        } else if (game.notes[index] != 0) {
            // Bit n of the mask stands for note n, laid out 1-9 in a 3x3 grid.
            Column(modifier = Modifier.fillMaxSize()) {
                // noteRow 1 and noteCol 2 give digit 6, shown when bit 6 (value 64) is set; empty
                // strings keep the other slots so each digit stays in its place.
                repeat(3) { noteRow ->
                    Row(modifier = Modifier.weight(1f)) {
                        repeat(3) { noteCol ->
                            val digit = noteRow * 3 + noteCol + 1
                            Text(
                                text = if (game.notes[index] and (1 shl digit) != 0) digit.toString() else "",
                                modifier = Modifier.weight(1f),
                                color = Color(0xFF607D8B),
                                fontSize = 9.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out the stats as text lines in a card; it only reads SudokuStats and has no callbacks.
 */
@Composable
private fun StatsCard(stats: SudokuStats) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Stats", fontWeight = FontWeight.Bold)
            Text("Solved ${stats.totalSolved} (Random ${stats.randomSolved}, Daily ${stats.dailySolved})")
            Text("Daily streak ${stats.currentDailyStreak} (best ${stats.bestDailyStreak})")
            // One entry per difficulty in enum order; a difficulty with no best time shows a dash,
            // e.g. Best times Easy 03:12, Medium -, Hard -.
            Text(
                "Best times " + SudokuDifficulty.entries.joinToString { difficulty ->
                    "${difficulty.displayName} " + (stats.bestTimeSecondsByDifficulty[difficulty]?.let(::formatTime) ?: "-")
                },
            )
        }
    }
}

/**
 * Minutes are not capped at 59: 125 gives 02:05 and 3725 gives 62:05.
 */
private fun formatTime(seconds: Int): String = "%02d:%02d".format(seconds / 60, seconds % 60)

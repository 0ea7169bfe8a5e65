/*
 * Renders the game hub. Eleven click callbacks are each paired with a title, a drawable and an
 * accent color into a list of HubGame values. A two-column lazy grid turns that list into one card
 * per game, placed between a full-width heading and a full-width hint line. Each card forwards
 * taps on its body and on its Play button to the callback it was built with. The screen keeps no
 * state of its own and only reports which game was chosen.
 */
package net.lantevik.numbermatch

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.lantevik.core.R

/**
 * Each callback is passed through to one card and invoked unchanged when that card is tapped, so
 * any navigation happens in the caller.
 */
@Composable
fun MainMenuScreen(
    onNumberMatchClick: () -> Unit,
    onColorBallClick: () -> Unit,
    onSnakeClick: () -> Unit,
    on2048Click: () -> Unit,
    onMinesweeperClick: () -> Unit,
    onSlidingPuzzleClick: () -> Unit,
    onMemoryClick: () -> Unit,
    onArkanoidClick: () -> Unit,
    onTetrisClick: () -> Unit,
    onEmojiCrushClick: () -> Unit,
    onSudokuClick: () -> Unit
) {
    // List order is grid order. Entries fill left then right, row by row, so the eleventh entry,
    // Sudoku, sits alone in the left column of the last card row. The accent color tints both the
    // card border and its bottom overlay.
    val games = listOf(
        HubGame("Number Match", R.drawable.numbermatch, Color(0xFF63B3FF), onNumberMatchClick),
        HubGame("Color Ball", R.drawable.colorball, Color(0xFF6BE7FF), onColorBallClick),
        HubGame("Snake", R.drawable.snake, Color(0xFFB9F6A5), onSnakeClick),
        HubGame("2048", R.drawable.game2048, Color(0xFFFFC872), on2048Click),
        HubGame("Minesweeper", R.drawable.minesweeper, Color(0xFF8CC5FF), onMinesweeperClick),
        HubGame("Sliding Puzzle", R.drawable.slidingpuzzle, Color(0xFF8AF1DA), onSlidingPuzzleClick),
        HubGame("Memory", R.drawable.memory, Color(0xFFD6F6A4), onMemoryClick),
        HubGame("Brick Breaker", R.drawable.arkanoid, Color(0xFF7CCBFF), onArkanoidClick),
        HubGame("Block Stack", R.drawable.tetris, Color(0xFF8DF3FF), onTetrisClick),
        HubGame("Emoji Crush", R.drawable.emojicrush, Color(0xFFFFD58A), onEmojiCrushClick),
        HubGame("Sudoku", R.drawable.sudoku, Color(0xFFFFD36B), onSudokuClick),
    )

    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 14.dp),
        contentPadding = PaddingValues(top = 14.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // GridItemSpan(maxLineSpan) makes the heading fill the whole row, both columns here, so
        // the first card always starts a fresh row.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = "Game Hub",
                    style = MaterialTheme.typography.headlineMedium
                )
                Text(
                    text = "Choose your game",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        // Each list entry gets one grid cell, so eleven games give five full rows plus one
        // half-filled row.
        items(games) { game ->
            HubGameCard(game = game)
        }

        // This also spans both columns, so the hint always sits on its own row below the last
        // card, even when that row has a single card.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                text = "Tap a game card to run it in this single menu.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun HubGameCard(game: HubGame) {
    // The border, the clip and the Card all share this one shape, so their corners round at the
    // same 20dp radius.
    val shape = RoundedCornerShape(20.dp)
    // aspectRatio(0.95f) derives the height from the column width, so a 160dp cell becomes about
    // 168dp tall. clip comes before clickable so the press ripple stays inside the rounded
    // corners. Both clickable and the Play button call the same onClick, so a tap on either starts
    // the game.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.95f)
            .border(
                width = 1.6.dp,
                brush = Brush.linearGradient(
                    colors = listOf(game.accent.copy(alpha = 0.90f), game.accent.copy(alpha = 0.32f))
                ),
                shape = shape
            )
            .clip(shape)
            .clickable(onClick = game.onClick),
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // With SpaceBetween, the first and last children sit on the edges. This small
                // spacer takes the top edge, so the image gets a gap above it like the other
                // children.
                Spacer(modifier = Modifier.size(2.dp))

                // Crop fills the 88dp square even when the drawable has a different aspect ratio,
                // cutting off the overflow instead of letterboxing.
                Image(
                    painter = painterResource(id = game.imageRes),
                    contentDescription = game.title,
                    modifier = Modifier
                        .size(88.dp)
                        .clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop
                )

                // Longer titles wrap onto at most two lines instead of pushing the button out of
                // the fixed-ratio card.
                Text(
                    text = game.title,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleLarge
                )

                Button(onClick = game.onClick, modifier = Modifier.fillMaxWidth()) {
                    Text("Play", style = MaterialTheme.typography.labelLarge)
                }
            }

            // Declared after the Column, so it is drawn on top: a fade from transparent to the
            // accent at 22% alpha toward the bottom. It has no click or pointer modifier, so taps
            // still reach the card and the button beneath.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, game.accent.copy(alpha = 0.22f))
                        )
                    )
            )
        }
    }
}

/*
 * Shows a game's help text (its goal and a bulleted list of controls) in a dialog that fades and
 * scales in and out. The caller's `visible` flag is copied into local state, which drives the
 * animation around the dialog. Closing from the button or from outside the dialog hides it locally
 * first and calls `onDismiss` only after a 150 ms wait.
 */
package net.lantevik.core.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun GameHelpDialog(
    gameTitle: String,
    goal: String,
    howToPlay: List<String>,
    visible: Boolean = true,
    onDismiss: () -> Unit
) {
    // Starting at false and letting the effect below set it means the state changes after the
    // first composition, so the enter animation plays even when `visible` is true from the start.
    var internalVisible by remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled if this composable leaves composition, including a
    // pending delayed `onDismiss`.
    val scope = rememberCoroutineScope()

    // When the caller sets `visible` to false, the exit animation plays without calling
    // `onDismiss`.
    LaunchedEffect(visible) {
        internalVisible = visible
    }

    // Hides the dialog first and reports the dismissal once the exit animation has run.
    fun dismissWithFade() {
        internalVisible = false
        scope.launch {
            // This 150 ms matches the exit tweens below, so the callback runs once the fade and
            // scale-out finish.
            delay(150)
            onDismiss()
        }
    }

    // The fade and scale transitions combined with `+` run together: 170 ms to enter and 150 ms to
    // exit.
    AnimatedVisibility(
        visible = internalVisible,
        enter = fadeIn(animationSpec = tween(170)) +
            scaleIn(animationSpec = tween(170)),
        exit = fadeOut(animationSpec = tween(150)) +
            scaleOut(animationSpec = tween(150))
    ) {
        AlertDialog(
            onDismissRequest = ::dismissWithFade,
            confirmButton = {
                TextButton(
                    onClick = ::dismissWithFade
                ) {
                    Text("Close")
                }
            },
            title = {
                Text(
                    text = "How to Play: $gameTitle"
                )
            },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = "Goal",
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = goal,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = "Controls",
                        fontWeight = FontWeight.SemiBold
                    )
                    // Each entry becomes its own bullet line; an empty list leaves the Controls
                    // heading with nothing under it.
                    howToPlay.forEach { line ->
                        Text(
                            text = "• $line",
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        )
    }
}

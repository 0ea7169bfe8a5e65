/*
 * Shows an end-of-game dialog with a title, a message, a mascot image, optional stats and one or
 * two centred buttons, animated in and out with a combined fade and scale. The caller's visible
 * flag is copied into internal state after composition, so the dialog plays its enter animation
 * even on first show. Either button hides the dialog at once and runs its callback later in a
 * coroutine, so the exit animation can play before the caller reacts.
 */
package net.lantevik.core.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.lantevik.core.R

@Composable
fun GameResultDialog(
    title: String,
    message: String,
    mascotRes: Int = R.drawable.abekadd,
    visible: Boolean = true,
    onPrimary: () -> Unit,
    primaryLabel: String,
    onSecondary: (() -> Unit)? = null,
    secondaryLabel: String? = null,
    stats: (@Composable () -> Unit)? = null
) {
    // Starts false so the first frame is hidden; the effect below then flips it, and
    // AnimatedVisibility sees a false-to-true change and plays the enter animation.
    var internalVisible by remember { mutableStateOf(false) }
    // Outlives the click handler so the delayed callback can still run; Compose cancels it when
    // this composable leaves composition.
    val scope = rememberCoroutineScope()

    // Runs again only when the caller's visible changes. A button hides the dialog through
    // internalVisible alone, so while the caller keeps passing true it stays hidden until visible
    // goes false and back to true.
    LaunchedEffect(visible) { internalVisible = visible }

    // Enter takes 170 ms, growing from zero scale and alpha to full size.
    val enter = fadeIn(animationSpec = tween(170), initialAlpha = 0f) +
        scaleIn(animationSpec = tween(170), initialScale = 0f)
    // Exit takes 150 ms, the same delay dismissWithFade waits before running the button action.
    val exit = fadeOut(animationSpec = tween(150), targetAlpha = 0f) +
        scaleOut(animationSpec = tween(150), targetScale = 0f)

    AnimatedVisibility(visible = internalVisible, enter = enter, exit = exit) {
        // The empty dismiss handler means outside taps and back presses do nothing, so only the
        // buttons can close the dialog.
        AlertDialog(
            onDismissRequest = { /* ignore outside clicks/back */ },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Button(onClick = { dismissWithFade(scope, setVisible = { internalVisible = it }, onPrimary) }) {
                        Text(primaryLabel)
                    }
                }
            },
            dismissButton = {
                if (onSecondary != null && !secondaryLabel.isNullOrBlank()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        TextButton(onClick = { dismissWithFade(scope, setVisible = { internalVisible = it }, onSecondary) }) {
                            Text(secondaryLabel)
                        }
                    }
                }
            },
            title = { Text(title, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center) },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Image(
                        painter = painterResource(id = mascotRes),
                        contentDescription = "Mascot",
                        modifier = Modifier.size(116.dp),
                        contentScale = ContentScale.Fit
                    )
                    Text(message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                    // Optional extra content, composed below the message with the same 10 dp
                    // spacing.
                    stats?.invoke()
                }
            }
        )
    }
}

// Hides the dialog first and runs the action once the exit animation has had time to finish.
private fun dismissWithFade(scope: CoroutineScope, setVisible: (Boolean) -> Unit, action: () -> Unit) {
    // Setting false starts the 150 ms exit animation; the action waits the same 150 ms, so the
    // caller's reaction does not cut the animation short.
    setVisible(false)
    scope.launch {
        delay(150)
        action()
    }
}

/*
 * Plays a brief horizontal shake plus a fading flash, both scaled by the combo effect strength, on
 * animatables the caller supplies.
 */
package net.lantevik.emojicrush

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import net.lantevik.emojicrush.ui.EmojiCrushUiState

internal suspend fun comboShakeAnimation(
    state: EmojiCrushUiState,
    maxShakePx: Float,
    flashAlpha: Animatable<Float, AnimationVector1D>,
    shakeX: Animatable<Float, AnimationVector1D>
) {
    val strength = state.comboFxStrength.coerceIn(0f, 0.4f)
    // Strength is clamped to 0..0.4, and zero skips everything.
    if (strength <= 0f) return
    // At strength 0.4 the amplitude is 1.19 times maxShakePx, and at 0.1 it is 0.71 times.
    val amplitude = maxShakePx * (0.55f + strength * 1.6f)
    flashAlpha.snapTo(strength)
    shakeX.snapTo(0f)
    // Each animateTo suspends until done, so the flash holds for the whole 186 ms shake before
    // fading.
    shakeX.animateTo(-amplitude, tween(durationMillis = 38))
    shakeX.animateTo(amplitude, tween(durationMillis = 38))
    shakeX.animateTo(-amplitude * 0.7f, tween(durationMillis = 34))
    shakeX.animateTo(amplitude * 0.45f, tween(durationMillis = 34))
    shakeX.animateTo(0f, tween(durationMillis = 42))
    flashAlpha.animateTo(0f, tween(durationMillis = 280))
}

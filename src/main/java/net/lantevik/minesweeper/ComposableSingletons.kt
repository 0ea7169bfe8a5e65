/*
 * Holds the app's fixed composable pieces: the title, dialog texts, button labels and two icons
 * drawn on a Canvas. The labels are receivers on RowScope so they can be passed where a row-shaped
 * slot is expected, and the icons on BoxWithConstraintsScope for a box slot. Each icon sizes
 * itself as a fraction of its parent and places every shape as a fraction of its own canvas, so it
 * scales with the cell it fills.
 */
package net.lantevik.minesweeper

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Kotlin creates an object's properties once, on first access, so every caller shares the same
 * lambda instances.
 */
internal object ComposableSingletons {
    val titleText: @Composable () -> Unit = {
        Text("Minesweeper")
    }

    val backLabel: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    val helpLabel: @Composable RowScope.() -> Unit = {
        Text("?")
    }

    val changeLabel: @Composable RowScope.() -> Unit = {
        Text("Change")
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val changeDifficultyTitle: @Composable () -> Unit = {
        Text("Change difficulty?")
    }

    val resetWarningText: @Composable () -> Unit = {
        Text("Current game will be reset.")
    }

    val okLabel: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    val restartLabel: @Composable RowScope.() -> Unit = {
        Text("Restart")
    }

    val flagIcon: @Composable BoxWithConstraintsScope.() -> Unit = {
        // Flag icon: pole, triangular pennant and a base.
        Canvas(modifier = Modifier.fillMaxSize(0.65f)) {
            val poleX = size.width * 0.32f
            val poleTop = size.height * 0.2f
            val poleBottom = size.height * 0.85f

            drawLine(
                color = Color(0xFF37474F),
                start = Offset(poleX, poleTop),
                end = Offset(poleX, poleBottom),
                strokeWidth = size.width * 0.08f,
            )

            // On a 100x100 canvas the pennant runs from (32,23) on the pole out to the tip at
            // (78,32) and back to the pole at (32,48).
            val flagPath = Path().apply {
                moveTo(poleX, poleTop + size.height * 0.03f)
                lineTo(size.width * 0.78f, size.height * 0.32f)
                lineTo(poleX, size.height * 0.48f)
                close()
            }
            drawPath(path = flagPath, color = Color(0xFFD32F2F))
            // The base spans x 20 to 48 and y 84 to 90, which covers the pole's foot at y 85.
            drawRect(
                color = Color(0xFF455A64),
                topLeft = Offset(size.width * 0.2f, size.height * 0.84f),
                size = Size(size.width * 0.28f, size.height * 0.06f),
            )
            // The dark outline is drawn after the fill and the base so it stays visible on top of
            // them.
            drawPath(path = flagPath, color = Color(0xFF8E0000), style = Stroke(width = size.width * 0.03f))
        }
    }

    val mineIcon: @Composable BoxWithConstraintsScope.() -> Unit = {
        // Bomb icon with a lit fuse.
        Canvas(modifier = Modifier.fillMaxSize(0.68f)) {
            // The centre sits below the middle to leave room above the body for the fuse and
            // spark.
            val center = Offset(size.width * 0.5f, size.height * 0.58f)
            // Using the smaller side keeps the body inside a non-square canvas.
            val radius = size.minDimension * 0.24f

            drawCircle(color = Color(0xFF263238), radius = radius, center = center)
            drawCircle(
                color = Color(0xFF455A64),
                radius = radius * 0.45f,
                center = Offset(center.x - radius * 0.2f, center.y - 0.2f * radius),
            )
            // With radius 24 on a 100x100 canvas, the fuse runs from (50,34) up to (64.4,23.2).
            drawLine(
                color = Color(0xFF212121),
                start = Offset(center.x, center.y - radius),
                end = Offset(center.x + radius * 0.6f, center.y - radius * 1.45f),
                strokeWidth = size.width * 0.05f,
            )
            drawCircle(
                color = Color(0xFFFFC107),
                radius = radius * 0.16f,
                center = Offset(center.x + radius * 0.66f, center.y - radius * 1.5f),
            )

            val sparkCenter = Offset(center.x + radius * 0.66f, center.y - radius * 1.5f)
            val sparkLength = radius * 0.38f
            // Eight rays at 45° steps each run from 45% to 100% of sparkLength, so they begin at
            // 0.171 radius, just outside the 0.16-radius glow dot.
            repeat(8) { index ->
                val angle = (PI * 2.0 * index / 8.0).toFloat()
                val start = Offset(
                    sparkCenter.x + cos(angle) * sparkLength * 0.45f,
                    sparkCenter.y + sin(angle) * sparkLength * 0.45f,
                )
                val end = Offset(
                    sparkCenter.x + cos(angle) * sparkLength,
                    sparkCenter.y + sin(angle) * sparkLength,
                )
                drawLine(
                    color = Color(0xFFFFEB3B),
                    start = start,
                    end = end,
                    strokeWidth = size.width * 0.03f,
                )
            }
        }
    }
}

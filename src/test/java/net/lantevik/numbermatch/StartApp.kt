/*
 * Launches MainActivity, waits until the hub title is displayed, then draws the activity's decor
 * view into a bitmap and writes it to target/hub.png, printing the absolute path. NATIVE graphics
 * mode has Robolectric render real pixels, so the PNG shows the laid-out hub rather than a blank
 * image.
 */
package net.lantevik.numbermatch

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches MainActivity under Robolectric (the Android host here) and writes what the
 * screen shows to target/hub.png. Run it with the command in README.md.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.onNodeWithText("Game Hub").assertIsDisplayed()
        // View drawing must happen on the UI thread.
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            // The bitmap takes the decor view's laid-out pixel size, so the 411x1400dp qualifier
            // together with the screen density sets the image size.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/hub.png")
            file.parentFile?.mkdirs()
            // `use` closes the stream even if compress throws; for PNG, which is lossless, the
            // quality argument of 100 is ignored.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Wrote ${file.absolutePath}")
        }
    }
}

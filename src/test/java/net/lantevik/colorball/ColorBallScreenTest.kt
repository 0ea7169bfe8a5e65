/*
 * Tests the Color Ball screen by writing a board into the colorball_progress SharedPreferences,
 * opening the game from the hub and reading the saved board back after taps. In the saved form,
 * tubes are separated by semicolons and the balls in a tube by commas, with each ball stored as a
 * colour ordinal. So 0;1; is one red tube, one blue tube and an empty tube. The game saves its
 * board after changes, and most assertions compare that saved string.
 */
package net.lantevik.colorball

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.lantevik.numbermatch.MainActivity
import net.lantevik.numbermatch.openGame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ColorBallScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val prefs get() = rule.activity.getSharedPreferences("colorball_progress", Context.MODE_PRIVATE)
    private val savedTubes get() = prefs.getString("tubes", null)

    /** Saves a board of capacity 3 (ordinals 0 = red, 1 = blue) and opens the game on it. */
    private fun open(tubes: String? = null, caps: String = "3,3,3", level: Int = 1) {
        if (tubes != null) {
            // commit stores the values synchronously, so they are in place before the game opens;
            // level, capacity 3 and two colours are saved along with the tubes.
            prefs.edit().putInt("level_number", level).putInt("spec_capacity", 3).putInt("spec_color_count", 2)
                .putString("tubes", tubes).putString("tube_capacities", caps).commit()
        }
        // Robolectric keeps statics between tests, and this factory keeps the first test's
        // Application (and so its SharedPreferences) for every later AndroidViewModel.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        openGame(rule, "Color Ball")
    }

    private fun tapTubes(vararg indices: Int) {
        // Tubes are the clickable nodes without text, which leaves out the labelled buttons; index
        // n is the n-th such node.
        val tubes = rule.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
        indices.forEach { tubes[it].performClick() }
        rule.waitForIdle()
    }

    @Test
    fun startDealsALevelAndSavesItAtOnce() {
        open()
        val capacity = prefs.getInt("spec_capacity", 0)
        rule.onNodeWithText("Level 1  •  Tube height $capacity").assertIsDisplayed()
        // Splitting on both separators and dropping the empty parts counts the balls, e.g.
        // capacity 3 with 2 colours gives 6.
        val balls = savedTubes!!.split(";", ",").count { it.isNotEmpty() }
        assertEquals(capacity * prefs.getInt("spec_color_count", 0), balls)
    }

    @Test
    fun tappingASelectedTubeDeselectsIt() {
        open("0;;")
        // The second tap on tube 0 cancels the selection, so the tap on empty tube 1 moves nothing
        // and the board stays 0;;.
        tapTubes(0, 0, 1)
        assertEquals("0;;", savedTubes)
        tapTubes(0, 1)
        assertEquals(";0;", savedTubes)
    }

    @Test
    fun ballMovesOntoSameColourAndOntoEmptyTube() {
        open("0;0;")
        // Red onto red stacks to ;0,0;, and the top red then moves onto the empty third tube,
        // giving ;0;0.
        tapTubes(0, 1)
        assertEquals(";0,0;", savedTubes)
        tapTubes(1, 2)
        assertEquals(";0;0", savedTubes)
    }

    @Test
    fun invalidMoveShowsMessage() {
        open("0;1;")
        // Red onto blue is refused: a message shows and the saved board stays as it was.
        tapTubes(0, 1)
        rule.onNodeWithText("Invalid move").assertExists()
        assertEquals("0;1;", savedTubes)
    }

    @Test
    fun helperTubeAddsASlotEachPressUpToFullHeight() {
        open("0;1;")
        // Each press adds capacity to a fourth, empty tube: 1, 2, then 3, the height saved in
        // open. A fourth press changes nothing and shows the full-height message.
        listOf("3,3,3,1", "3,3,3,2", "3,3,3,3", "3,3,3,3").forEach {
            rule.onNodeWithText("Help Tube").performClick()
            rule.waitForIdle()
            assertEquals(it, prefs.getString("tube_capacities", null))
        }
        assertEquals("0;1;;", savedTubes)
        rule.onNodeWithText("Helper tube is already full height").assertExists()
    }

    @Test
    fun resetDealsANewLayout() {
        // Four tubes hold 3 red and 3 blue balls; after Reset the layout differs but still holds 6
        // balls.
        open("0,1;1,0;0;1", caps = "3,3,3,3")
        rule.onNodeWithText("Reset").performClick()
        rule.waitForIdle()
        val tubes = savedTubes!!
        assertNotEquals("0,1;1,0;0;1", tubes)
        assertEquals(6, tubes.split(";", ",").count { it.isNotEmpty() })
    }

    @Test
    fun solvedBoardOpensDialogAndOkGoesToNextLevel() {
        // The red ball from tube 1 joins the two in tube 0 and fills a capacity-3 tube, which
        // solves the level; the dialog is looked for after 2.5 s.
        open("0,0;0;", level = 4)
        tapTubes(1, 0)
        rule.mainClock.advanceTimeBy(2500)
        rule.onNodeWithText("Level solved!").assertIsDisplayed()
        rule.onNodeWithText("OK").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Level solved!").assertDoesNotExist()
        rule.onNodeWithText("Level 5  •", substring = true).assertIsDisplayed()
        assertEquals(5, prefs.getInt("level_number", 0))
        assertNotEquals(";0,0,0;", savedTubes)
    }

    @Test
    fun progressSurvivesANewViewModel() {
        // Level 7 and one move are saved, the screen is left, and open() with no board builds a
        // fresh view model that must load both back.
        open("0;0;", level = 7)
        rule.onNodeWithText("Level 7  •  Tube height 3").assertIsDisplayed()
        tapTubes(0, 1)
        rule.onNodeWithText("Back").performClick()
        rule.waitForIdle()
        open()
        rule.onNodeWithText("Level 7  •  Tube height 3").assertIsDisplayed()
        assertEquals(";0,0;", savedTubes)
    }

    @Test
    fun helpOpensTheHelpDialog() {
        open()
        rule.onNodeWithText("Help").performClick()
        rule.onNodeWithText("How to Play: Color Ball Puzzle").assertIsDisplayed()
    }

    @Test
    fun backReturnsToHub() {
        open()
        rule.onNodeWithText(ColorBallFeature.title).assertIsDisplayed()
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("Game Hub").assertIsDisplayed()
    }
}

/*
 * Checks the hub that MainActivity opens with under Robolectric: eleven game cards, each with a
 * title and an image whose content description is that title, laid out in the order of `titles`,
 * and one Play button per card. It also checks that a card or its Play button opens a game screen,
 * and that both the on-screen Back button and system back return to the hub. The 1300dp-tall
 * screen from `@Config` is what lets every card be asserted displayed without scrolling.
 */
package net.lantevik.numbermatch

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1300dp")
class HubTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The list order is the expected reading order of the grid: left to right, then top to bottom.
     */
    private val titles = listOf(
        "Number Match", "Color Ball", "Snake", "2048", "Minesweeper", "Sliding Puzzle",
        "Memory", "Brick Breaker", "Block Stack", "Emoji Crush", "Sudoku"
    )

    @Test
    fun hubShowsElevenCardsWithImagesInGridOrder() {
        rule.onNodeWithText("Game Hub").assertIsDisplayed()
        val bounds = titles.map {
            rule.onNodeWithText(it).assertIsDisplayed()
            rule.onNodeWithContentDescription(it).assertIsDisplayed().getUnclippedBoundsInRoot()
        }
        // Sorting card indices by top edge, then by left edge, gives the order a reader meets
        // them. Cards sharing a top edge are ordered by left edge. The result equals 0..10 only
        // when the screen order matches the list.
        val gridOrder = titles.indices.sortedWith(compareBy({ bounds[it].top }, { bounds[it].left }))
        assertEquals(titles.indices.toList(), gridOrder)
        assertEquals(11, rule.onAllNodesWithText("Play").fetchSemanticsNodes().size)
    }

    @Test
    fun cardOpensItsGameAndBackReturnsToHub() {
        // Any text containing "Best" is taken as the sign that a game screen has replaced the hub.
        rule.onNodeWithText("2048").performClick()
        rule.onNodeWithText("Game Hub").assertDoesNotExist()
        rule.onNodeWithText("Best", substring = true).assertExists()
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("Game Hub").assertIsDisplayed()
    }

    @Test
    fun playButtonOpensItsGameAndSystemBackReturnsToHub() {
        // Index 3 is the fourth Play button, and the same "Best" check as for the 2048 card is
        // expected after it.
        rule.onAllNodesWithText("Play")[3].performClick()
        rule.onNodeWithText("Game Hub").assertDoesNotExist()
        rule.onNodeWithText("Best", substring = true).assertExists()
        // This goes through the system back path rather than the on-screen Back button used in the
        // test above.
        Espresso.pressBack()
        rule.onNodeWithText("Game Hub").assertIsDisplayed()
    }
}

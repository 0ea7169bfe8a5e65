package net.lantevik.numbermatch

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode

/** Opens a game from the hub as a user does: scrolls the grid to the card's title and taps it. */
fun openGame(rule: ComposeTestRule, title: String) {
    rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))
    rule.onNodeWithText(title).performClick()
    rule.waitForIdle()
}

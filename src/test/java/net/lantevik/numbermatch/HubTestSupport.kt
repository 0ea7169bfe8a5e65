package net.lantevik.numbermatch

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore

/** Opens a game from the hub as a user does: scrolls the grid to the card's title and taps it. */
fun openGame(rule: ComposeTestRule, title: String) {
    rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))
    rule.onNodeWithText(title).performClick()
    rule.waitForIdle()
}

/** The ViewModel that the open game's screen got from its navigation back stack entry. */
inline fun <reified T : ViewModel> ComponentActivity.gameViewModel(): T {
    val nav = viewModelStore.keys().mapNotNull { viewModelStore[it] }.single { it.javaClass.simpleName == "NavControllerViewModel" }
    @Suppress("UNCHECKED_CAST")
    val stores = nav.javaClass.getDeclaredField("viewModelStores").apply { isAccessible = true }.get(nav) as Map<String, ViewModelStore>
    return stores.values.flatMap { s -> s.keys().mapNotNull { s[it] } }.filterIsInstance<T>().single()
}

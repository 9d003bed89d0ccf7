/*
 * Checks a first launch: tapping the intro's Got it reveals Home, and Home's scrollable content
 * reaches a line containing TEMP has cleared.
 */
package app.temp.prototype

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    /**
     * Runs before the rule property is set up, since Kotlin runs initializers in declaration
     * order.
     */
    init { freshApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstRunShowsTheIntroThenHome() {
        rule.onNodeWithText("Got it").performClick()
        rule.onNodeWithText("Your TEMP files").assertExists()
        // performScrollToNode fails when no node matches, so this also asserts that the line
        // exists.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("TEMP has cleared", substring = true))
    }
}

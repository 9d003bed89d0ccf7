package app.temp.prototype.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.temp.core.Origin
import app.temp.prototype.MainActivity
import app.temp.prototype.freshApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Each screen opens from Home and its controls reach the view model. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScreensTest {
    private val app = freshApp()

    init {
        // Intro already seen, and one file in TEMP before the activity starts.
        app.getSharedPreferences("temp-ui", Context.MODE_PRIVATE).edit().putBoolean("intro_seen", true).commit()
        app.repository.importStream("notes.txt", "text/plain", Origin.IMPORTED, null, 5, { "hello".byteInputStream() })
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun homeShowsTheFiles() {
        rule.onNodeWithText("Your TEMP files").assertExists()
        rule.onNodeWithText("notes.txt").assertExists()
    }

    @Test
    fun settingsThemeButtonCyclesTheTheme() {
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Theme: System").performClick()
        rule.onNodeWithText("Theme: Dark").assertExists()
    }

    @Test
    fun goneShowsARemovedFileWithRestore() {
        rule.onNodeWithText("Remove").performClick()
        waitFor("1 recoverable file")
        rule.onNodeWithText("Recently Gone").performClick()
        rule.onNodeWithText("notes.txt").assertExists()
        rule.onNodeWithText("Restore").performClick()
        waitFor("Restored")
    }

    @Test
    fun sessionShowsAfterStartingOne() {
        rule.onNodeWithText("Start a session").performClick()
        waitFor("End session")
        rule.onNodeWithText("Temp session").assertExists()
    }

    @Test
    fun openStartsAChooser() {
        rule.onNodeWithText("Open").performClick()
        rule.waitForIdle()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rule.activity).nextStartedActivity?.action)
    }
}

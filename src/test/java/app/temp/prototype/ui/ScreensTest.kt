/*
 * Drives MainActivity through Compose test nodes. It starts from one imported file and an intro
 * already marked as seen, and checks that each screen's buttons change both the visible text and
 * the repository or preferences behind it. Setup in init must happen before the Compose rule
 * launches the activity, because Home reads the intro flag and the file list at start. Some tests
 * add files after launch and then pause and resume the activity so that Home reloads. Failure
 * tests put a directory where the vault's temporary index file goes, so that the index write
 * throws and the error text shows up on screen.
 */
package app.temp.prototype.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import app.temp.core.FileStatus
import app.temp.core.Origin
import app.temp.core.RecordAudio
import app.temp.prototype.MainActivity
import app.temp.prototype.capture.CapturePrefs
import app.temp.prototype.freshApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import app.temp.stubs.StubMediaProvider
import org.robolectric.Robolectric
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

    /**
     * Field initialisers and init run when JUnit builds the test instance, before the rule starts
     * the activity; commit() writes the flag synchronously, so it is already stored by then.
     */
    init {
        // Intro already seen, and one file in TEMP before the activity starts.
        app.getSharedPreferences("temp-ui", Context.MODE_PRIVATE).edit().putBoolean("intro_seen", true).commit()
        // The 5 is the byte length of "hello".
        app.repository.importStream("notes.txt", "text/plain", Origin.IMPORTED, null, 5, { "hello".byteInputStream() })
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to ten seconds and passes once any node shows the exact text; unlike
     * onNodeWithText, it does not fail when several nodes match.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun settingsThemeButtonCyclesTheTheme() {
        rule.onNodeWithText("Settings").performClick()
        // One click moves the theme one step on, from System to Dark.
        rule.onNodeWithText("Theme: System").performClick()
        rule.onNodeWithText("Theme: Dark").assertExists()
    }

    @Test
    fun goneShowsARemovedFileWithRestore() {
        // Home offers Remove for the single file imported in init.
        rule.onNodeWithText("Remove").performClick()
        waitFor("1 recoverable file")
        rule.onNodeWithText("Recently Gone").performClick()
        rule.onNodeWithText("notes.txt").assertExists()
        rule.onNodeWithText("Restore").performClick()
        waitFor("Restored")
    }

    @Test
    fun removeAndRestoreThatFailSaySo() {
        // A folder in the place of the index's temporary file makes the next write fail.
        val blocker = java.io.File(app.filesDir, "temp-owned/vault.json.tmp").apply { mkdirs() }
        // Matched as a substring, because the exception message shown for the failed write may
        // carry more text around it.
        val failed = { rule.onAllNodes(hasText("Is a directory", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Remove").performClick()
        rule.waitUntil(10_000, failed)
        // A failed remove must not also report success.
        rule.onNodeWithText("Moved to Recently Gone").assertDoesNotExist()
        // The directory is empty, so delete() removes it and the next index write can succeed.
        blocker.delete()
        rule.onNodeWithText("Remove").performClick()
        waitFor("1 recoverable file")
        // Putting the blocker back makes the restore's index write fail in its turn.
        blocker.mkdirs()
        rule.onNodeWithText("Recently Gone").performClick()
        rule.onNodeWithText("Restore").performClick()
        rule.waitUntil(10_000) { failed() && rule.onAllNodes(hasText("Restored")).fetchSemanticsNodes().isEmpty() }
        // After the failed restore the file must still be marked gone in the repository, not only
        // on screen.
        assertEquals(FileStatus.GONE, app.repository.state().files.single().status)
    }

    @Test
    fun sessionEndsKeepingTheTickedFile() {
        // Keeping a file at the end of a session exports it through the media provider, so the
        // stub has to be registered first.
        Robolectric.setupContentProvider(StubMediaProvider::class.java, "media")
        rule.onNodeWithText("Start a session").performClick()
        waitFor("End session")
        rule.onNodeWithText("Temp session").assertExists()
        // Files that arrive while the session runs join it.
        for (name in listOf("a.png", "b.png")) {
            app.repository.importStream(name, "image/png", Origin.FIRST, null, 1, { "x".byteInputStream() })
        }
        // Pausing and resuming the activity makes Home reload, so the two files imported behind
        // its back join the session.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("a.png")
        // Clicking a file in the session ticks it to be kept; b.png is left unticked.
        rule.onNodeWithText("a.png").performClick()
        rule.onNodeWithText("End session").performClick()
        waitFor("Kept 1. Moved 1 to Recently Gone.")
        val files = app.repository.state().files
        assertEquals(listOf("b.png"), files.filter { it.status == FileStatus.GONE }.map { it.name })
        // The kept file leaves TEMP completely, while the unticked one stays as a gone file.
        assertEquals(null, files.firstOrNull { it.name == "a.png" })
    }

    @Test
    fun galleryTileOpensItsPreview() {
        // A real 40 by 30 blue PNG, so the preview has image bytes it can decode.
        val png = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .apply { eraseColor(android.graphics.Color.BLUE) }.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        app.repository.importStream("sky.png", "image/png", Origin.FIRST, null, png.size.toLong(), { png.inputStream() })
        // Coming back to the app runs maintenance, which refreshes what Home shows.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Pictures & videos").performClick()
        waitFor("sky.png")
        rule.onNodeWithText("sky.png").performClick()
        // The preview image uses the file's name as its content description; Close must remove it.
        rule.onNodeWithContentDescription("sky.png").assertExists()
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithContentDescription("sky.png").assertDoesNotExist()
    }

    @Test
    fun captureHubRemembersTheAudioChoice() {
        rule.onNodeWithText("Capture").performClick()
        // The button steps from None to Microphone, and the assert after it checks that the choice
        // is saved in CapturePrefs.
        rule.onNodeWithText("Audio: None").performClick()
        rule.onNodeWithText("Audio: Microphone").assertExists()
        assertEquals(RecordAudio.MIC, CapturePrefs.audio(app))
    }

    @Test
    fun openStartsAChooser() {
        rule.onNodeWithText("Open").performClick()
        rule.waitForIdle()
        // Open does not start the viewer directly but wraps its intent in a system chooser, which
        // is the next activity the shadow records.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rule.activity).nextStartedActivity?.action)
    }
}

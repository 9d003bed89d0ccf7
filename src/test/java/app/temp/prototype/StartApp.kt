/*
 * Launches MainActivity under Robolectric with an intent built from system properties, taps the
 * named controls, and then plays the system's part by creating and starting each recorded
 * TempTransferService so that transfers really run. After the transfers settle, it prints every
 * Text and EditableText value from the unmerged semantics tree and draws the decor view into a
 * PNG. The compose rule is empty, so the activity comes from ActivityScenario. Started services
 * are drained only after the taps, because a tap can be what starts one.
 */
package app.temp.prototype

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import app.temp.prototype.transfer.TempTransferService
import app.temp.prototype.transfer.TransferCenter
import app.temp.prototype.transfer.TransferState
import app.temp.stubs.StubMediaProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): runs the app as Android would, from the manifest's TempApplication
 * and MainActivity, optionally as another app's share (-Dtemp.file=PATH or -Dtemp.text=TEXT),
 * -Dtemp.tap="A|B" taps those controls first (e.g. "Got it|1 hour": the intro, then the expiry that
 * confirms a share), acts as the system
 * for the services the app starts, prints the text on the screen and writes target/screen.png.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    /**
     * An empty compose rule finds whatever activity ActivityScenario launched, so start can build
     * its own launch intent instead of using a fixed one.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /** Android would run the services that the app starts; Robolectric only records them. */
    private fun runStartedServices(app: TempApplication) {
        // One minute in all for jobs to leave STARTING or RUNNING; the polling loop stops at this
        // deadline even if a job never finishes.
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            // Each call pops one recorded start, so this loop ends once every start intent has
            // been consumed; starts of other services are popped and left unhandled.
            val started = shadowOf(app).nextStartedService ?: break
            if (started.component?.className == TempTransferService::class.java.name) {
                // Create and then startCommand, the order Android uses, with the recorded intent
                // so the service sees the extras the app put in.
                Robolectric.buildService(TempTransferService::class.java, started).create().startCommand(0, 1)
            }
        }
        // Polls TransferCenter's job list every 50 ms while any job is still STARTING or RUNNING.
        while (System.currentTimeMillis() < deadline && TransferCenter.jobs.value.any {
                it.state == TransferState.STARTING || it.state == TransferState.RUNNING
            }) Thread.sleep(50)
        // A fixed pause after the jobs settle, before the screen is idled and read.
        Thread.sleep(600)
    }

    @Test
    fun start() {
        freshApp()
        // Registers StubMediaProvider under MediaStore's media authority, so the app's MediaStore
        // writes land in the stub.
        Robolectric.setupContentProvider(StubMediaProvider::class.java, "media")
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<TempApplication>()
        // A missing property becomes an empty string, which the when below treats as not given;
        // temp.file wins when both temp.file and temp.text are set.
        val file = System.getProperty("temp.file").orEmpty()
        val text = System.getProperty("temp.text").orEmpty()
        val intent = when {
            file.isNotBlank() -> Intent(Intent.ACTION_SEND).setType("*/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(file).absoluteFile))
            text.isNotBlank() -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }.setClass(app, MainActivity::class.java)
        // use closes the scenario, and so the activity, only after the screen has been written.
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            rule.waitForIdle()
            // Taps run in order by exact text, waiting for idle after each; "Got it|1 hour" splits
            // into "Got it" then "1 hour", and the empty pieces from a leading, trailing or
            // doubled bar are dropped.
            System.getProperty("temp.tap").orEmpty().split('|').filter { it.isNotBlank() }.forEach {
                rule.onNodeWithText(it).performClick(); rule.waitForIdle()
            }
            // Services run only after the taps, since a tap such as a share's expiry can be what
            // starts one.
            runStartedServices(app)
            rule.waitForIdle()
            // Int.MAX_VALUE lifts the depth limit so that deeply nested text is printed too.
            val tree = rule.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE)
            // Text values print as '[value]'; the greedy group takes everything from the first '['
            // to the last ']' on one printed line, giving one output line per match.
            Regex("""(?:Text|EditableText) = '\[(.*)]'""").findAll(tree).forEach { println(it.groupValues[1]) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Sized to the laid-out decor view; with the NATIVE graphics mode the draw
                // produces real pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The quality of 100 is ignored for lossless PNG; the target directory must
                // already exist, or opening the stream throws.
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screen written to target/screen.png")
        }
    }
}

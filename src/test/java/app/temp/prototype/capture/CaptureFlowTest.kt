/*
 * Drives screen capture end to end with CaptureDevice.open replaced by a StubScreen factory,
 * acting as Android by building ShotService from each recorded start intent and feeding it start
 * commands with rising ids. One test ends a screenshot session and then a recording session from
 * Home's End and Stop buttons. The other goes from the tile click through the consent result and
 * two ACTION_SHOT commands while the activity is backgrounded, then to a stop and an expiry chosen
 * on the relaunched screen. Because open is shared state, restoreDevice puts ProjectionDevice back
 * after each test.
 */
package app.temp.prototype.capture

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import app.temp.core.CaptureKind
import app.temp.prototype.MainActivity
import app.temp.prototype.freshApp
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * From the quick-settings tile to two screenshots in TEMP and the shot's expiry set from the ring;
 * a capture ended from Home hands off on the same screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CaptureFlowTest {
    /**
     * Made once per test, since JUnit builds a new instance for each test method.
     */
    private val app = freshApp()
    /**
     * One hour in milliseconds, for the expiry range check.
     */
    private val hour = 3_600_000L

    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * CaptureDevice.open is process-wide and each test assigns it, so it is reset whether the test
     * passes or fails.
     */
    @After fun restoreDevice() { CaptureDevice.open = ::ProjectionDevice }

    /**
     * Polls for up to 10 s for any node with exactly this text; waitUntil throws on timeout.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun endingACaptureFromHomeHandsOffAtOnce() {
        // commit writes the flag synchronously, so the activity launched next already skips the
        // intro.
        app.getSharedPreferences("temp-ui", 0).edit().putBoolean("intro_seen", true).commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Android runs the command that Home's End or Stop sends to ShotService.
            fun runSent(service: ServiceController<ShotService>) = service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
            // A single blue frame, so exactly one shot is taken.
            CaptureDevice.open = { _, _, _ -> StubScreen(listOf(Color.BLUE)) }
            ShotService.start(app, CaptureKind.SCREENSHOT, Activity.RESULT_OK, Intent())
            // Start id 1 begins the session; later commands on this controller use higher ids, as
            // Android would.
            val shots = Robolectric.buildService(ShotService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            shots.withIntent(Intent(app, ShotService::class.java).setAction(ShotService.ACTION_SHOT)).startCommand(0, 2)
            // Advances the main looper by one second of virtual time, so that work the shot posted
            // there runs before End is tapped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            rule.onNodeWithText("End").performClick()
            runSent(shots)
            waitFor("1 screenshot TEMP'd")
            // Closes this hand-off before the recording session begins.
            rule.onNodeWithText("Leave as is").performClick()

            // The recording stub yields 2,048 zero bytes as its clip.
            CaptureDevice.open = { _, _, _ -> StubScreen(recording = ByteArray(2_048)) }
            ShotService.start(app, CaptureKind.RECORDING, Activity.RESULT_OK, Intent())
            val recording = Robolectric.buildService(ShotService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            rule.onNodeWithText("Stop").performClick()
            runSent(recording)
            waitFor("Recording TEMP'd")
        }
    }

    @Test fun tileToTwoShotsWithAnHourExpiry() {
        app.getSharedPreferences("temp-ui", 0).edit().putBoolean("intro_seen", true).commit()
        CaptureDevice.open = { _, _, _ -> StubScreen(listOf(Color.BLUE, Color.RED)) }
        // StubQsHost.bindIntent lets the tile bind; onClick records a start of MainActivity, which
        // the next launch uses as its intent.
        Robolectric.buildService(CaptureTileService::class.java, StubQsHost.bindIntent()).create().bind().get().onClick()

        ActivityScenario.launch<MainActivity>(shadowOf(app).nextStartedActivity).use { scenario ->
            waitFor("Quick capture")
            rule.onNodeWithText("Take screenshots").performClick()
            rule.waitForIdle()
            // Android would ask the user for screen-capture consent; the user agrees.
            scenario.onActivity {
                // The consent request was started for a result; answering it with RESULT_OK
                // delivers that result back to the activity.
                val ask = shadowOf(it).nextStartedActivityForResult.intent
                shadowOf(it).receiveResult(ask, Activity.RESULT_OK, Intent())
            }
            val service = Robolectric.buildService(ShotService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            // The user leaves TEMP for the screen to capture.
            scenario.moveToState(Lifecycle.State.CREATED)
            // Start ids 2 and 3 each ask for a shot, taking the blue frame and then the red one.
            for (n in 2..3) {
                service.withIntent(Intent(app, ShotService::class.java).setAction(ShotService.ACTION_SHOT)).startCommand(0, n)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            }
            // stop records a start intent, which is delivered to the same service as id 4 to end
            // the session.
            ShotService.stop(app)
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 4)
        }
        // The user comes back to TEMP (the capture notification opens MainActivity).
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("2 screenshots TEMP'd")
            rule.onNodeWithText("Leave as is").assertExists()
            rule.onNodeWithText("1 hour").performClick()

            // lastExpiry reads the newest screenshot's expiry, or 0 when it has none; the loop
            // polls every 50 ms for up to 10 s until that expiry falls within two hours of now.
            val deadline = System.currentTimeMillis() + 10_000
            fun lastExpiry() = app.repository.state().files.filter { it.name.startsWith("Screenshot ") }
                .maxBy { it.addedAt }.expiresAt ?: 0
            while (System.currentTimeMillis() < deadline && lastExpiry() - System.currentTimeMillis() > 2 * hour) Thread.sleep(50)
            // Accepts 59 to 60 minutes ahead: chosen at time t with expiry t + 3,600,000 and
            // checked 2 s later, the difference is 3,598,000, which is in range.
            assertTrue(lastExpiry() - System.currentTimeMillis() in (hour - 60_000)..hour)
        }
    }
}

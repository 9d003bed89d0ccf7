/*
 * Drives shares through MainActivity with the intro already marked as seen, acting as Android for
 * the transfer service and waiting for the text each step puts on screen. The cases are two files
 * confirmed with an hour's expiry, four large pictures whose thumbnails must appear on Home and in
 * the picture grid, a dismissed share and plain text that store nothing, and a link that fails
 * with 403 and then succeeds through Retry. The optional HttpServer is stopped after each test.
 */
package app.temp.prototype.transfer

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.temp.prototype.MainActivity
import app.temp.prototype.TempApplication
import app.temp.prototype.freshApp
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import kotlin.math.abs

/** Shares reach the vault as the app joins them: MainActivity, TempViewModel, TempTransferService. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShareFlowTest {
    /**
     * Committed synchronously before any launch, so no test sees the intro.
     */
    private val app: TempApplication = freshApp().apply {
        getSharedPreferences("temp-ui", Context.MODE_PRIVATE).edit().putBoolean("intro_seen", true).commit()
    }
    /**
     * Set only by the link test and null elsewhere, so stop skips it.
     */
    private var server: HttpServer? = null

    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun stop() { server?.stop(0) }

    /**
     * setClass targets MainActivity explicitly and keeps the share action and extras.
     */
    private fun open(intent: Intent) = ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java))

    private fun text(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    /** Acts as Android for the transfer service that the app started, then waits for [shown]. */
    private fun runServiceUntil(shown: String) {
        // Takes the next recorded start, the one that the confirming or Retry tap produced.
        val started = shadowOf(app).nextStartedService
        Robolectric.buildService(TempTransferService::class.java, started).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 15_000
        // Polls for text containing shown, advancing the main looper 100 ms each round; after 15 s
        // it fails and lists the transfer jobs to show where they stopped.
        while (rule.onAllNodes(hasText(shown, substring = true)).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < deadline) { "\"$shown\" never showed: ${TransferCenter.jobs.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun twoSharedFilesLandWithTheChosenExpiryAndOneNote() {
        // Each file in the cache dir holds its own name as its text.
        val files = listOf("alpha.txt", "beta.txt").map { File(app.cacheDir, it).apply { writeText(it) } }
        val send = Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map(Uri::fromFile)))
        open(send).use {
            rule.onNodeWithText("2 files shared to TEMP").assertExists()
            rule.onNodeWithText("1 hour").performClick()
            // Taken right after the tap, as the reference point for the hour check.
            val confirmed = System.currentTimeMillis()
            runServiceUntil("✓ 2 files TEMP'd")
            val landed = app.repository.state().files
            assertEquals(setOf("alpha.txt", "beta.txt"), landed.map { it.name }.toSet())
            // Each expiry must be within a minute of confirmation plus one hour: confirmed at t,
            // it must fall strictly between t + 3,540,000 and t + 3,660,000.
            assertTrue(landed.all { abs(it.expiresAt!! - confirmed - 3_600_000) < 60_000 })
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h1200dp-xhdpi")
    fun sharedPicturesShowTheirThumbnailsWithoutLeavingTheScreen() {
        // Large pictures take a while to thumbnail, so the cards are drawn before their thumbnails exist.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4000, 4000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Four copies of the same picture, p1.png to p4.png.
        val files = (1..4).map { File(app.cacheDir, "p$it.png").apply { writeBytes(png) } }
        // Robolectric's native decoder sets itself up on first use: once here, not in four thumbnail threads at once.
        BitmapFactory.decodeFile(files[0].path, BitmapFactory.Options().apply { inJustDecodeBounds = true })
        val send = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map(Uri::fromFile)))
        open(send).use { scenario ->
            fun bluePixels(): Int {
                // A short sleep between redraws gives the thumbnail work time to move on.
                Thread.sleep(20)
                rule.waitForIdle()
                var pixels = IntArray(0)
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    // Copies the drawn screen into an array, row by row.
                    pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
                }
                // Counts strongly blue pixels: blue above 200, with red and green below 60.
                return pixels.count { Color.blue(it) > 200 && Color.red(it) < 60 && Color.green(it) < 60 }
            }
            fun waitForBlue(least: Int) {
                val deadline = System.currentTimeMillis() + 15_000
                // Redraws until enough blue pixels show, and fails after 15 s.
                while (bluePixels() < least) check(System.currentTimeMillis() < deadline) { "thumbnails never showed" }
            }
            rule.onNodeWithText("1 hour").performClick()
            runServiceUntil("✓ 4 files TEMP'd")
            // Four 56 dp thumbnails on Home's cards, then four larger tiles in the grid.
            waitForBlue(4 * 10_000)
            rule.onNodeWithText("Pictures & videos").performClick()
            // The grid tiles are larger, so each must give at least 20,000 blue pixels.
            waitForBlue(4 * 20_000)
        }
    }

    @Test
    fun aCancelledShareAndPlainTextStoreNothing() {
        val send = Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(app.cacheDir, "a.png").apply { writeText("png") }))
        open(send).use {
            // Not now dismisses the share, and the screen then says Not TEMP'd.
            rule.onNodeWithText("Not now").performClick()
            rule.onNodeWithText("Not TEMP'd").assertExists()
        }
        open(text("just some words")).use {
            rule.onNodeWithText("That's text, not a file", substring = true).assertExists()
        }
        assertTrue(app.repository.state().files.isEmpty())
        // No service start was recorded, so no transfer was asked for.
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun aFailedLinkRetriesFromTheRail() {
        var hits = 0
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/flaky") { exchange ->
                // The first try is refused, the retry is served.
                val body = "%PDF-1.4".toByteArray()
                // hits++ == 0 is true only for the first request: it gets 403 with no body, and
                // later requests get the PDF.
                if (hits++ == 0) exchange.sendResponseHeaders(403, -1) else {
                    exchange.responseHeaders.add("Content-Type", "application/pdf")
                    exchange.responseHeaders.add("Content-Disposition", "attachment; filename=\"report.pdf\"")
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    // use closes the body; the close below ends the exchange on both paths.
                    exchange.responseBody.use { it.write(body) }
                }
                exchange.close()
            }
            start()
        }
        // The link sits inside other words, and the 403 text that follows shows it was still
        // picked up and fetched.
        open(text("look http://files.example.test:${server!!.address.port}/flaky")).use {
            runServiceUntil("Source blocked direct access (403)")
            // Retry records a new start, which the next run serves, and this second request gets
            // the PDF.
            rule.onNodeWithText("Retry").performClick()
            runServiceUntil("✓ report.pdf TEMP'd")
            // Only the retry's file is stored, named from its Content-Disposition header.
            assertEquals("report.pdf", app.repository.state().files.single().name)
        }
    }
}

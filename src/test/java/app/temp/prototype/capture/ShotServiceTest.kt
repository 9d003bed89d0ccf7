/*
 * Runs ShotService directly, with a StubScreen as the capture device, and checks what lands in the
 * vault and in the temp-ui prefs. begin installs the stub, stores a one-hour expiry and creates
 * the service from the intent that ShotService.start records. end delivers the stop intent to that
 * same instance and checks that the live session mode is back to NONE. The tests then read the
 * vault's files and the shot_note and shot_expiry_id entries.
 */
package app.temp.prototype.capture

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import app.temp.core.CaptureKind
import app.temp.core.RecordAudio
import app.temp.prototype.data.Vaults
import app.temp.prototype.freshApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShotServiceTest {
    private val app: Application = freshApp()
    private val prefs = app.getSharedPreferences("temp-ui", 0)
    private val hour = 3_600_000L

    /**
     * Puts the real device factory back so the stub does not carry over into other tests.
     */
    @After fun restoreDevice() { CaptureDevice.open = ::ProjectionDevice }

    private fun begin(kind: CaptureKind, screen: StubScreen): ServiceController<ShotService> {
        CaptureDevice.open = { _, _, _ -> screen }
        // Stored before the start, so the captured files get a one-hour expiry.
        CapturePrefs.rememberExpiry(app, hour)
        ShotService.start(app, kind, Activity.RESULT_OK, Intent())
        return Robolectric.buildService(ShotService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun end(service: ServiceController<ShotService>) {
        ShotService.stop(app)
        // Start id 9 only needs to differ from the ids used before it.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 9)
        assertEquals(CaptureMode.NONE, ShotSession.live.value.mode)
    }

    @Test fun screenshotSessionKeepsTwoShotsAndRefusesTheBlackFrame() {
        val service = begin(CaptureKind.SCREENSHOT, StubScreen(listOf(Color.BLUE, Color.BLACK, Color.RED)))
        assertEquals(CaptureMode.SCREENSHOTS, ShotSession.live.value.mode)
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Ids 2 to 4 each take one frame, blue, black and red in turn; only n = 3, the black
        // frame, should mention black in the newest notification's text.
        for (n in 2..4) {
            service.withIntent(Intent(app, ShotService::class.java).setAction(ShotService.ACTION_SHOT)).startCommand(0, n)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // The black frame (the second) is refused, and the notification says so.
            val status = notes.allNotifications.last().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
            assertEquals(n == 3, status.contains("black"))
        }
        // Two of the three frames are kept.
        assertEquals(2, ShotSession.live.value.session.shots)
        end(service)

        val shots = Vaults.get(app).state().files.filter { it.name.startsWith("Screenshot ") }
        assertEquals(2, shots.size)
        assertTrue(shots.all { it.name.endsWith(".jpg") && it.mime == "image/jpeg" && it.expiresAt != null })
        assertEquals("2 screenshots TEMP'd", prefs.getString("shot_note", null))
        // The expiry hand-off points at the newest shot.
        assertEquals(shots.maxBy { it.addedAt }.id, prefs.getString("shot_expiry_id", null))
    }

    @Test fun recordingWithMicLandsWithItsNameAndExpiry() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        CapturePrefs.rememberAudio(app, RecordAudio.MIC)
        // A loud mic read: samples of 0x4000.
        val pcm = ByteArray(512) { if (it % 2 == 1) 0x40 else 0 }
        // The clip's 2,048 bytes count 0 to 255 over and over; its length comes back below as the
        // stored size.
        val service = begin(CaptureKind.RECORDING, StubScreen(pcm = pcm, recording = ByteArray(2_048) { it.toByte() }))
        assertEquals(CaptureMode.RECORDING, ShotSession.live.value.mode)
        end(service)

        val clip = Vaults.get(app).state().files.single { it.name.startsWith("Recording ") }
        assertTrue(clip.name.endsWith(".mp4"))
        assertEquals("video/mp4", clip.mime)
        assertEquals(2_048L, clip.size)
        // The expiry must be within a minute either side of one hour after addedAt.
        assertTrue(clip.expiresAt!! - clip.addedAt in (hour - 60_000)..(hour + 60_000))
        assertEquals("Recording TEMP'd", prefs.getString("shot_note", null))
        assertEquals(clip.id, prefs.getString("shot_expiry_id", null))
    }
}

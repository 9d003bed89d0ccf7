/*
 * Checks that clicking the quick-settings tile, bound through StubQsHost.bindIntent, starts
 * MainActivity in a new task with capture as its kind extra; a start made from a service context
 * needs FLAG_ACTIVITY_NEW_TASK.
 */
package app.temp.prototype.capture

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.temp.prototype.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureTileServiceTest {
    @Test fun clickOpensMainActivityWithTheKind() {
        val app: Application = ApplicationProvider.getApplicationContext()
        Robolectric.buildService(CaptureTileService::class.java, StubQsHost.bindIntent()).create().bind().get().onClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals("capture", opened.getStringExtra(CaptureTileService.EXTRA_KIND))
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}

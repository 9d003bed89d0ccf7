/*
 * Tests three background paths against real app state under Robolectric: a transfer started twice
 * from one source, a transfer job that a restart leaves unfinished, and the expiry alarm. Each
 * test acts through the same entry point the app uses: the transfer service's start command,
 * TransferCenter's persist and restore pair, or a broadcast to ExpiryReceiver. It then polls
 * TransferCenter.jobs or the vault state with waitFor. Because TransferCenter is an object whose
 * jobs outlive a single test, every test gives its source a nanoTime suffix and looks only at its
 * own job.
 */
package app.temp.prototype.transfer

import android.app.Application
import android.content.Intent
import android.net.Uri
import app.temp.core.Origin
import app.temp.prototype.data.Vaults
import app.temp.prototype.freshApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.temp.prototype.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TransferJobsTest {
    private val app: Application = freshApp()

    @Test
    fun theSameSourceTwiceIsAlreadyTemping() {
        val file = File(app.cacheDir, "twice-${System.nanoTime()}.txt").apply { writeText("once") }
        val key = Uri.fromFile(file).toString()
        val notices = mutableListOf<String>()
        // Unconfined runs the collector on this thread up to its first suspension, so it is
        // already subscribed before runService emits anything.
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch {
            TransferCenter.notices.collect { notices += it }
        }
        // Both requests carry the same sourceKey in one start command, so the second one must be
        // turned away while the first is still live.
        runService(List(2) { TransferRequest(key, null, key, imported = false) })
        waitFor { jobFor(key)?.state == TransferState.DONE }
        watcher.cancel()
        assertTrue(notices.any { it.startsWith("Already TEMPing") })
        assertEquals(1, TransferCenter.jobs.value.count { it.sourceKey == key })
    }

    @Test
    fun anUnfinishedJobComesBackAsInterrupted() {
        val url = "https://files.example.test/big-${System.nanoTime()}.zip"
        // The job is begun directly rather than through the service, so nothing ever runs it and
        // it stays unfinished.
        val job = TransferCenter.begin(TransferRequest(null, url, url, imported = false), "big.zip", -1)
        TransferCenter.persistRunning(app)
        // The next process starts with no jobs in memory.
        TransferCenter.dismiss(job.id)
        // Restoring twice must still leave a single job for the url, which single() checks; the
        // unfinished job comes back as failed rather than running.
        TransferCenter.restore(app)
        TransferCenter.restore(app)
        val shown = TransferCenter.jobs.value.single { it.url == url }
        assertEquals(TransferState.FAILED, shown.state)
        assertEquals("Interrupted", shown.message)
    }

    @Test
    fun theExpiryAlarmPurgesAnOverdueFile() {
        val repo = Vaults.get(app)
        val file = repo.importStream(
            "old-${System.nanoTime()}.txt", "text/plain", Origin.FIRST,
            System.currentTimeMillis() - 1_000, 3, { "old".byteInputStream() },
        )
        app.sendBroadcast(Intent(app, ExpiryReceiver::class.java))
        waitFor { repo.state().files.none { it.id == file.id } }
    }

    private fun runService(requests: List<TransferRequest>) {
        val intent = Intent(app, TempTransferService::class.java)
            .putExtra(TempTransferService.EXTRA_REQUESTS, TempTransferService.encode(requests))
        // This runs onCreate and then onStartCommand with flags 0 and start id 1, the way the
        // system starts the service.
        Robolectric.buildService(TempTransferService::class.java, intent).create().startCommand(0, 1)
    }

    private fun jobFor(key: String) = TransferCenter.jobs.value.firstOrNull { it.sourceKey == key }
}

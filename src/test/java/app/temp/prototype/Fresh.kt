/*
 * Test helpers that reset process-wide state through reflection so each Robolectric test starts on
 * its own app, then pump the main looper until background work settles; call freshApp before
 * building view models.
 */
package app.temp.prototype

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.temp.prototype.data.Vaults
import app.temp.prototype.transfer.TransferCenter
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric keeps one class loader across tests, so the process-wide repository would still
 * point at an earlier test's folders: drop it and build this test's own at once, before a thread
 * left over from an earlier test can build one on that test's app. AndroidX's shared
 * AndroidViewModelFactory likewise keeps the first test's app; dropping it gives each test's
 * view model this test's app.
 */
fun freshApp(): TempApplication {
    val app = ApplicationProvider.getApplicationContext<TempApplication>()
    // The field is private, so reflection clears it, with the Vaults object as the receiver.
    Vaults::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(Vaults, null)
    Vaults.get(app)
    // A null receiver works here because _instance is static.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    return app
}

/** Runs the main looper until [check] holds, failing after 15 s with the transfer jobs of the moment. */
fun waitFor(check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!check()) {
        if (System.currentTimeMillis() > deadline) fail("Timed out: ${TransferCenter.jobs.value}")
        // Runs tasks that background threads posted to the main looper; the sleep then gives those
        // threads time to post more before the next check.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

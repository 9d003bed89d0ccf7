package app.temp.prototype

import androidx.test.core.app.ApplicationProvider
import app.temp.prototype.data.Vaults

/**
 * Robolectric keeps one class loader across tests, so the process-wide repository would still
 * point at an earlier test's folders: drop it so this test's app builds its own.
 */
fun freshApp(): TempApplication {
    Vaults::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(Vaults, null)
    return ApplicationProvider.getApplicationContext()
}

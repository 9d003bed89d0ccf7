/*
 * Reads the default expiry in milliseconds from private prefs, one day when nothing is stored.
 */
package app.temp.prototype.transfer

import android.content.Context

/** The default expiry from Settings, as TempViewModel.setExpiry stores it. */
object ExpiryPrefs {
    const val DAY_MS = 86_400_000L

    fun millis(context: Context): Long =
        context.getSharedPreferences("temp-ui", Context.MODE_PRIVATE).getLong("expiry_ms", DAY_MS)
}

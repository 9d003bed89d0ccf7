package app.temp.prototype.data

import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Counts open read descriptors per file id for TEMP's read-only blob provider.
 *
 * Each descriptor's release callback lowers the count, and [open]'s `onQuiet`
 * runs once no reader is left.
 */
object Leases {
    private val counts = ConcurrentHashMap<String, Int>()
    private val handler = Handler(Looper.getMainLooper())

    fun count(id: String): Int = counts[id] ?: 0

    fun busy(): Set<String> = counts.filterValues { it > 0 }.keys

    fun open(file: File, id: String, onQuiet: () -> Unit): ParcelFileDescriptor {
        // The count is raised before opening. If the open fails, the catch below lowers it again.
        counts.merge(id, 1) { old, delta -> old + delta }
        return try {
            ParcelFileDescriptor.open(
                file,
                ParcelFileDescriptor.MODE_READ_ONLY,
                handler,
            ) {
                // The key is removed at zero, so busy() never lists an idle id. A missing key ends
                // at zero rather than going negative.
                val remaining = counts.compute(id) { _, current ->
                    val next = (current ?: 1) - 1
                    if (next <= 0) null else next
                }
                // A null result means this was the last reader for the id.
                if (remaining == null || remaining <= 0) onQuiet()
            }
        } catch (failure: Exception) {
            counts.compute(id) { _, current ->
                val next = (current ?: 1) - 1
                if (next <= 0) null else next
            }
            throw failure
        }
    }
}

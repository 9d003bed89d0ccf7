package app.temp.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Pure helpers for the screen recorder's still + recording frames.
 * A capture whose pixels are all black is treated as blocked rather than saved.
 */
object ShotFrames {
    /** True when every sampled pixel is black — the capture is not a capture. */
    fun looksBlocked(pixels: IntArray): Boolean {
        if (pixels.isEmpty()) return true
        return pixels.all { it shr 16 and 0xFF == 0 && it shr 8 and 0xFF == 0 && it and 0xFF == 0 }
    }

    /** "Screenshot yyyy-MM-dd HH.mm.ss.jpg". [index] > 1 adds a " {index}"
     *  suffix for collisions inside the same second. */
    fun name(now: Long, index: Int = 1): String {
        val stamp = SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(Date(now))
        return if (index <= 1) "Screenshot $stamp.jpg" else "Screenshot $stamp $index.jpg"
    }

    /** "Recording yyyy-MM-dd HH.mm.ss". */
    fun recordingName(now: Long): String =
        "Recording ${
            SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(Date(now))
        }"

}

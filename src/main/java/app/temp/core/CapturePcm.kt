package app.temp.core

import kotlin.math.abs

/**
 * Audio levels for a mic capture's audible/silent check, with no android.* import so the threshold
 * is provable.
 */
object CapturePcm {

    /**
     * Peak absolute amplitude of little-endian 16-bit PCM. [length] bytes starting at 0.
     */
    fun peak(pcm: ByteArray, length: Int): Int {
        var max = 0
        // The end is clamped to the array size and stops one byte short, so an odd trailing byte
        // is skipped.
        val end = minOf(length, pcm.size) - 1
        var i = 0
        while (i < end) {
            // The low byte is masked and the high byte keeps its sign, forming a signed sample.
            val sample = ((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)).toShort()
            // Widening to Int before abs lets -32768 become 32768 instead of overflowing.
            val magnitude = abs(sample.toInt())
            if (magnitude > max) max = magnitude
            i += 2
        }
        return max
    }

    /** Whether a capture's [peak] amplitude is loud enough to call audible. */
    fun heard(peak: Int): Boolean = peak >= 256
}

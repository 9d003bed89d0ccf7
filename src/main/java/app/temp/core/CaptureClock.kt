package app.temp.core

/**
 * The timer clock and status labels for a capture, with no android.* dependency, so the
 * formatting is unit-provable.
 */
object CaptureClock {

    /** Elapsed whole minutes:seconds — "04:37". Negative input counts as zero. */
    fun label(elapsedMs: Long): String {
        // Integer division drops partial seconds, so 999 ms shows "00:00".
        val total = elapsedMs.coerceAtLeast(0) / 1000
        // Minutes never roll into hours: 3,725,000 ms gives 3725 s, shown as "62:05".
        val minutes = total / 60
        val seconds = total % 60
        return "%02d:%02d".format(minutes, seconds)
    }

    /** Status for a running recording. */
    fun recordingStatus(elapsedMs: Long): String = "Recording · ${label(elapsedMs)}"

    /** Status for the shots captured so far. */
    fun shotStatus(count: Int): String = "$count captured"
}

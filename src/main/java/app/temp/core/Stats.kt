package app.temp.core

import kotlin.ranges.coerceAtLeast

/**
 * Pure stats accounting: every function is a pure (stats, input) -> stats transform.
 */
object Stats {
    /** Count one more TEMP-first item. */
    fun temped(stats: TempStats): TempStats =
        stats.copy(temped = stats.temped + 1)

    /** Count one more kept item. */
    fun kept(stats: TempStats): TempStats =
        stats.copy(kept = stats.kept + 1)

    /**
     * Count a departed item. Kept items leave the tally unchanged; an item still
     * ACTIVE counts as expired. Either way its size adds to the not-kept bytes.
     */
    fun departed(stats: TempStats, file: TempFile): TempStats {
        if (file.kept) return stats
        val size = file.size.coerceAtLeast(0L)
        return if (file.status == FileStatus.ACTIVE)
            stats.copy(expired = stats.expired + 1, notKeptBytes = stats.notKeptBytes + size)
        else
            stats.copy(notKeptBytes = stats.notKeptBytes + size)
    }
}

package app.temp.core

/**
 * Whether a virtual-display frame is usable for a shot — at or past the accept time and not blocked —
 * with no android.* dependency so the timing contract lives in one unit-provable place.
 */
object CaptureFrames {

    /**
     * A frame stamped exactly at acceptAt counts. A blocked frame never does.
     */
    fun usable(frameAt: Long, acceptAt: Long, blocked: Boolean): Boolean = frameAt >= acceptAt && !blocked
}

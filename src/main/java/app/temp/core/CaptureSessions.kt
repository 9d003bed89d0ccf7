package app.temp.core

/**
 * The pure session state machine: a session opens, counts shots, and closes. Platform-free for
 * the JUnit tier.
 */
object CaptureSessions {

    /**
     * A negative expiry is clamped to 0, which expiresAt treats as unbounded.
     */
    fun start(expiryMs: Long, kind: CaptureKind): CaptureSessionState =
        CaptureSessionState(active = true, kind = kind, expiryMs = expiryMs.coerceAtLeast(0), shots = 0)

    /** Transitions for a shot the platform confirmed; only an open screenshot session counts it. */
    fun onShot(state: CaptureSessionState): CaptureSessionState =
        if (!state.active || state.kind != CaptureKind.SCREENSHOT) state else state.copy(shots = state.shots + 1)

    /** The expiry deadline from "now", if a bounded session is open. */
    fun expiresAt(state: CaptureSessionState, now: Long): Long? =
        if (state.active && state.expiryMs > 0) now + state.expiryMs else null

    /** Close the session. */
    fun end(state: CaptureSessionState): CaptureSessionState = CaptureSessionState()

    // -- Recording and shot gates --

    /**
     * Recording dimensions: scale to fit [maxLong] on the longer side, then round both down to a
     * multiple of 16, with a 16 floor. Inputs below 16 give 16 x 16. Returns (width, height).
     */
    fun recordSize(width: Int, height: Int, maxLong: Int = 1280): Pair<Int, Int> {
        // Either side below 16 gives 16 x 16, whatever the other side is.
        if (width < 16 || height < 16) return 16 to 16
        val longest = maxOf(width, height)
        // Example: 2560x1444 scales by 0.5 to 1280x722, and rounding down then gives 1280x720.
        val scale = if (longest > maxLong) maxLong.toDouble() / longest else 1.0
        val w = (width * scale).toInt()
        val h = (height * scale).toInt()
        // The 16 floor matters after scaling: 5000x20 scales to 1280x5, so the height becomes 16.
        return (w / 16 * 16).coerceAtLeast(16) to (h / 16 * 16).coerceAtLeast(16)
    }

    /** A recording is worth shipping only if it stopped cleanly and has real bytes behind it. */
    fun acceptRecording(stoppedCleanly: Boolean, bytes: Long): Boolean = stoppedCleanly && bytes > 0

    /** A shot is worth shipping only if it's not blocked and carries real bytes. */
    fun acceptShot(blocked: Boolean, byteCount: Int): Boolean = !blocked && byteCount > 0
}

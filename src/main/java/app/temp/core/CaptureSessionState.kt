package app.temp.core

/** Whether a screenshot session or a recording is open, its expiry window, and shots so far. */
data class CaptureSessionState(
    val active: Boolean = false,
    val kind: CaptureKind? = null,
    val expiryMs: Long = 0,
    val shots: Int = 0,
)

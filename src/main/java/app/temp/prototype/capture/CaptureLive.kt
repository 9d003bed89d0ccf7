package app.temp.prototype.capture

import app.temp.core.CaptureSessionState

/** The live capture as the screens see it: its mode, the core session and when it started. */
data class CaptureLive(
    val mode: CaptureMode = CaptureMode.NONE,
    val session: CaptureSessionState = CaptureSessionState(),
    val startedAt: Long = 0L,
)

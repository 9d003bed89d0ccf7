package app.temp.prototype.ui

import androidx.compose.runtime.Composable
import app.temp.prototype.capture.CaptureLive

/** Composable content lambda from TempScreens. */
internal class ReviewBodyLambda(
    private val capture: CaptureLive,
    private val expiryChosen: Boolean,
    private val audioChosen: Boolean,
    private val expiryMs: Long,
    private val audioWire: String,
    private val onBack: () -> Any?,
    private val onScreenshots: () -> Any?,
    private val onRecord: () -> Any?,
    private val onCycleAudio: () -> Any?,
    private val onExpiry: (Any?) -> Any?,
    private val onEndCapture: () -> Any?,
    private val onStopRecording: () -> Any?,
    private val slot0: Int,
    private val slot1: Int,
) {
    /**
     * expiryChosen and audioChosen are both Boolean and the actions share one type, so a swap
     * compiles silently. Keep the order matching reviewBody.
     */
    @Composable
    operator fun invoke() =
        reviewBody(
            capture, expiryChosen, audioChosen, expiryMs, audioWire, onBack, onScreenshots,
            onRecord, onCycleAudio, onExpiry, onEndCapture, onStopRecording, slot0, slot1,
        )
}

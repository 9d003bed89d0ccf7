package app.temp.prototype.ui

import androidx.compose.runtime.Composable
import app.temp.prototype.capture.CaptureLive

/** Composable content lambda from TempScreens. */
internal class ReviewBodyLambda(
    private val capture: CaptureLive,
    private val flag0: Boolean,
    private val flag1: Boolean,
    private val value: Long,
    private val text: String,
    private val onAction0: () -> Any?,
    private val onAction1: () -> Any?,
    private val onAction2: () -> Any?,
    private val onAction3: () -> Any?,
    private val onValue0: (Any?) -> Any?,
    private val onAction4: () -> Any?,
    private val onAction5: () -> Any?,
    private val slot0: Int,
    private val slot1: Int,
) {
    /**
     * flag0 and flag1 are both Boolean and the actions share one type, so a swap compiles
     * silently. Keep the order matching reviewBody.
     */
    @Composable
    operator fun invoke() =
        reviewBody(
            capture, flag0, flag1, value, text, onAction0, onAction1, onAction2, onAction3, onValue0,
            onAction4, onAction5, slot0, slot1,
        )
}

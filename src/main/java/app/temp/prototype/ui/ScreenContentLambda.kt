package app.temp.prototype.ui

import androidx.compose.runtime.Composable
import app.temp.prototype.UiState
import kotlinx.coroutines.flow.SharedFlow

/** Composable content lambda from TempScreens. */
internal class ScreenContentLambda(
    private val state: UiState,
    private val flow: SharedFlow<*>,
    private val onAction0: () -> Any?,
    private val onValue0: (Any?) -> Any?,
    private val onValue1: (Any?) -> Any?,
    private val onValue2: (Any?) -> Any?,
    private val onValue3: (Any?) -> Any?,
    private val onValue4: (Any?) -> Any?,
    private val onValue5: (Any?) -> Any?,
    private val onValue6: (Any?) -> Any?,
    private val onValue7: (Any?) -> Any?,
    private val onAction1: () -> Any?,
    private val onValue8: (Any?) -> Any?,
    private val onValue9: (Any?) -> Any?,
    private val onValue10: (Any?) -> Any?,
    private val onValue11: (Any?) -> Any?,
    private val onValue12: (Any?) -> Any?,
    private val onAction2: () -> Any?,
    private val onAction3: () -> Any?,
    private val transform: (Any?, Any?, Any?) -> Any?,
    private val onAction4: () -> Any?,
    private val onAction5: () -> Any?,
    private val onValue13: (Any?) -> Any?,
    private val onAction6: () -> Any?,
    private val onValue14: (Any?) -> Any?,
    private val onAction7: () -> Any?,
    private val onAction8: () -> Any?,
    private val onAction9: () -> Any?,
    private val onValue15: (Any?) -> Any?,
    private val onValue16: (Any?) -> Any?,
    private val slot0: Int,
    private val slot1: Int,
    private val slot2: Int,
) {
    /**
     * Most callbacks share the type (Any?) -> Any? or () -> Any?, so a swapped argument still
     * compiles but wires the wrong handler. Keep this order matching screenContentBody's
     * parameters; slot0 to slot2 pass through unchanged at the end.
     */
    @Composable
    operator fun invoke() =
        screenContentBody(
            state, flow, onAction0, onValue0, onValue1, onValue2, onValue3, onValue4, onValue5, onValue6,
            onValue7, onAction1, onValue8, onValue9, onValue10, onValue11, onValue12, onAction2, onAction3,
            transform, onAction4, onAction5, onValue13, onAction6, onValue14, onAction7, onAction8, onAction9,
            onValue15, onValue16, slot0, slot1, slot2,
        )
}
